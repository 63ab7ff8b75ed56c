package com.garmedor;

import com.garmedor.script.Comparison.Method;
import com.norvabex.eclipse.util.TimeFormatter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;

/**
 * Comparison method sets: their storage as an int bit set (preference D_COMP_METHOD), the quick
 * (size, attributes, date) and content (byte by byte, as text) groups, and their descriptions.
 */
public final class DiffMethodUtil {

	private static final int SIZE = 1;
	private static final int ATTRIBUTES = 2;
	private static final int DATE_MODIFIED = 4;
	private static final int BYTE_BY_BYTE = 8;
	private static final int AS_TEXT = 16;

	/** Size and date modified for a quick comparison, as text for a content comparison. */
	public static final int DEFAULT_METHOD = SIZE | DATE_MODIFIED | AS_TEXT;

	private DiffMethodUtil() {
		// no instances
	}

	private static int bit(Method method) {
		switch (method) {
		case SIZE:
			return SIZE;
		case ATTRIBUTES:
			return ATTRIBUTES;
		case DATE_MODIFIED:
			return DATE_MODIFIED;
		case BYTE_BY_BYTE:
			return BYTE_BY_BYTE;
		case AS_TEXT:
			return AS_TEXT;
		default:
			return 0;
		}
	}

	private static boolean isContent(Method method) {
		return method == Method.BYTE_BY_BYTE || method == Method.AS_TEXT;
	}

	/**
	 * @return the methods whose bits are set in {@code value}; unknown bits are ignored
	 */
	public static Set<Method> fromInt(int value) {
		Set<Method> methods = EnumSet.noneOf(Method.class);
		for (Method method : Method.values()) {
			int bit = bit(method);
			if (bit != 0 && (value & bit) != 0) {
				methods.add(method);
			}
		}
		return methods;
	}

	/**
	 * @return the bit set of {@code methods}, the inverse of {@link #fromInt(int)}
	 */
	public static int toInt(Set<Method> methods) {
		int value = 0;
		for (Method method : methods) {
			value |= bit(method);
		}
		return value;
	}

	/**
	 * The stored set holds the choices of both groups; the comparison uses one group, chosen by
	 * D_COMP_BY_CONTENT. A content comparison with neither content method chosen compares as
	 * text, as the preference page shows it.
	 *
	 * @return a new set with only the methods of the group in use
	 */
	public static Set<Method> prune(Set<Method> methods, IPreferenceStore prefs) {
		boolean byContent = prefs.getBoolean(PrefKey.D_COMP_BY_CONTENT.toString());
		Set<Method> pruned = EnumSet.noneOf(Method.class);
		for (Method method : methods) {
			if (isContent(method) == byContent) {
				pruned.add(method);
			}
		}
		if (byContent && pruned.isEmpty()) {
			pruned.add(Method.AS_TEXT);
		}
		return pruned;
	}

	/**
	 * @return whether the set holds a content method (byte by byte or as text)
	 */
	public static boolean isContent(Set<Method> methods) {
		return methods.contains(Method.BYTE_BY_BYTE) || methods.contains(Method.AS_TEXT);
	}

	/**
	 * @return whether the set holds a quick method (size, attributes or date modified)
	 */
	public static boolean isQuick(Set<Method> methods) {
		return methods.contains(Method.SIZE) || methods.contains(Method.ATTRIBUTES)
				|| methods.contains(Method.DATE_MODIFIED);
	}

	/**
	 * @return whether the comparison the preferences set up compares files as text
	 */
	public static boolean isTextCompare(IPreferenceStore prefs) {
		Set<Method> methods = prune(fromInt(prefs.getInt(PrefKey.D_COMP_METHOD.toString())), prefs);
		return methods.contains(Method.AS_TEXT);
	}

	/**
	 * Describes a difference found by quick methods, e.g. "Different size and date modified (2 h
	 * 5 min apart)".
	 *
	 * @param methods the methods that found the difference
	 * @param timeDelta the difference of the modification times in milliseconds
	 */
	public static String formatForToolTip(Set<Method> methods, long timeDelta) {
		List<String> names = new ArrayList<>();
		if (methods.contains(Method.SIZE)) {
			names.add(Msg.DiffMethodUtil_size);
		}
		if (methods.contains(Method.ATTRIBUTES)) {
			names.add(Msg.DiffMethodUtil_attributes);
		}
		if (methods.contains(Method.DATE_MODIFIED)) {
			names.add(Msg.DiffMethodUtil_dateModified);
		}
		if (names.isEmpty()) {
			return Msg.DiffMethodUtil_different;
		}
		String list = names.get(0);
		for (int ix = 1; ix < names.size(); ix++) {
			String sep = ix == names.size() - 1 ? Msg.DiffMethodUtil_lastSeparator : ", "; //$NON-NLS-1$
			list += sep + names.get(ix);
		}
		String text = NLS.bind(Msg.DiffMethodUtil_differentBy, list);
		long delta = Math.abs(timeDelta);
		if (methods.contains(Method.DATE_MODIFIED) && delta > 0) {
			String apart = delta < 1000 ? NLS.bind(Msg.DiffMethodUtil_milliseconds, Long.valueOf(delta))
					: TimeFormatter.formatDelta(delta / 1000);
			text += NLS.bind(Msg.DiffMethodUtil_apart, apart);
		}
		return text;
	}
}
