package com.norvabex.eclipse.util;

import com.norvabex.NorvabexMsg;

import java.text.NumberFormat;

import org.eclipse.osgi.util.NLS;

/**
 * Formats sizes in bytes for the user.
 */
public final class SizeFormatter {

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	private SizeFormatter() {
	}

	/**
	 * Formats a size in the largest binary unit (1 KB = 1024 B) that gives at least 1, e.g.
	 * 1536 with 2 digits as "1.5 KB"; sizes below 1 KB are whole bytes ("512 B").
	 *
	 * @param size the size in bytes
	 * @param digits the most fraction digits
	 * @return the formatted size, in the default locale
	 */
	public static String format(long size, int digits) {
		long abs = Math.abs(size);
		int unit = 0;
		double value = abs;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(unit == 0 ? 0 : digits);
		return (size < 0 ? "-" : "") + nf.format(value) + ' ' + UNITS[unit]; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Formats a size as the full number of bytes, e.g. "1,234,567 bytes".
	 */
	public static String formatLong(long size) {
		return NLS.bind(NorvabexMsg.SizeFormatter_bytes, NumberFormat.getIntegerInstance().format(size));
	}
}
