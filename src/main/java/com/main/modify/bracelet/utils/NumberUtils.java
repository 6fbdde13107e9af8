/*
 * Converts between byte arrays and upper-case hex text, using two digits per byte in both
 * directions.
 */
package com.main.modify.bracelet.utils;

/**
 * Hex conversions for the bracelet commands.
 */
public class NumberUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Upper-case hex of the bytes, "" for null.
	 */
	public static String bytes2HexString(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Masking with 0x0F after the shift keeps negative bytes in range: (byte) 0xA5 gives
			// HEX[10] 'A', then HEX[5] '5'.
			sb.append(HEX[(b >> 4) & 0x0F]);
			sb.append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Bytes of a hex string (two digits a byte, either case).
	 */
	public static byte[] hexStringToBinary(String hex) {
		// An odd length drops the last digit, so "ABC" gives one byte 0xAB. A null string throws,
		// and a non-hex pair makes parseInt throw NumberFormatException.
		int len = hex.length() / 2;
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}
}
