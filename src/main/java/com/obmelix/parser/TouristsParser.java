/*
 * Turns a companions array into Tourist objects, and those objects into display forms: one joined
 * line of names, or the rows of a choice dialog. getTouristsName reads through getTouristsArray,
 * so it follows the same skipping rules. The getTouristsGroup methods take a list that has already
 * been built.
 */
package com.obmelix.parser;

import com.obmelix.entity.Tourist;
import com.obmelix.util.EntityUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the companions of a post: a JSON array of {"type", "uid", "nickname", "profile_img"}
 * objects (users_at, Memory.tourists). Entries that are not objects are skipped, and a null
 * array counts as empty.
 */
public final class TouristsParser {

	private static final String NAME_SEPARATOR = "、";

	public static ArrayList<Tourist> getTouristsArray(JSONArray tourists) {
		return getTouristsArray(tourists, null);
	}

	/**
	 * Only entries whose "type" equals type are kept, e.g. "local" for followed users; a null type
	 * keeps all.
	 */
	public static ArrayList<Tourist> getTouristsArray(JSONArray tourists, String type) {
		ArrayList<Tourist> list = new ArrayList<Tourist>();
		if (tourists != null) {
			int count = tourists.length();
			for (int i = 0; i < count; i++) {
				JSONObject json = tourists.optJSONObject(i);
				// optJSONObject returns null for an entry that is not an object, which drops it.
				// When type is given, an entry without "type" yields "" from optString and is
				// dropped unless type is "" itself.
				if (json != null && (type == null || type.equals(json.optString("type")))) {
					list.add((Tourist) EntityUtil.jSONTOEntity(json, Tourist.class));
				}
			}
		}
		return list;
	}

	/**
	 * The nicknames joined by "、", for example "A、B"; "" when there are none.
	 */
	public static String getTouristsName(JSONArray tourists) {
		StringBuilder sb = new StringBuilder();
		for (Tourist t : getTouristsArray(tourists)) {
			if (sb.length() > 0) {
				sb.append(NAME_SEPARATOR);
			}
			sb.append(t.getNickName());
		}
		return sb.toString();
	}

	/**
	 * Dialog rows: one nickname per tourist, in order.
	 */
	public static String[] getTouristsGroup(ArrayList<Tourist> tourists) {
		// An empty list gives an empty array, and a null list throws a NullPointerException at
		// tourists.size().
		String[] items = new String[tourists.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = tourists.get(i).getNickName();
		}
		return items;
	}

	/**
	 * Dialog rows: row 0 the spot, then one nickname per tourist, so row i is tourists.get(i - 1).
	 */
	public static String[] getTouristsGroup(String spotName, ArrayList<Tourist> tourists) {
		// With no tourists the array holds only the spot name, one row long, for example ["West
		// Lake"].
		String[] items = new String[tourists.size() + 1];
		items[0] = spotName;
		for (int i = 1; i < items.length; i++) {
			items[i] = tourists.get(i - 1).getNickName();
		}
		return items;
	}

}
