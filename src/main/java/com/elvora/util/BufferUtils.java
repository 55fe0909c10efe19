/*
 * Turns a list of boxed numbers into a byte array, and each element keeps only its low eight bits,
 * so 300 becomes 44.
 */
package com.elvora.util;

import java.util.List;

/**
 * Buffer helpers.
 */
public class BufferUtils {

	/**
	 * Copies a list of Byte into a byte array, in list order.
	 */
	public static byte[] toBytes(List list) {
		byte[] bytes = new byte[list.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = ((Number) list.get(i)).byteValue();
		}
		return bytes;
	}
}
