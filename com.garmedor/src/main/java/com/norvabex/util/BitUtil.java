package com.norvabex.util;

/**
 * Helpers for bit sets held in a byte.
 */
public final class BitUtil {

	private BitUtil() {
	}

	/**
	 * @return true when every bit of bits is set in flags
	 */
	public static boolean areBitsSet(byte flags, byte bits) {
		return (flags & bits) == bits;
	}

	/**
	 * @param flags the bit set
	 * @param bits the bits to change
	 * @param value true to set the bits, false to clear them
	 * @return the changed bit set
	 */
	public static byte setBits(byte flags, byte bits, boolean value) {
		return (byte) (value ? flags | bits : flags & ~bits);
	}
}
