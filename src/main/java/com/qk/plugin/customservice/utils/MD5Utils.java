/*
 * Hashes the UTF-8 bytes of a text with MD5 and returns the digest as lowercase hex.
 */
package com.qk.plugin.customservice.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
	// 32 lowercase hex characters
	public static String md5String(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask turns a negative byte such as -1 into 255, printed as ff, and %02x pads
				// 10 to 0a.
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Java platforms must provide MD5, so this branch is not expected to run.
			return "";
		}
	}
}
