/*
 * Holds the structure module's localized user-interface strings. At class load, NLS fills each
 * public static String field from the message bundle whose base name is this class's fully
 * qualified name, matching property keys to field names. A second ResourceBundle is then loaded
 * for keys that callers assemble at run time and is handed out through constructedKeyBundle. Both
 * loads run in the static initializer, so the first access to any field or to constructedKeyBundle
 * triggers them, and a failure there makes the class unusable.
 */
package com.garmedor.structure;

import com.norvabex.ClassUtil;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/**
 * Extends NLS so that NLS.initializeMessages can assign the public static fields by reflection;
 * the shown code uses nothing else from NLS.
 */
public class StructMsg extends NLS {
	/**
	 * Each field name is the exact property key NLS looks up, so renaming a field without renaming
	 * its key leaves the field holding the NLS missing-message text instead of a translation.
	 */
	public static String AlignFilterComposite_applyTo;
	public static String AlignFilterComposite_applyToTooltip;
	public static String AlignFilterComposite_exp1;
	public static String AlignFilterComposite_exp2;
	public static String Choice_cancel;
	public static String Choice_dontReplace;
	public static String Choice_replace;
	public static String Choice_replaceAll;
	public static String ChooseEditor_browse;
	public static String ChooseEditor_defaultHint;
	public static String ChooseEditor_external;
	public static String ChooseEditor_hint;
	public static String ChooseEditor_internal;
	public static String ChooseEditor_title;
	public static String ColumnType_diffs;
	public static String CompareWithAction_cancel;
	public static String CompareWithAction_canceled;
	public static String CompareWithAction_compareWith;
	public static String CompareWithAction_opening;
	public static String CompareWithAction_select;
	public static String ConfirmReplaceDialog_showWhenShiftDown;
	public static String CopySelectedAction_label;
	public static String CopySelectedPathsAction_textPlural;
	public static String CopySelectedPathsAction_textSingular;
	public static String DeleteSelectedAction_delete;
	public static String DeleteSelectedAction_dontDelete;
	public static String DeleteSelectedAction_title;
	public static String DeleteSelectedAction_totalProgress;
	/**
	 * Fields stay public, static and non-final because NLS writes them reflectively; declaring one
	 * final would stop NLS from filling it.
	 */
	public static String DiffNode_syncAddChildFailed;
	public static String DiffNode_syncNoDstParent;
	public static String DiffNodeWorker_comparingFolders;
	public static String ExcludeAction_filterAdded;
	public static String ExcludeAction_filtersAdded;

	/**
	 * Blank lines between groups carry no meaning for loading; NLS matches by name only, so field
	 * order is free.
	 */
	public static String FolderActionsExpandable_diffs;
	public static String FolderAlerts_collectInfoEx;
	public static String FolderAlerts_inSync;
	public static String FolderAlerts_noIncFilters;
	public static String FolderAlerts_nothingToSync;
	public static String FolderAlerts_pluralSuffix;
	public static String FolderAlerts_prepositionFrom;
	public static String FolderAlerts_prepositionIn;
	public static String FolderAlerts_prepositionTo;
	public static String FolderAlerts_syncOp;
	public static String FolderDiffController_explorer;
	public static String FolderDiffController_folder;
	public static String FolderDiffController_noAccess;
	public static String FolderDiffController_resForkSize;
	public static String FolderDiffController_search;

	/**
	 * Keys that differ only in suffix, such as count and countInSize, are separate properties;
	 * choosing between them is left to the code that reads them.
	 */
	public static String FolderDiffSummary_count;
	public static String FolderDiffSummary_countInSize;
	public static String FolderDiffSummary_files;
	public static String FolderDiffSummary_folders;
	public static String FolderDiffSummary_title;
	public static String FolderFilterDialog_choose;
	public static String FolderFilterDialog_Choose_expressions;
	public static String FolderFilterDialog_Choose_title;
	public static String FolderFilterDialog_editFilter;
	public static String FolderFilterDialog_hint;
	public static String FolderFilterDialog_newFilter;
	public static String FolderFiltersPrefPage_action;
	public static String FolderFiltersPrefPage_down;
	public static String FolderFiltersPrefPage_filter;
	public static String FolderFiltersPrefPage_info;
	public static String FolderFiltersPrefPage_target;
	public static String FolderFiltersPrefPage_up;
	public static String FolderPrefPage_asText;
	public static String FolderPrefPage_attributes;
	public static String FolderPrefPage_attrOrPerm;
	/**
	 * Odd key names such as FolderPrefPage_bbb are kept as they stand, since the name must match
	 * the key in the properties file character for character.
	 */
	public static String FolderPrefPage_bbb;
	public static String FolderPrefPage_bbbLargerThan;
	public static String FolderPrefPage_bbbUnits;
	public static String FolderPrefPage_chbWindowLimit;
	public static String FolderPrefPage_collectInfoEx;
	public static String FolderPrefPage_compareBy;
	public static String FolderPrefPage_confirmReplace;
	public static String FolderPrefPage_content;
	public static String FolderPrefPage_date;
	public static String FolderPrefPage_dateCreated;
	public static String FolderPrefPage_dateModified;
	public static String FolderPrefPage_dateOpened;
	public static String FolderPrefPage_datePrecisionPost;
	public static String FolderPrefPage_datePrecisionPostShort;
	public static String FolderPrefPage_datePrecisionPre;
	public static String FolderPrefPage_datePrecisionPreShort;
	public static String FolderPrefPage_daylightDiffs;
	public static String FolderPrefPage_daylightDiffsShort;
	public static String FolderPrefPage_expandDiffs;
	public static String FolderPrefPage_group;
	public static String FolderPrefPage_lblWindowLimit;
	public static String FolderPrefPage_listFoldersFirst;
	public static String FolderPrefPage_owner;
	public static String FolderPrefPage_permissions;
	public static String FolderPrefPage_playSound;
	public static String FolderPrefPage_recurseFolders;
	public static String FolderPrefPage_showColumn;
	public static String FolderPrefPage_size;
	public static String FolderPrefPage_timezoneDiffs;
	public static String FolderPrefPage_timezoneDiffsShort;
	public static String FolderPrefPage_uponCompletion;
	public static String FolderView_expandColumnTitle;
	public static String FolderView_introMsg;
	public static String MoveSelectedAction_label;
	public static String OpenWithAction_subText;
	public static String OpenWithAction_text;
	public static String PathFilterComposite_caseSensitive;
	public static String PathFilterComposite_regexHint;

	/**
	 * Keys are case-sensitive: FolderFilterDialog_Choose_title and FolderFilterDialog_choose above
	 * are distinct fields and distinct properties.
	 */
	public static String PathFilterComposite_regexType;
	public static String ProgressDialog_runInBackground;
	public static String ProgressView_done;
	public static String ProgressView_error;
	public static String ProgressView_estimating;
	public static String ProgressView_stop;
	/**
	 * The ActivityShelf_ and OperationCard_ fields are interleaved here; this has no effect, since
	 * each is assigned independently by name.
	 */
	public static String ActivityShelf_expandTooltip;
	public static String ActivityShelf_collapseTooltip;
	public static String ActivityShelf_summaryRunning;
	public static String ActivityShelf_summaryWaiting;
	public static String ActivityShelf_summaryMixed;
	public static String ActivityShelf_summaryTerminal;
	public static String ActivityShelf_summaryWithErrors;
	public static String ActivityShelf_state_completedWithErrors;
	public static String ActivityShelf_summaryFailed;
	public static String ActivityShelf_summaryCancelled;
	public static String ActivityShelf_summaryJoin;
	public static String ActivityShelf_summaryOperations;
	public static String OperationCard_itemsFull;
	public static String OperationCard_itemsCompact;
	public static String ActivityShelf_headlineItems;
	public static String ActivityShelf_telemetry;
	public static String ActivityShelf_telemetryNoEta;
	public static String ActivityShelf_terminalPartial;
	public static String ActivityShelf_cancelTooltip;
	public static String ActivityShelf_reopenTooltip;
	public static String ActivityShelf_state_pending;
	public static String ActivityShelf_state_running;
	public static String ActivityShelf_state_cancelling;
	public static String ActivityShelf_state_done;
	public static String ActivityShelf_state_failed;
	public static String ActivityShelf_state_cancelled;
	public static String ActivityShelf_state_queued;
	public static String ActivityShelf_state_waiting;
	public static String ActivityShelf_waitingForOperation;
	public static String ActivityShelf_queuedPositionSuffix;
	public static String ActivityShelf_queuedRootPairSuffix;
	public static String ActivityShelf_queuedSubtreeSuffix;
	public static String ActivityShelf_dismissTooltip;
	public static String ActivityShelf_insufficientSpace;
	public static String ActivityShelf_mirrorInsufficientSpace;
	/**
	 * Singular and plural variants such as errorsOne and errorsMany are separate keys; this class
	 * makes no choice between them.
	 */
	public static String OperationCard_errorsOne;
	public static String OperationCard_errorsMany;
	public static String OperationCard_errorTooltip;
	public static String ResourceMessage_a;
	public static String ResourceMessage_an;
	public static String ResourceMessage_comma;
	public static String ResourceMessage_confirmFileReplace;
	public static String ResourceMessage_confirmFolderReplace;
	public static String ResourceMessage_fileReplace;
	public static String ResourceMessage_fileReplaceQuestion;
	public static String ResourceMessage_folderReplace;
	public static String ResourceMessage_folderReplaceQuestion;
	public static String ResourceMessage_internalError;
	public static String ResourceMessage_newer;
	public static String ResourceMessage_older;
	public static String ResourceMessage_readOnly;
	public static String SetDateModifiedAction_copyLastModifiedFrom;
	public static String SetDateModifiedAction_copyLastModifiedTo;
	public static String SetDateModifiedAction_lastLastModified;
	public static String SetDateModifiedAction_selDateTime;
	public static String SetDateModifiedAction_setLastModifiedTo;
	public static String SetDateModifiedAction_shellText;
	public static String Smlp_byteByByteText;
	public static String Smlp_byteByByteToolTip;
	public static String Smlp_charByCharToolTip;
	public static String Smlp_dateAndSizeText;
	public static String Smlp_dateAndSizeToolTip;
	public static String Smlp_dateAndSizeWithDetailToolTip;
	public static String Smlp_dateText;
	public static String Smlp_dateToolTip;
	public static String Smlp_dateWithDetailToolTip;
	public static String Smlp_sizesText;
	public static String Smlp_sizesToolTip;
	public static String SpmUI_items;
	public static String SpmUI_itemsLabel;
	public static String SpmUI_speed;
	public static String SpmUI_speedLabel;
	public static String SpmUI_timeLabel;
	public static String StructController_errStructViewCreate;
	public static String StructController_wndCountLimitMessage;
	public static String StructDiffModelListener_diffFolders;
	public static String StructDiffModelListener_diffXml;
	public static String StructDiffModelListener_doneFolders;
	public static String StructDiffModelListener_doneXml;
	public static String StructFilterDialog_nameLabel;
	public static String StructFilterDialog_newFilterBaseName;
	public static String StructFilterDialog_shellText;
	public static String StructFilterWindow_shellText;
	public static String StructView_selectFolder;

	/**
	 * Any of these fields reads null only before class initialisation finishes, which cannot be
	 * observed from outside because any access first completes the static initializer.
	 */
	public static String StructView_selectionCount;
	public static String SummaryPanel_addition;

	public static String SummaryPanel_additions;
	public static String SummaryPanel_change;
	public static String SummaryPanel_changes;
	public static String SummaryPanel_conflict;
	public static String SummaryPanel_conflicts;
	public static String SummaryPanel_deletion;
	public static String SummaryPanel_deletions;
	public static String SyncAction_both;
	public static String SyncAction_chooseFirst;
	public static String SyncAction_compositeTooltip;
	public static String SyncAction_twoWayOnly;
	public static String SyncPreview_copyTo;

	public static String SyncPreview_createFolderIn;

	public static String SyncPreview_deleteFrom;

	public static String SyncPreview_onlyIn;
	public static String SyncPreview_replaceIn;
	/**
	 * Adding a new message means adding both a field here and the matching key in the bundle;
	 * either one alone leaves the text missing.
	 */
	public static String SyncBatchFailed_andMore;

	public static String SyncBatchFailed_msg;

	public static String SyncBatchFailed_phase;
	public static String SyncNonConflictsDlg_msg;
	public static String SyncNonConflictsDlg_subTitle;
	public static String SyncNonConflictsDlg_title;
	public static String SyncOp_copy;
	public static String SyncOp_copying;
	public static String SyncOp_delete;
	public static String SyncOp_deleting;
	public static String SyncOp_error;
	public static String SyncOp_mirror;
	public static String SyncOp_mirroring;
	public static String SyncOp_move;
	public static String SyncOp_moving;
	public static String SyncOp_update;
	public static String SyncOp_updating;
	public static String XmlController_searchToolTip;
	public static String XmlView_expandColumnTitle;


	/**
	 * Returns the second bundle loaded in the static initializer; it is never null after
	 * initialisation, because getBundle either returns a bundle or throws. Looking up an absent
	 * key on it throws MissingResourceException, unlike the fields, which fall back to placeholder
	 * text.
	 */
	public static ResourceBundle constructedKeyBundle() {
		return constructedKeys;
	}

	/**
	 * Written once by the static initializer after the fields are filled and only read afterwards,
	 * through constructedKeyBundle.
	 */
	private static ResourceBundle constructedKeys;

	static {
		// initialize resource bundle
		Class<StructMsg> clazz = StructMsg.class;
		// Fields are filled first. The second bundle is then looked up as
		// "<package>.Constructed<SimpleName>", here
		// com.garmedor.structure.ConstructedStructMsg. If it is missing, getBundle throws
		// MissingResourceException and class initialisation fails.
		NLS.initializeMessages(clazz.getName(), clazz);
		// The bundle is resolved for the default locale through the usual ResourceBundle fallback,
		// ending at the base bundle when no locale-specific one exists.
		constructedKeys = ResourceBundle.getBundle(ClassUtil.getPackageName(clazz) + ".Constructed"
				+ ClassUtil.getSimpleName(clazz));
	}

	/**
	 * Blocks instantiation; every member is static and reached through the class.
	 */
	private StructMsg() {
	}
}
