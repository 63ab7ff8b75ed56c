package com.norvabex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The bit helper the comparison tree's node flags rest on.
 */
class HelpersTest {

	/** The node flags of the comparison tree are bytes, the passes in the sign bit. */
	@Test
	void bitsOfAByteIncludingTheSignBit() {
		byte scan = (byte) 0x80;
		byte compare = 0x40;
		byte passes = (byte) (scan | compare);
		byte flags = BitUtil.setBits((byte) 0x01, passes, true);
		assertEquals((byte) 0xC1, flags);
		assertTrue(BitUtil.areBitsSet(flags, scan));
		assertTrue(BitUtil.areBitsSet(flags, passes));
		flags = BitUtil.setBits(flags, scan, false);
		assertEquals((byte) 0x41, flags);
		assertFalse(BitUtil.areBitsSet(flags, scan));
		assertFalse(BitUtil.areBitsSet(flags, passes));
		assertTrue(BitUtil.areBitsSet(flags, compare));
	}
}
