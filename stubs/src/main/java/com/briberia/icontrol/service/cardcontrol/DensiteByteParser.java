/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Big-endian helpers for Densite card messages.
 */
package com.briberia.icontrol.service.cardcontrol;

import java.nio.charset.StandardCharsets;

public class DensiteByteParser {
	/** Signed 16-bit value of two big-endian bytes (0xFFFF is -1). */
	public static int get2BytesVal(byte high, byte low) {
		return (short) (((high & 0xff) << 8) | (low & 0xff));
	}

	public static byte[] set2BytesVal(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/** The byte b with bit number bit set when value is not 0, cleared otherwise. */
	public static int insertBitInByte(byte b, int value, int bit) {
		if (value != 0) {
			return (b & 0xff) | (1 << bit);
		}
		return (b & 0xff) & ~(1 << bit);
	}

	/**
	 * The new value of an integer setting for a request of the given type: "SET" takes newVal, "INC" and "DEC" step
	 * from cur. Integer.MAX_VALUE means "ignore": an unknown type or a result outside [min, max].
	 */
	public static int getNewIntVal(String type, int newVal, int cur, int min, int max) {
		int v;
		if ("SET".equalsIgnoreCase(type)) {
			v = newVal;
		}
		else if ("INC".equalsIgnoreCase(type)) {
			v = cur + 1;
		}
		else if ("DEC".equalsIgnoreCase(type)) {
			v = cur - 1;
		}
		else {
			return Integer.MAX_VALUE;
		}
		if (v < min || v > max) {
			return Integer.MAX_VALUE;
		}
		return v;
	}

	/**
	 * The serial number of a 0x0104 reply, read as ASCII text (up to the first NUL) and cut into four parts of
	 * equal length (the last one takes the rest), or null when the text is shorter than 4 characters.
	 */
	public static String[] parseSerialNumber(byte[] m) {
		int len = 0;
		while (len < m.length && m[len] != 0) {
			len++;
		}
		String s = new String(m, 0, len, StandardCharsets.US_ASCII).trim();
		if (s.length() < 4) {
			return null;
		}
		int part = s.length() / 4;
		return new String[] { s.substring(0, part), s.substring(part, 2 * part), s.substring(2 * part, 3 * part),
				s.substring(3 * part) };
	}
}
