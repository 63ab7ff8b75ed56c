package com.garmedor;

/**
 * The line ending of text the program writes (preference T_LINE_ENDING: PLATFORM, LF, CRLF or
 * CR).
 */
public final class LineEndingUtil {

	/** The platform's line ending. */
	public static final String PLATFORM = "PLATFORM"; //$NON-NLS-1$
	/** Unix line ending. */
	public static final String LF = "LF"; //$NON-NLS-1$
	/** Windows line ending. */
	public static final String CRLF = "CRLF"; //$NON-NLS-1$
	/** Classic Mac line ending. */
	public static final String CR = "CR"; //$NON-NLS-1$

	private LineEndingUtil() {
		// no instances
	}

	/**
	 * @return the line ending the global preferences choose
	 */
	public static String fromPreferences() {
		String name = PrefUtil.getGlobalPrefs().getString(PrefKey.T_LINE_ENDING.toString());
		switch (name) {
		case LF:
			return "\n"; //$NON-NLS-1$
		case CRLF:
			return "\r\n"; //$NON-NLS-1$
		case CR:
			return "\r"; //$NON-NLS-1$
		default:
			return System.lineSeparator();
		}
	}
}
