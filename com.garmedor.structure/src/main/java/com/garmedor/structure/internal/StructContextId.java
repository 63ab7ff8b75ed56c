/*
 * Holds the help context identifiers of the structure plugin, each formed from the plugin id, a
 * dot and a fixed suffix.
 */
package com.garmedor.structure.internal;

public final class StructContextId {
	
	private StructContextId() {
		// prohibit instantiation
	}
	
	/**
	 * Evaluated when this class first loads, so StructPlugin must already be constructed;
	 * otherwise getDefault() returns null and getPluginId() fails.
	 */
	public static final String _PREFIX = StructPlugin.getPluginId() + ".";

	public static final String FOLDER_COMPARISON_WINDOW = _PREFIX + "folder_comparison_window_context";
	public static final String FOLDER_DISPLAY_PREF_PAGE = _PREFIX + "prpg_folder_display_context";
	public static final String FOLDER_FILTER_DIALOG = _PREFIX + "folder_filter_dialog_context";
	public static final String FOLDER_FILTERS_PREF_PAGE = _PREFIX + "prpg_folder_filters_context";
	public static final String FOLDER_PREF_PAGE = _PREFIX + "prpg_folder_context";
	public static final String SET_DATE_MODIFIED_DIALOG = _PREFIX + "set_date_modified_dialog_context";
	public static final String SYNC_NON_CONFLICTS_DIALOG = _PREFIX + "sync_non_conflicts_dialog_context";
	
}
