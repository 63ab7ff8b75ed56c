package com.garmedor;

import java.nio.charset.Charset;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The encoding text files are read with when they do not name their own (preferences
 * T_ENCODING_LOCALE and T_ENCODING).
 */
public final class EncodingUtil {

	private EncodingUtil() {
		// no instances
	}

	/**
	 * @return the platform's encoding when T_ENCODING_LOCALE is set or T_ENCODING is empty,
	 *         T_ENCODING otherwise
	 */
	public static String getEncoding(IPreferenceStore prefs) {
		String encoding = prefs.getString(PrefKey.T_ENCODING.toString());
		if (prefs.getBoolean(PrefKey.T_ENCODING_LOCALE.toString()) || encoding.isEmpty()) {
			return platformEncoding();
		}
		return encoding;
	}

	private static String platformEncoding() {
		String encoding = System.getProperty("native.encoding"); //$NON-NLS-1$
		return encoding != null ? encoding : Charset.defaultCharset().name();
	}
}
