package com.garmedor.ui.actions;

import org.eclipse.jface.action.IAction;

/**
 * Gives the actions of a view by their ids.
 */
public interface IActionAccessor {

	/**
	 * @return the action of the id, <code>null</code> when there is none
	 */
	IAction getAction(String actionId);
}
