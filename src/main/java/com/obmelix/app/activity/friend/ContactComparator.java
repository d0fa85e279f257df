/*
 * Orders letter groups, each a map with one key, by that key using the default-locale Collator. If
 * either map is empty the two compare as equal.
 */
package com.obmelix.app.activity.friend;

import com.obmelix.entity.Contact;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public final class ContactComparator implements Comparator<HashMap<String, ArrayList<Contact>>> {

	@Override
	public int compare(HashMap<String, ArrayList<Contact>> lhs, HashMap<String, ArrayList<Contact>> rhs) {
		Comparator<Object> cmp = Collator.getInstance();
		int result;
		String l, r;

		if (lhs.size() == 0 || rhs.size() == 0) {
			result = 0;
		} else {
			// Only the first key is read, which relies on each group map holding exactly one
			// letter.
			l = lhs.keySet().iterator().next();
			r = rhs.keySet().iterator().next();
			result = cmp.compare(l, r);
		}

		return result;
	}

}
