/*
 * Hashes a string to lower-case hex: its UTF-8 bytes go through MessageDigest, and each of the 16
 * digest bytes becomes two characters, high nibble first.
 */
package com.obmelix.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * The MD5 digest of the UTF-8 bytes of s, as 32 lower-case hex digits.
	 */
	public static String getMD5(String s) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		char[] hex = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			// & 0x0f removes the sign extension of the shift. For example, the byte 0xA5 (-91)
			// gives HEX[10] and then HEX[5], which is "a5".
			hex[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
			hex[i * 2 + 1] = HEX[digest[i] & 0x0f];
		}
		return new String(hex);
	}
}
