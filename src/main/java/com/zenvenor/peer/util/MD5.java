/*
 * Hashes bytes with MD5 and renders the 16-byte digest as 32 lowercase hex characters, or returns
 * null if hashing fails.
 */
package com.zenvenor.peer.util;

import java.security.MessageDigest;

public class MD5 {

	/**
	 * 计算MD5，返回32位小写十六进制字符串
	 */
	public static String getMessageDigest(byte[] buffer) {
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(buffer);
			byte[] digest = md.digest();
			char[] str = new char[digest.length * 2];
			int k = 0;
			for (byte b : digest) {
				// The byte is widened with its sign, so the mask keeps only the high nibble: 0xA5
				// gives 'a' here and '5' on the next line.
				str[k++] = hexDigits[b >>> 4 & 0xf];
				str[k++] = hexDigits[b & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			return null;
		}
	}
}
