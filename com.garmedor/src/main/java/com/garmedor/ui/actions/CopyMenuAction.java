package com.garmedor.ui.actions;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;

/**
 * The rule of the copy and move menu items for replacing items on the destination side.
 */
public final class CopyMenuAction {

	private CopyMenuAction() {
		// rules only
	}

	/**
	 * Whether replacing an item must be confirmed: as the "confirm replace" preference says,
	 * unless the item was chosen with Shift held, which replaces without asking.
	 *
	 * @param event the event that ran the copy, may be <code>null</code>
	 */
	public static boolean shouldConfirmReplace(Event event) {
		if (event != null && (event.stateMask & SWT.SHIFT) != 0) {
			return false;
		}
		return PrefUtil.getGlobalPrefs().getBoolean(PrefKey.D_CONFIRM_REPLACE.toString());
	}
}
