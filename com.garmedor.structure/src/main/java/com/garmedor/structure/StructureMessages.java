/*
 * Supplies the plug-in's user-visible strings through the Eclipse NLS mechanism. When the class
 * first loads, its static initializers run in textual order: messagesClassName is set, the bundle
 * for constructed keys is loaded, and then NLS.initializeMessages assigns each public static
 * String field the value stored under the key of the same name in the bundle named after this
 * class. Callers read the fields directly as plain strings. Keys assembled at run time have no
 * field to bind to and go through getBundleForConstructedKeys instead.
 */
package com.garmedor.structure;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

public class StructureMessages extends NLS {
	/**
	 * This is the fully qualified class name, used as the bundle base name. The static block reads
	 * it, which works only because it is declared, and so initialized, before that block.
	 */
	private static final String messagesClassName = StructureMessages.class
			.getName();

	/**
	 * This bundle is loaded eagerly during class initialization. If it cannot be found,
	 * ResourceBundle.getBundle throws MissingResourceException, class initialization fails, and
	 * none of this class's message fields become usable.
	 */
	private static ResourceBundle constructedKeysBundle = ResourceBundle
			.getBundle("com.garmedor.structure.ConstructedStructureMessages"); //$NON-NLS-1$

	static {
		// load message values from bundle file
		NLS.initializeMessages(messagesClassName, StructureMessages.class);
	}
	
	/**
	 * Returns the single bundle loaded at class initialization, shared by all callers. Its
	 * getString throws MissingResourceException for an absent key, whereas the fields below are
	 * filled once, up front.
	 */
	public static ResourceBundle getBundleForConstructedKeys() {
		return constructedKeysBundle;
	}

	/**
	 * Every field from here down must stay public, static and non-final so NLS can assign it by
	 * reflection. The field name is the properties key, so renaming a field without renaming its
	 * key leaves it without its text.
	 */
	public static String Choice_cancel;

	public static String Choice_dontReplace;

	public static String Choice_replace;

	public static String Choice_replaceAll;

	public static String CollapseAllAction_message;

	public static String CompareToAction_cancel;

	public static String CompareToAction_canceled;
	
	public static String CompareToAction_compareTo;

	public static String CompareToAction_opening;

	public static String CompareToAction_select;

	public static String ConfirmReplaceDialog_showWhenShiftDown;

	public static String ContentTypeEntryDialog_addShellText;

	public static String ContentTypeEntryDialog_editShellText;

	public static String ContentTypeEntryDialog_extensionLabel;

	public static String ContentTypeEntryDialog_typeLabel;

	public static String ContentTypePrefPage_add;

	public static String ContentTypePrefPage_contentColumn;

	public static String ContentTypePrefPage_delete;

	public static String ContentTypePrefPage_descriptionColumn;

	public static String ContentTypePrefPage_edit;

	public static String ContentTypePrefPage_label;

	public static String ContentTypePrefPage_typeColumn;

	public static String CopySelectedAction_label;

	/**
	 * Singular and plural forms are separate keys. This class stores both and picks neither;
	 * choosing by count happens wherever the text is read.
	 */
	public static String CopySelectedPathsAction_textPlural;

	public static String CopySelectedPathsAction_textSingular;

	
	public static String DeleteSelectedAction_delete;
	
	public static String DeleteSelectedAction_dontDelete;

	public static String DeleteSelectedAction_title;

	public static String DeleteSelectedAction_totalProgress;

	public static String ExcludeAction_filterAdded;

	/**
	 * This is the plural partner of ExcludeAction_filterAdded, held under its own key.
	 */
	public static String ExcludeAction_filtersAdded;

	public static String ExpandNodesEnum_expandAll;

	public static String ExpandNodesEnum_expandAllInSelection;

	/**
	 * The key is matched letter for letter against the field name as written, so the properties
	 * entry must use this same spelling.
	 */
	public static String ExpandNodesEnum_expanddDiffsInSelection;

	public static String ExpandNodesEnum_expandDiffs;

	public static String FolderAlerts_clickSync;

	public static String FolderAlerts_inSync;
	
	public static String FolderAlerts_noIncFilters;

	public static String FolderAlerts_nothingToSync;

	/**
	 * The alert wording is split into fragments (suffix and prepositions) held as separate keys,
	 * so each translation supplies every piece on its own.
	 */
	public static String FolderAlerts_pluralSuffix;

	public static String FolderAlerts_prepositionFrom;

	public static String FolderAlerts_prepositionIn;

	public static String FolderAlerts_prepositionTo;

	public static String FolderAlerts_syncOperation;

	/**
	 * One summary's text is held in four keys, from here to the Folders entry. How they are joined
	 * is not decided in this class.
	 */
	public static String FolderComparisonSummary_countAndSizeSummaryCount;

	public static String FolderComparisonSummary_countAndSizeSummaryCountInSize;

	public static String FolderComparisonSummary_countAndSizeSummaryFiles;

	public static String FolderComparisonSummary_countAndSizeSummaryFolders;

	public static String FolderComparisonSummary_files;
	
	public static String FolderComparisonSummary_title;

	public static String FolderFilterDialog_Choose_expressions;
	
	public static String FolderFilterDialog_Choose_title;

	public static String FolderFilterDialog_choose;

	public static String FolderFilterDialog_editFilter;
	
	public static String FolderFilterDialog_hint;

	public static String FolderFilterDialog_newFilter;

	public static String FolderFilterDialog_regexHint;

	public static String FolderFilterDialog_regexStyle;

	public static String FolderFiltersPrefPage_action;

	public static String FolderFiltersPrefPage_down;

	public static String FolderFiltersPrefPage_example;

	public static String FolderFiltersPrefPage_filter;

	public static String FolderFiltersPrefPage_target;

	public static String FolderFiltersPrefPage_up;

	public static String FolderMergeController_ioError_folderType;

	public static String FolderMergeController_searchToolTip;
	
	public static String FolderMergeController_treeItemLimitMessage;

	public static String FolderMergeViewer_firstColumnName;

	public static String FolderMergeViewer_introductoryMessage;

	public static String FolderPrefPage_checkBoxWindowLimit;

	public static String FolderPrefPage_compareByteByByte;

	public static String FolderPrefPage_compareByteByByteTooltip;

	public static String FolderPrefPage_compareByteByByteUnits;

	public static String FolderPrefPage_compareContent;

	public static String FolderPrefPage_compareContentTooltip;

	public static String FolderPrefPage_compareSizes;

	public static String FolderPrefPage_compareTimestamps;

	public static String FolderPrefPage_compareTimestampsAndSizes;

	public static String FolderPrefPage_compareTimestampsSizesAndContent;

	public static String FolderPrefPage_comparisonType;

	public static String FolderPrefPage_confirmation;

	public static String FolderPrefPage_confirmReplace;

	public static String FolderPrefPage_display;

	public static String FolderPrefPage_expandDiffFolders;

	public static String FolderPrefPage_labelWindowLimit;

	public static String FolderPrefPage_listFoldersFirst;

	public static String FolderPrefPage_recurseFolders;

	public static String FolderPrefPage_showDateColumn;

	public static String FolderPrefPage_showSizeColumn;

	public static String FolderPrefPage_timePrecisionPost;

	public static String FolderPrefPage_timePrecisionPre;

	public static String FolderPrefPage_windowLimit;

	public static String MergeNonConflictingDialog_message;

	public static String MergeNonConflictingDialog_shellText;

	public static String MergeNonConflictingDialog_title;

	public static String MergeTreeEventHandler_comparingFolders;

	public static String MergeTreeEventHandler_comparingXMLStructures;

	public static String MergeTreeEventHandler_doneComparingFolders;

	public static String MergeTreeEventHandler_doneComparingXMLStructures;

	public static String MoveSelectedAction_label;

	public static String ProgressView_done;

	public static String ProgressView_errorLabel;

	public static String ProgressView_estimating;

	public static String ProgressView_headerName;

	public static String ProgressView_headerReason;

	public static String ProgressView_stop;

	/**
	 * Both article forms are stored as separate keys, and nothing here chooses between them.
	 */
	public static String ResourceMessage_a;

	public static String ResourceMessage_an;

	public static String ResourceMessage_comma;

	public static String ResourceMessage_confirmFileReplace;

	public static String ResourceMessage_confirmFolderReplace;

	public static String ResourceMessage_fileReplace;

	public static String ResourceMessage_folderReplace;

	public static String ResourceMessage_internalError;

	public static String ResourceMessage_newer;

	public static String ResourceMessage_older;

	public static String ResourceMessage_readOnly;

	public static String SelectNodesEnum_added;

	public static String SelectNodesEnum_all;

	public static String SelectNodesEnum_deleted;

	public static String SelectNodesEnum_different;

	public static String SelectNodesEnum_diffs;

	public static String SelectNodesEnum_inverted;

	public static String SetDateModifiedAction_copyLastModifiedFrom;

	public static String SetDateModifiedAction_copyLastModifiedTo;

	public static String SetDateModifiedAction_currentDateTime;

	public static String SetDateModifiedAction_lastLastModified;

	public static String SetDateModifiedAction_setLastModifiedTo;

	public static String SetDateModifiedAction_shellText;

	public static String StructureDifferencerJob_comparingFolders;

	public static String StructureFilterDialog_nameLabel;

	public static String StructureFilterDialog_newFilterBaseName;

	public static String StructureFilterDialog_shellText;

	public static String StructureFilterWindow_shellText;

	public static String StructureMergeController_errorStructureViewCreate;

	public static String StructureMergeController_windowLimitMessage;

	public static String StructureMergeLabelProvider_byteByByteText;

	public static String StructureMergeLabelProvider_byteByByteToolTip;

	public static String StructureMergeLabelProvider_charByCharToolTip;

	public static String StructureMergeLabelProvider_sizesText;

	public static String StructureMergeLabelProvider_sizesToolTip;

	public static String StructureMergeLabelProvider_timestampsAndSizesText;

	public static String StructureMergeLabelProvider_timestampsAndSizesToolTip;

	public static String StructureMergeLabelProvider_timestampsAndSizesWithDetailText;

	public static String StructureMergeLabelProvider_timestampsAndSizesWithDetailToolTip;

	public static String StructureMergeLabelProvider_timestampsText;

	public static String StructureMergeLabelProvider_timestampsToolTip;

	public static String StructureMergeLabelProvider_timestampsWithDetailText;

	public static String StructureMergeLabelProvider_timestampsWithDetailToolTip;

	/**
	 * This field is bound like any other: its text is whatever the bundle holds under this exact
	 * key.
	 */
	public static String StructureMergeViewer_0123456789;

	public static String StructureMergeViewer_diffsColumnName;

	public static String StructureMergeViewer_firstColumnName;

	public static String StructureMergeViewer_globalPropertyChangeNotConsumed;

	public static String StructureMergeViewer_selectFolder;

	public static String StructureMergeViewer_selectionCount;

	/**
	 * The summary count words come in singular and plural keys, four pairs in all: addition,
	 * conflict, deletion and diff.
	 */
	public static String SummaryPanel_addition;

	public static String SummaryPanel_additions;

	public static String SummaryPanel_conflict;

	public static String SummaryPanel_conflicts;

	public static String SummaryPanel_deletion;

	public static String SummaryPanel_deletions;

	public static String SummaryPanel_diff;

	public static String SummaryPanel_diffs;

	public static String SyncAction_both;

	public static String SyncAction_chooseFirst;

	public static String SyncAction_compositeTooltip;

	public static String SyncAction_twoWayOnly;

	/**
	 * Operation names come in pairs, a base form and an -ing form, for copy, delete, mirror, move
	 * and update. SyncOperation_error stands alone.
	 */
	public static String SyncOperation_copy;

	public static String SyncOperation_copying;

	public static String SyncOperation_delete;

	public static String SyncOperation_deleting;
	
	public static String SyncOperation_error;

	public static String SyncOperation_mirror;

	public static String SyncOperation_mirroring;

	public static String SyncOperation_move;

	public static String SyncOperation_moving;

	public static String SyncOperation_update;

	public static String SyncOperation_updating;

	public static String XMLMergeController_searchToolTip;

	public static String XMLMergeController_treeItemLimitMessage;

	/**
	 * This is the last bound field. A new message needs both a field declared here and a key of
	 * the same name in the properties bundle.
	 */
	public static String XMLMergeViewer_firstColumnName;

	/**
	 * StructureMessages should not be constructed as it's a static class which
	 * only provides messages and no computations.
	 * 
	 */
	private StructureMessages() {
	}
}
