/*
 * Holds string id constants, many built by putting the shared namespace prefix in front of a
 * suffix and the "InSel" ones by appending to a base id. Those built only from literals are
 * compile-time constants, so code that reads them keeps its own copy of the value and must be
 * recompiled when one changes. SELECT_ALL instead takes its value from the Eclipse workbench's
 * ActionFactory when the class is initialised.
 */
package com.garmedor.structure;

import org.eclipse.ui.actions.ActionFactory;

public final class FolderActionId {
	
	/**
	 * Private so the class is never instantiated; only its static fields are used.
	 */
	private FolderActionId() {}
	
    /**
     * Each id built from this gets a dot and a suffix, so "com.garmedor.structure" plus ".sync"
     * gives "com.garmedor.structure.sync".
     */
    public static final String _PREFIX = "com.garmedor.structure";
    
    /**
     * The copy and move ids come in pairs ending in 0 and 1; each is a separate string, so a
     * caller must pick the exact one.
     */
    public static final String COPY_SELECTED_0 = _PREFIX + ".copySelected0";
    public static final String COPY_SELECTED_1 = _PREFIX + ".copySelected1";
    
    public static final String MOVE_SELECTED_0 = _PREFIX + ".moveSelected0";
    public static final String MOVE_SELECTED_1 = _PREFIX + ".moveSelected1";

    public static final String COPY_SELECTED_PATHS = _PREFIX + ".copySelectedPaths";

	public static final String EXPAND_ALL = _PREFIX + ".expandAll";
	public static final String COLLAPSE_ALL = _PREFIX + ".collapseAll";
	
	/**
	 * The InSel ids append to their base id, so "com.garmedor.structure.expandAll" becomes
	 * "com.garmedor.structure.expandAllInSel", and renaming a base renames its InSel id too.
	 */
	public static final String EXPAND_ALL_IN_SEL = EXPAND_ALL + "InSel";
	public static final String COLLAPSE_ALL_IN_SEL = COLLAPSE_ALL + "InSel";
	
    public static final String EXPAND_DIFFS = _PREFIX + ".expandDiffs";
	public static final String EXPAND_DIFFS_IN_SEL = EXPAND_DIFFS + "InSel";

	public static final String SELECT_DIFFS = _PREFIX + ".selectDiffs";
	public static final String SELECT_DIFFS_IN_SEL = SELECT_DIFFS + "InSel";
	/**
	 * Calls getId(), so this is not a compile-time constant and is read from ActionFactory each
	 * time code uses it.
	 */
	public static final String SELECT_ALL = ActionFactory.SELECT_ALL.getId();
	
	public static final String INVERT_SELECTION = _PREFIX + ".invertSelection";
	public static final String INVERT_SELECTION_IN_SEL = INVERT_SELECTION + "InSel";

    public static final String SELECT_ADDED = _PREFIX + ".selectAdded";
	public static final String SELECT_ADDED_IN_SEL = SELECT_ADDED + "InSel";

    public static final String SELECT_DELETED = _PREFIX + ".selectDeleted";
	public static final String SELECT_DELETED_IN_SEL = SELECT_DELETED + "InSel";

    public static final String SELECT_CHANGED = _PREFIX + ".selectChanged";
	public static final String SELECT_CHANGED_IN_SEL = SELECT_CHANGED + "InSel";

	public static final String CHOOSE_SYNC = _PREFIX + ".chooseSync";
	public static final String SYNC = _PREFIX + ".sync";

	public static final String SET_DATE_MODIFIED = _PREFIX + ".setDateModified";
	
	public static final String COMPARE_TO = _PREFIX + ".compareTo";

	/**
	 * These three carry no prefix, so the full value is only the bare word, such as "selectNodes".
	 */
	public static final String SELECT_NODES = "selectNodes";
	public static final String EXPAND_NODES = "expandNodes";
	public static final String SHOW_NODES = "showNodes";
	
	/**
	 * This id and the ones below are written out in full rather than built from _PREFIX, so
	 * changing _PREFIX leaves them unchanged.
	 */
	public static final String EXCLUDE_BY_NAME = "com.garmedor.structure.excludeByName";
	public static final String EXCLUDE_BY_EXTENSION = "com.garmedor.structure.excludeByExtension";
	public static final String EXCLUDE_BY_PATH = "com.garmedor.structure.excludeByPath";
	
	public static final String RENAME = "com.garmedor.structure.rename";
	
	public static final String SET_AS_ROOT_FOLDER = "com.garmedor.structure.setAsRootFolder";

	public static final String FOLDER_FILTERS = "com.garmedor.structure.folderFilters";

}
