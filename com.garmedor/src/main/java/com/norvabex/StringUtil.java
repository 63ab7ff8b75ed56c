package com.norvabex;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;

/**
 * Helpers for strings.
 */
public final class StringUtil {

	private static final String ELLIPSIS = "..."; //$NON-NLS-1$

	private StringUtil() {
	}

	/**
	 * @return true when the string is null or has no characters
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * @return the string, or "" for null
	 */
	public static String makeSafe(String s) {
		return s == null ? "" : s; //$NON-NLS-1$
	}

	/**
	 * @return the string forms of the items with the separator between them
	 */
	public static String join(Object[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/**
	 * Shortens the text in its middle with "..." until it fits the width in the control's font;
	 * the start and the end (e.g. a file name) stay visible.
	 *
	 * @param text the text; null counts as ""
	 * @param control the control that shows the text
	 * @param width the width in pixels, or -1 for the control's own width
	 * @return the text when it fits or the width is not known yet (0), else the shortened text
	 */
	public static String ellipsize(String text, Control control, int width) {
		text = makeSafe(text);
		if (width < 0) {
			width = control.getSize().x;
		}
		if (text.isEmpty() || width <= 0) {
			return text;
		}
		GC gc = new GC(control);
		try {
			gc.setFont(control.getFont());
			if (gc.textExtent(text).x <= width) {
				return text;
			}
			// The most characters kept around the ellipsis such that the result fits.
			int low = 0;
			int high = text.length() - 1;
			String best = ELLIPSIS;
			while (low <= high) {
				int kept = (low + high) / 2;
				String candidate = shorten(text, kept);
				if (gc.textExtent(candidate).x <= width) {
					best = candidate;
					low = kept + 1;
				} else {
					high = kept - 1;
				}
			}
			return best;
		} finally {
			gc.dispose();
		}
	}

	private static String shorten(String text, int kept) {
		int head = (kept + 1) / 2;
		int tail = kept - head;
		return text.substring(0, head) + ELLIPSIS + text.substring(text.length() - tail);
	}
}
