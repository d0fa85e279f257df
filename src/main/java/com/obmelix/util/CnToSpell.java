/*
 * Picks a one-letter index key for a name by looking only at its first character after trimming.
 * It asks pinyin4j for that character's readings when the character is not an ASCII Latin letter.
 */
package com.obmelix.util;

import net.sourceforge.pinyin4j.PinyinHelper;

public final class CnToSpell {

	/**
	 * The index letter a name files under: its first character upper-cased if it is a Latin
	 * letter, the initial of its pinyin if it is a Chinese character, "#" otherwise (digits,
	 * symbols, other scripts, empty or null).
	 */
	public static String getFristLetter(String name) {
		if (name == null) {
			return "#";
		}
		name = name.trim();
		if (name.length() == 0) {
			return "#";
		}
		char c = name.charAt(0);
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			return String.valueOf(Character.toUpperCase(c));
		}
		String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
		// Only the first of several readings is used. A null or empty array means pinyin4j gave no
		// reading, and the name files under "#".
		if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
			char p = Character.toUpperCase(pinyins[0].charAt(0));
			if (p >= 'A' && p <= 'Z') {
				return String.valueOf(p);
			}
		}
		return "#";
	}
}
