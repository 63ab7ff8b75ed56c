/*
 * Holds the differencer's user-visible strings: the static block loads the bundle and sets each
 * public String field from the bundle key with the same name.
 */
package com.garmedor.differencer;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the differencer.
 */
public class DifferencerMsg extends NLS {

	private static final String BUNDLE_NAME = "com.garmedor.differencer.DifferencerMsg"; //$NON-NLS-1$

	public static String Differencer_attributes;
	public static String Differencer_bytes;
	public static String Differencer_date;
	public static String Differencer_different;
	public static String Differencer_permissions;
	public static String Differencer_size;

	static {
		NLS.initializeMessages(BUNDLE_NAME, DifferencerMsg.class);
	}

	/**
	 * Private because only the static fields are used.
	 */
	private DifferencerMsg() {
	}
}
