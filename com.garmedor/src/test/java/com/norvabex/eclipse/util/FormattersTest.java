package com.norvabex.eclipse.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The size, time span and attribute texts the columns, tooltips and progress show.
 */
class FormattersTest {

	private static Locale locale;

	@BeforeAll
	static void english() {
		locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@AfterAll
	static void restore() {
		Locale.setDefault(locale);
	}

	@Test
	void sizeTakesTheLargestBinaryUnitAndKeepsTheSign() {
		assertEquals("512 B", SizeFormatter.format(512, 2));
		assertEquals("1,023 B", SizeFormatter.format(1023, 2));
		assertEquals("1 KB", SizeFormatter.format(1024, 2));
		assertEquals("1.5 KB", SizeFormatter.format(1536, 2));
		assertEquals("1.3 MB", SizeFormatter.format(1363149, 1));
		assertEquals("-2 GB", SizeFormatter.format(-2L << 30, 2));
		assertEquals("8 EB", SizeFormatter.format(Long.MAX_VALUE, 0));
		assertEquals("1,234,567 bytes", SizeFormatter.formatLong(1234567));
	}

	@Test
	void spansAreMinutesOrHoursAndMillisecondsBelowAMinute() {
		assertEquals("0:00", TimeFormatter.formatDelta(0));
		assertEquals("0:00", TimeFormatter.formatDelta(-5));
		assertEquals("1:05", TimeFormatter.formatDelta(65));
		assertEquals("59:59", TimeFormatter.formatDelta(3599));
		assertEquals("1:02:05", TimeFormatter.formatDelta(3725));
		assertEquals("0.050 s", TimeFormatter.formatMilliDelta(50));
		assertEquals("59.999 s", TimeFormatter.formatMilliDelta(59_999));
		assertEquals("1:01", TimeFormatter.formatMilliDelta(61_000));
	}

	@Test
	void posixModesAndDosBits() {
		assertEquals("-rw-r--r--", AttributesFormatter.format(0100644, false));
		assertEquals("drwxr-xr-x", AttributesFormatter.format(040755, false));
		assertEquals("lrwxrwxrwx", AttributesFormatter.format(0120777, false));
		assertEquals("-rwsr-Sr-x", AttributesFormatter.format(0106745, false));
		assertEquals("drwxrwxrwt", AttributesFormatter.format(041777, false));
		assertEquals("drwxrwxrwT", AttributesFormatter.format(041776, false));
		assertEquals("0644", AttributesFormatter.format(0100644, true));
		assertEquals("1777", AttributesFormatter.format(041777, true));
		assertEquals("R--A", AttributesFormatter.format(0x21, false));
		assertEquals("-HS-", AttributesFormatter.format(0x6, false));
		// the folder bit of DOS (0x10) is no letter
		assertEquals("0031", AttributesFormatter.format(0x31, true));
	}
}
