package com.garmedor;

import com.norvabex.eclipse.util.TimeUnit;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.printing.PrinterData;

/**
 * The preference keys of the program, each with its default value; toString() is the key in the
 * preference store. A session key may hold its own value in a comparison's store (see
 * {@link PrefUtil#createSessionPrefs}); every other key always lives in the global store.
 */
public enum PrefKey {
	/** Comparison methods of a folder comparison, a bit set (see {@link DiffMethodUtil#toInt}). */
	D_COMP_METHOD(Integer.valueOf(DiffMethodUtil.DEFAULT_METHOD), true),
	/** Compares file content (byte by byte or as text) instead of size, attributes and date. */
	D_COMP_BY_CONTENT(Boolean.FALSE, true),
	/** Compares files larger than the threshold byte by byte even when comparing as text. */
	D_COMP_BBB_THRESHOLD_ON(Boolean.TRUE, true),
	/** The byte-by-byte threshold in megabytes. */
	D_COMP_BBB_THRESHOLD(Integer.valueOf(10), true),
	/** Modification times closer than the threshold count as equal. */
	D_COMP_DATE_THRESHOLD_ON(Boolean.TRUE, true),
	/** The modification time threshold in milliseconds. */
	D_COMP_DATE_THRESHOLD(Long.valueOf(2000), true),
	/** Modification times exactly one hour apart count as equal. */
	D_COMP_IGNORE_DAYLIGHT_DIFFS(Boolean.FALSE, true),
	/** Modification times a whole number of hours apart (up to a day) count as equal. */
	D_COMP_IGNORE_TIMEZONE_DIFFS(Boolean.FALSE, true),
	/** Collects the extended file information (owner, group, creation and access times). */
	D_COLLECT_INFO_EX(Boolean.FALSE, true),
	/** Sort column index of the folder trees. */
	D_SORT_COLUMN(Integer.valueOf(0), false),
	/** Sort direction of the folder trees, true for ascending. */
	D_SORT_UP(Boolean.TRUE, false),

	/** Expands the folders holding differences when a comparison ends. */
	D_EXPAND_FOLDERS_ON_END(Boolean.TRUE, false),
	/** Plays a sound when a comparison ends. */
	D_CHIME_ON_END(Boolean.FALSE, false),
	/** Lists folders before files. */
	D_LIST_FOLDERS_FIRST(Boolean.TRUE, false),
	/** Asks before replacing files. */
	D_CONFIRM_REPLACE(Boolean.TRUE, false),
	D_SHOW_SIZE_COLUMN(Boolean.TRUE, false),
	D_SHOW_DATE_MODIFIED_COLUMN(Boolean.TRUE, false),
	D_SHOW_DATE_CREATED_COLUMN(Boolean.FALSE, false),
	D_SHOW_DATE_OPENED_COLUMN(Boolean.FALSE, false),
	D_SHOW_ATTRIBUTES_COLUMN(Boolean.FALSE, false),
	D_SHOW_OWNER_COLUMN(Boolean.FALSE, false),
	D_SHOW_GROUP_COLUMN(Boolean.FALSE, false),
	/** Limits the number of file comparisons opened at once. */
	D_MAX_FILE_WND_COUNT_ON(Boolean.TRUE, false),
	D_MAX_FILE_WND_COUNT(Integer.valueOf(10), false),
	/** Expanded state of the dashboard's Actions panel. */
	D_EXPAND_ACTIONS(Boolean.TRUE, false),
	/** Expanded state of the dashboard's Settings panel. */
	D_EXPAND_SETTINGS(Boolean.TRUE, false),
	/** Set date modified dialog: use the last date entered. */
	D_USE_LAST_DATE(Boolean.FALSE, false),
	/** Set date modified dialog: copy the date of the other side. */
	D_USE_COPY_DATE(Boolean.FALSE, false),
	/** Set date modified dialog: the last date entered, in milliseconds. */
	D_LAST_DATE(Long.valueOf(0), false),
	/** Time filter dialog: the unit of a relative time (TimeUnit.toInt()). */
	D_TIME_UNIT(Integer.valueOf(TimeUnit.HOURS.toInt()), false),
	/** Time filter dialog: absolute instead of relative time. */
	D_USE_ABSOLUTE_TIME(Boolean.FALSE, false),

	/** Text comparison: ignores the case of characters. */
	C_IGNORE_CHAR_CASE(Boolean.FALSE, true),
	/** Text comparison: ignores line ending differences. */
	C_IGNORE_LINE_ENDINGS(Boolean.TRUE, true),
	/** Text comparison: ignores white space. */
	C_IGNORE_WHITESPACE(Boolean.FALSE, true),
	/** Text comparison: uses the optimal (slower) differencer. */
	C_USE_OPTIMAL_DIFFERENCER(Boolean.FALSE, true),
	/** Follows symbolic links when reading folders. */
	C_FOLLOW_SYMLINKS(Boolean.FALSE, true),

	/** Default encoding of text files (see {@link EncodingUtil}). */
	T_ENCODING("UTF-8", false), //$NON-NLS-1$
	/** Uses the platform's encoding instead of T_ENCODING. */
	T_ENCODING_LOCALE(Boolean.TRUE, false),
	/** Line ending of text the program writes (see {@link LineEndingUtil}). */
	T_LINE_ENDING(LineEndingUtil.PLATFORM, false),

	/** Print orientation, PrinterData.PORTRAIT or LANDSCAPE. */
	P_ORIENTATION(Integer.valueOf(PrinterData.PORTRAIT), false);

	private static final Map<String, PrefKey> KEYS = new HashMap<>();

	static {
		for (PrefKey key : values()) {
			KEYS.put(key.toString(), key);
		}
	}

	private final Object defaultValue;
	private final boolean session;

	private PrefKey(Object defaultValue, boolean session) {
		this.defaultValue = defaultValue;
		this.session = session;
	}

	/**
	 * @return the key whose store key is {@code key}, or {@code null} for an unknown or null key
	 */
	public static PrefKey fromString(String key) {
		return key == null ? null : KEYS.get(key);
	}

	/**
	 * @return the default value: a Boolean, Integer, Long or String
	 */
	public Object defaultValue() {
		return defaultValue;
	}

	/**
	 * @return whether a comparison's session store may hold its own value for this key
	 */
	public boolean isSession() {
		return session;
	}

	/**
	 * @return the key in the preference store
	 */
	@Override
	public String toString() {
		return name();
	}
}
