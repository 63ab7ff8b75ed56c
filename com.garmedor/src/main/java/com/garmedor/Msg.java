/*
 * Loads the core's message texts into the static String fields below when the class is first
 * initialized, and separately opens the constructed-key bundle on request. The NLS fields and the
 * constructed bundle are independent: fields are filled once, while the bundle is looked up
 * through the standard ResourceBundle cache on every call.
 */
package com.garmedor;

import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/**
 * The core's messages (Msg.properties) and its bundle of constructed keys (ConstructedMsg.properties:
 * an action's prefix followed by label, tooltip, image ...).
 */
public class Msg extends NLS {

	/**
	 * Base name of the properties file, resolved through this class's loader; NLS pairs each key
	 * in it with the public static field of the same name.
	 */
	private static final String BUNDLE_NAME = "com.garmedor.Msg"; //$NON-NLS-1$
	private static final String CONSTRUCTED_BUNDLE_NAME = "com.garmedor.ConstructedMsg"; //$NON-NLS-1$

	/**
	 * Each field is set by NLS.initializeMessages from the key matching its name exactly, so
	 * renaming a field without its key leaves NLS's missing-message marker text in it, not null.
	 */
	public static String AbstractResource_invalidName;
	public static String AbstractResource_noTrash;
	public static String AddonInfoUtil_edition;
	public static String AddonInfoUtil_editions;
	public static String AddonInfoUtil_lastSeparator;
	public static String AddonInfoUtil_suffix;
	public static String BaseFiltersPrefPage_delete;
	public static String BaseFiltersPrefPage_edit;
	public static String BaseFiltersPrefPage_new;
	public static String Capability_alignFilters;
	public static String Capability_folderFileOps;
	public static String Capability_folderSync;
	public static String Capability_unavailable;
	public static String CreateReportJsonAction_failed;
	public static String CreateReportJsonAction_saved;
	public static String DeltaDoc_title2;
	public static String DeltaDoc_title3;
	public static String DeltaModel_mergeNonConflicts;
	public static String DeltaUtil_added;
	public static String DeltaUtil_changed;
	public static String DeltaUtil_conflict;
	public static String DeltaUtil_deleted;
	public static String DeltaUtil_same;
	public static String DiffMethodUtil_apart;
	public static String DiffMethodUtil_attributes;
	public static String DiffMethodUtil_dateModified;
	public static String DiffMethodUtil_different;
	public static String DiffMethodUtil_differentBy;
	public static String DiffMethodUtil_lastSeparator;
	public static String DiffMethodUtil_milliseconds;
	public static String DiffMethodUtil_size;
	public static String DocBoss_noFactory;
	public static String Edition_professional;
	public static String Edition_standard;
	public static String Edition_unlicensed;
	public static String FolderResource_cannotAdd;
	public static String FolderResource_cannotDelete;
	public static String FolderResource_isFolder;
	public static String FolderResource_tooMany;
	public static String HeaderFooterPrintOp_page;
	public static String LocalFileFactory_notTrashed;
	public static String OpenLocalAction_title;
	public static String OpenRemoteAction_invalidUri;
	public static String OpenRemoteAction_message;
	public static String RegexFilter_blankLines;
	public static String RegexFilter_cppComments;
	public static String RegexFilter_cvsComments;
	public static String RegexFilter_ignoreDelimiters;
	public static String RegexFilter_ignoreWhitespace;
	public static String Role_ancestor;
	public static String Role_left;
	public static String Role_right;
	public static String SearchContributionItem_text;
	public static String SearchContributionItem_toolTip;
	public static String SettingsDialog_comparisonTitle;
	public static String SettingsDialog_title;
	public static String SnapshotFileResource_noContent;
	public static String SnapshotFolderResource_readOnly;
	public static String StructProperty_attributes;
	public static String StructProperty_dateCreated;
	public static String StructProperty_dateModified;
	public static String StructProperty_dateOpened;
	public static String StructProperty_group;
	public static String StructProperty_name;
	public static String StructProperty_owner;
	public static String StructProperty_permissions;
	public static String StructProperty_size;
	public static String StructProperty_value;
	public static String VfsFolderResource_notDeleted;
	public static String VfsFolderResource_rootRename;

	static {
		// Runs once, when Msg is first touched, so reading any field fills all of them before use.
		NLS.initializeMessages(BUNDLE_NAME, Msg.class);
	}

	private Msg() {
		// no instances
	}

	/**
	 * @return the bundle of constructed keys
	 */
	public static ResourceBundle constructedKeyBundle() {
		// Msg's own class loader is passed so the file is found inside this bundle rather than by
		// the caller's loader; the default locale picks the translation, and a missing bundle
		// throws MissingResourceException.
		return ResourceBundle.getBundle(CONSTRUCTED_BUNDLE_NAME, Locale.getDefault(), Msg.class.getClassLoader());
	}
}
