/*
 * Defines string identifiers for the folder-comparison actions, as constants only with no state.
 * Most are built by appending a dotted suffix to _PREFIX. SELECT_ALL and DELETE_SELECTED reuse the
 * workbench's global action ids from ActionFactory. SELECT_NODES, EXPAND_NODES and SHOW_NODES are
 * bare strings with no prefix.
 */
package com.garmedor.structure;

import org.eclipse.ui.actions.ActionFactory;

public final class FolderActionIds {

	/**
	 * The private constructor and the final class together keep this a holder of static constants
	 * only.
	 */
	private FolderActionIds() {
		// prevent instantiation
	}
	
	//--------------------------------------------
	public static final String _PREFIX = "com.garmedor.structure"; //$NON-NLS-1$

	//--------------------------------------------
	public static final String CHOOSE_SYNC = _PREFIX + ".chooseSync"; //$NON-NLS-1$
	public static final String SYNC = _PREFIX + ".sync"; //$NON-NLS-1$
	public static final String UPDATE_BOTH = _PREFIX + ".updateBoth"; //$NON-NLS-1$
	public static final String UPDATE_FIRST = _PREFIX + ".updateFirst"; //$NON-NLS-1$
	public static final String UPDATE_SECOND = _PREFIX + ".updateSecond"; //$NON-NLS-1$
	public static final String EXCLUDE_BY_NAME = _PREFIX + ".excludeByName"; //$NON-NLS-1$
	public static final String EXCLUDE_BY_EXTENSION = _PREFIX + ".excludeByExtension"; //$NON-NLS-1$
	public static final String SET_AS_ROOT_FOLDER = _PREFIX + ".setAsRootFolder"; //$NON-NLS-1$

	//--------------------------------------------
	public static final String SELECT_DIFFS = _PREFIX + ".selectDiffs"; //$NON-NLS-1$
	public static final String SELECT_DIFFERENT = _PREFIX + ".selectDifferent"; //$NON-NLS-1$
	public static final String SELECT_DELETED = _PREFIX + ".selectDeleted"; //$NON-NLS-1$
	public static final String SELECT_ADDED = _PREFIX + ".selectAdded"; //$NON-NLS-1$
	/**
	 * This is set by a method call, so it is not a compile-time constant and cannot be a switch
	 * case label. It matches the workbench's own select-all id.
	 */
	public static final String SELECT_ALL = ActionFactory.SELECT_ALL.getId();
	public static final String INVERT_SELECTION = _PREFIX + ".invertSelection"; //$NON-NLS-1$
	
	/**
	 * Unlike most ids here, this has no _PREFIX, so any lookup has to use exactly this bare
	 * string.
	 */
	public static final String SELECT_NODES = "selectNodes"; //$NON-NLS-1$
	public static final String EXPAND_NODES = "expandNodes"; //$NON-NLS-1$

	public static final String EXPAND_ALL = _PREFIX + ".expandAll"; //$NON-NLS-1$
	public static final String COLLAPSE_ALL = _PREFIX + ".collapseAll"; //$NON-NLS-1$

	public static final String EXPAND_DIFFS = _PREFIX + ".expandDiffs"; //$NON-NLS-1$
	public static final String EXPAND_ALL_IN_SELECTION = _PREFIX + ".expandAllInSelection"; //$NON-NLS-1$
	public static final String EXPAND_DIFFS_IN_SELECTION = _PREFIX + ".expandDiffsInSelection"; //$NON-NLS-1$

	public static final String COMPARE_SELECTED = _PREFIX + ".compareSelected"; //$NON-NLS-1$
	public static final String STRUCTURE_FILTER = _PREFIX + ".structureFilter"; //$NON-NLS-1$
	/**
	 * This is another unprefixed id, like SELECT_NODES and EXPAND_NODES.
	 */
	public static final String SHOW_NODES = "showNodes"; //$NON-NLS-1$
	public static final String TOGGLE_SIZE_ACTION = _PREFIX + ".toggleSizeAction"; //$NON-NLS-1$
	public static final String SET_DATE_MODIFIED = _PREFIX + ".setDateModified"; //$NON-NLS-1$
	public static final String TOGGLE_DATE_TIME = _PREFIX + ".toggleDateTime"; //$NON-NLS-1$

	//--------------------------------------------
	public static final String COMPARE_TO = _PREFIX + ".compareTo"; //$NON-NLS-1$
	public static final String MIRROR_TO_FIRST = _PREFIX + ".mirrorToFirst"; //$NON-NLS-1$
	public static final String MIRROR_TO_SECOND = _PREFIX + ".mirrorToSecond"; //$NON-NLS-1$
    public static final String OPEN_SELECTED = _PREFIX + ".openSelected"; //$NON-NLS-1$

	public static final String COPY_SELECTED_PATHS = _PREFIX + ".copySelectedPaths"; //$NON-NLS-1$

	public static final String MOVE_SELECTED_ONE = _PREFIX + ".moveSelectedOneAction"; //$NON-NLS-1$
	public static final String COPY_SELECTED_ONE = _PREFIX + ".copySelectedOneAction"; //$NON-NLS-1$
	public static final String MOVE_SELECTED_TWO = _PREFIX + ".moveSelectedTwoAction"; //$NON-NLS-1$
	public static final String COPY_SELECTED_TWO = _PREFIX + ".copySelectedTwoAction"; //$NON-NLS-1$
	
	/**
	 * Like SELECT_ALL, this takes the workbench's global delete id at class initialization instead
	 * of a prefixed string.
	 */
	public static final String DELETE_SELECTED = ActionFactory.DELETE.getId();
}
