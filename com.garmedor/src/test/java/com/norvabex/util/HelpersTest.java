package com.norvabex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvabex.regex.RegexUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The array, list and bit helpers the comparison tree's nodes rest on, and the separators of
 * path filter expressions.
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

	@Test
	void arraysJoinInOrderAndIndexOfFindsNull() {
		String[] joined = ArrayUtil.join(String.class, new String[] { "a", "b" }, new String[] { "c" });
		assertArrayEquals(new String[] { "a", "b", "c" }, joined);
		assertEquals(String[].class, joined.getClass());
		assertEquals(2, ArrayUtil.indexOf(new Object[] { "x", "y", null }, null));
		assertEquals(1, ArrayUtil.indexOf(new Object[] { "x", new String("y"), "y" }, "y"));
		assertEquals(-1, ArrayUtil.indexOf(new Object[] { "x" }, "z"));
	}

	/** ExpandAction takes from the end what it added reversed, so children come in order. */
	@Test
	void reversedAppendYieldsArrayOrderFromTheEnd() {
		ArrayList<Object> stack = new ArrayList<>(List.of("root"));
		ArrayListUtil.addAll(stack, new String[] { "a", "b", "c" }, true);
		assertEquals(List.of("root", "c", "b", "a"), stack);
		assertEquals("a", stack.remove(stack.size() - 1));
		ArrayListUtil.addAll(stack, new String[] { "d", "e" });
		assertEquals(List.of("root", "c", "b", "d", "e"), stack);
	}

	/**
	 * The sub-expression separator splits the same as a regular expression and literally; a name
	 * excluded the way ExcludeAction builds it matches at any depth, alone or as a folder.
	 */
	@Test
	void filterExpressionSeparators() {
		String expression = "a.txt" + RegexUtil.SUB_EXPRESSION_SEPARATOR + "b*";
		assertArrayEquals(new String[] { "a.txt", "b*" }, expression.split(RegexUtil.SUB_EXPRESSION_SEPARATOR));
		assertArrayEquals(expression.split(RegexUtil.SUB_EXPRESSION_SEPARATOR),
				expression.split(Pattern.quote(RegexUtil.SUB_EXPRESSION_SEPARATOR)));
		Pattern byName = Pattern.compile("(.*" + RegexUtil.REGEX_SEPARATOR + "|)" + Pattern.quote("x.o") + "("
				+ RegexUtil.REGEX_SEPARATOR + ".*|)");
		assertTrue(byName.matcher("x.o").matches());
		assertTrue(byName.matcher("src/x.o").matches());
		assertTrue(byName.matcher("x.o/inner").matches());
		assertFalse(byName.matcher("src/xxo").matches());
		assertFalse(byName.matcher("src/ax.o").matches());
	}
}
