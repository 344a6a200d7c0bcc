/*
 * Renders bytes as upper-case hex text through a sixteen-digit lookup table.
 */
package com.app.engine.util;

public final class Hex {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Two upper-case hex digits per byte, no separators.
	 */
	public static String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// The mask drops the sign bits that a negative byte brings; for example, -1 gives
			// "FF".
			sb.append(DIGITS[(data[i] >> 4) & 0xF]).append(DIGITS[data[i] & 0xF]);
		}
		return sb.toString();
	}
}
