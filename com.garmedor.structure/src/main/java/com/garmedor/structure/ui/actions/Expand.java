/*
 * Pairs each of six expand or collapse commands with a short label and an action id; each _IN_SEL
 * constant shares its label with its non-selection twin and differs only in id and isContextual.
 */
package com.garmedor.structure.ui.actions;

public enum Expand {
	ALL("All", "com.garmedor.structure.expandAll"), //$NON-NLS-1$ //$NON-NLS-2$
	ALL_IN_SEL("All", "com.garmedor.structure.expandAllInSel"), //$NON-NLS-1$ //$NON-NLS-2$
	COLLAPSE_ALL("CollapseAll", "com.garmedor.structure.collapseAll"), //$NON-NLS-1$ //$NON-NLS-2$
	COLLAPSE_ALL_IN_SEL("CollapseAll", "com.garmedor.structure.collapseAllInSel"), //$NON-NLS-1$ //$NON-NLS-2$
	DIFFS("Diffs", "com.garmedor.structure.expandDiffs"), //$NON-NLS-1$ //$NON-NLS-2$
	DIFFS_IN_SEL("Diffs", "com.garmedor.structure.expandDiffsInSel"); //$NON-NLS-1$ //$NON-NLS-2$

	Expand(String name, String actionId) {
		this.name = name;
		this.actionId = actionId;
	}

	private final String name;
	private final String actionId;

	public String actionId() {
		return actionId;
	}
	
	/**
	 * True only for the three _IN_SEL constants.
	 */
	public boolean isContextual() {
		return (this==ALL_IN_SEL || this==DIFFS_IN_SEL || this==COLLAPSE_ALL_IN_SEL);
	}
	
	public boolean isExpand() {
		// Anything that is not a collapse counts as an expand, so DIFFS returns true.
		return (this!=COLLAPSE_ALL && this!=COLLAPSE_ALL_IN_SEL);
	}

	@Override
	public String toString() {
		return name;
	};

}
