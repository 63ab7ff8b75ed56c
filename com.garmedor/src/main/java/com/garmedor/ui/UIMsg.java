/*
 * Holds the user interface's message texts. Loading the class fills each public static String
 * field from the same-named key of the UIMsg bundle. constructedKeyBundle looks up a second bundle
 * whose keys are built from an action's prefix.
 */
package com.garmedor.ui;

import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/**
 * The messages of the user interface framework (UIMsg.properties) and its bundle of constructed
 * keys (ConstructedUIMsg.properties: an action's prefix followed by label, tooltip ...).
 */
public class UIMsg extends NLS {

	/**
	 * Base name of the properties file, resolved on the class path as
	 * com/garmedor/ui/UIMsg.properties.
	 */
	private static final String BUNDLE_NAME = "com.garmedor.ui.UIMsg"; //$NON-NLS-1$
	private static final String CONSTRUCTED_BUNDLE_NAME = "com.garmedor.ui.ConstructedUIMsg"; //$NON-NLS-1$

	/**
	 * NLS sets these fields by name, so renaming a field means renaming its key too.
	 */
	public static String Alert_close;
	public static String BirdsEye_toolTip;
	public static String CommonPrefsExpandable_filters;
	public static String CommonPrefsExpandable_ignore;
	public static String CommonPrefsExpandable_ignoreCase;
	public static String CommonPrefsExpandable_ignoreLineEndings;
	public static String CommonPrefsExpandable_ignoreWhitespace;
	public static String CommonPrefsExpandable_noFilters;
	public static String CommonPrefsExpandable_title;
	public static String CompareSummary_description;
	public static String DeltaActionController_ioError;
	public static String DeltaActionController_ioErrorSide;
	public static String DeltaActionController_print;
	public static String DeltaActionController_resource;
	public static String DeltaEditor_noView;
	public static String DeltaEditor_untitled;
	public static String DeltaEditor_wrongInput;
	public static String DeltaView_viewMenu;
	public static String RegexAlert_invalidRegex;
	public static String SummaryPanel_additions;
	public static String SummaryPanel_changes;
	public static String SummaryPanel_conflicts;
	public static String SummaryPanel_deletions;
	public static String UiUtil_errorTitle;
	public static String UriChooser_notAccepted;

	static {
		// Runs once, when the class loads, so every field is set before the first read.
		NLS.initializeMessages(BUNDLE_NAME, UIMsg.class);
	}

	private UIMsg() {
		// no instances
	}

	/**
	 * @return the bundle of constructed keys
	 */
	public static ResourceBundle constructedKeyBundle() {
		// Uses the default locale at each call, and UIMsg's class loader so the plug-in's own
		// properties are found; a missing bundle throws MissingResourceException.
		return ResourceBundle.getBundle(CONSTRUCTED_BUNDLE_NAME, Locale.getDefault(), UIMsg.class.getClassLoader());
	}
}
