/*
 * User texts of the library, filled by NLS from the message bundle when the class loads.
 */
package com.norvabex;

import org.eclipse.osgi.util.NLS;

/**
 * The user texts of the utility library.
 */
public final class NorvabexMsg extends NLS {

	private static final String BUNDLE_NAME = "com.norvabex.NorvabexMsg"; //$NON-NLS-1$

	/**
	 * NLS sets each field from the bundle key of the same name.
	 */
	public static String FileSystem_open;
	public static String FileSystem_showInFolder;
	public static String SizeFormatter_bytes;
	public static String TimeUnit_minutes;
	public static String TimeUnit_hours;
	public static String TimeUnit_days;
	public static String TimeUnit_weeks;

	static {
		NLS.initializeMessages(BUNDLE_NAME, NorvabexMsg.class);
	}

	private NorvabexMsg() {
	}
}
