package com.garmedor.ui.dialogs;

/**
 * What the settings dialog edits.
 */
public enum SettingsTab {
	/**
	 * The settings of a comparison: the pages that can edit one comparison's preferences edit those
	 * of the view's comparison, the others the global preferences.
	 */
	COMPARISON
}
