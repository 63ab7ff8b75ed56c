package com.norvabex.eclipse.util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Formats times and time spans for the user.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Formats a span of seconds as "m:ss", or "h:mm:ss" from one hour on, e.g. 65 as "1:05" and
	 * 3725 as "1:02:05"; a negative span counts as 0.
	 *
	 * @param seconds the span in seconds
	 */
	public static String formatDelta(long seconds) {
		long s = Math.max(0, seconds);
		long hours = s / 3600;
		long minutes = (s % 3600) / 60;
		long secs = s % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, secs); //$NON-NLS-1$
		}
		return String.format("%d:%02d", minutes, secs); //$NON-NLS-1$
	}

	/**
	 * Formats a span of milliseconds: below a minute as seconds with three decimals (e.g. 1234 as
	 * "1.234 s" in an English locale), from a minute on as {@link #formatDelta(long)} does.
	 *
	 * @param millis the span in milliseconds
	 */
	public static String formatMilliDelta(long millis) {
		long ms = Math.max(0, millis);
		if (ms < 60_000) {
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMinimumFractionDigits(3);
			nf.setMaximumFractionDigits(3);
			return nf.format(ms / 1000.0) + " s"; //$NON-NLS-1$
		}
		return formatDelta(ms / 1000);
	}

	/**
	 * Formats a point in time as a long date and time of the default locale.
	 *
	 * @param time milliseconds since the epoch
	 */
	public static String formatLong(long time) {
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date(time));
	}
}
