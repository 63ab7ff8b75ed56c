package com.norvabex.util;

import java.util.Locale;

/**
 * The operating system and windowing system the program runs on.
 */
public final class OS {

	private static final String NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT); //$NON-NLS-1$ //$NON-NLS-2$

	/** Windows. */
	public static final boolean WIN = NAME.startsWith("windows"); //$NON-NLS-1$

	/** macOS. */
	public static final boolean OSX = NAME.startsWith("mac"); //$NON-NLS-1$

	/** Linux. */
	public static final boolean LINUX = NAME.startsWith("linux"); //$NON-NLS-1$

	/** SWT on Cocoa, which SWT uses on macOS. */
	public static final boolean COCOA = OSX;

	/** SWT on GTK, which SWT uses everywhere but on Windows and macOS. */
	public static final boolean GTK = !WIN && !OSX;

	private OS() {
	}

	/**
	 * Compares the version of the operating system ("os.version", e.g. "10.15.7") with the given
	 * one part by part, so that 10.10 counts as newer than 10.7.
	 *
	 * @param version the version, major.minor (e.g. 10.7)
	 * @return true when the system's version is the given one or newer
	 */
	public static boolean isVersionEqualOrNewerThan(double version) {
		int[] own = parseVersion(System.getProperty("os.version", "")); //$NON-NLS-1$ //$NON-NLS-2$
		int[] other = parseVersion(Double.toString(version));
		for (int i = 0; i < Math.max(own.length, other.length); i++) {
			int a = i < own.length ? own[i] : 0;
			int b = i < other.length ? other[i] : 0;
			if (a != b) {
				return a > b;
			}
		}
		return true;
	}

	/**
	 * The suffix that picks a platform's wording in message bundles (keys "...label." + suffix).
	 *
	 * @return "win" on Windows, "osx" on macOS, "gtk" elsewhere
	 */
	public static String resourceSuffix() {
		if (WIN) {
			return "win"; //$NON-NLS-1$
		}
		if (OSX) {
			return "osx"; //$NON-NLS-1$
		}
		return "gtk"; //$NON-NLS-1$
	}

	private static int[] parseVersion(String version) {
		String[] parts = version.split("\\."); //$NON-NLS-1$
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			String digits = parts[i].replaceAll("\\D.*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
			numbers[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
		}
		return numbers;
	}
}
