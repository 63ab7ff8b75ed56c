package com.garmedor.ui.actions;

import org.eclipse.ui.actions.ActionFactory;

/**
 * Ids of the actions the core's views share with the workbench.
 */
public final class ActionId {

	/** Deletes the selection; the workbench's global Delete, so Edit > Delete and its key reach it. */
	public static final String DELETE_SELECTED = ActionFactory.DELETE.getId();

	private ActionId() {
		// constants only
	}
}
