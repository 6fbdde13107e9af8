/*
 * Splits an int into four big-endian bytes.
 */
package com.neusoft.xikang.buddy.agent.utils;

/**
 * Byte helpers for the data sent to the watch.
 */
public class DensityUtil {

	/**
	 * The int as 4 bytes, most significant first (the length after "PHOTO.BEGIN:").
	 */
	public static byte[] int2ByteArray(int value) {
		byte[] bytes = new byte[4];
		// Example: 300 gives {0, 0, 1, 44}; a negative value keeps its sign bits in the first
		// byte.
		bytes[0] = (byte) (value >> 24);
		bytes[1] = (byte) (value >> 16);
		bytes[2] = (byte) (value >> 8);
		bytes[3] = (byte) value;
		return bytes;
	}
}
