package com.norvabex.ui.swt;

import org.eclipse.swt.widgets.Event;

/**
 * Helpers for the keys of SWT events.
 */
public final class KeyUtil {

	private KeyUtil() {
	}

	/**
	 * @param event an event, or null
	 * @param key a key code or character, e.g. SWT.CR
	 * @return true when the event's key code or character is the key
	 */
	public static boolean hasKey(Event event, int key) {
		return event != null && (event.keyCode == key || event.character == key);
	}

	/**
	 * @param event an event, or null
	 * @param mask modifier bits, e.g. SWT.MOD1
	 * @return true when all modifiers of the mask were held
	 */
	public static boolean hasMask(Event event, int mask) {
		return event != null && (event.stateMask & mask) == mask;
	}
}
