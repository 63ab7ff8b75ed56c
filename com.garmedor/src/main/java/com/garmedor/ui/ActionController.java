package com.garmedor.ui;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Holds the actions of a part by their ids.
 */
public class ActionController {

	/** The actions by id, in the order they were added. */
	protected final Map<String, IAction> actions = new LinkedHashMap<>();

	/**
	 * Registers the action under its id, replacing one with the same id.
	 */
	public void addAction(IAction action) {
		if (action == null)
			throw new NullPointerException("action"); //$NON-NLS-1$
		actions.put(action.getId(), action);
	}

	/**
	 * @return the action of the id, <code>null</code> when there is none
	 */
	public IAction getAction(String actionId) {
		return actionId != null ? actions.get(actionId) : null;
	}

	/**
	 * @return the actions, in the order they were added
	 */
	public Collection<IAction> actions() {
		return Collections.unmodifiableCollection(actions.values());
	}

	/**
	 * Lets every action that can update its state do so.
	 */
	public void updateActions() {
		for (IAction action : actions.values())
			if (action instanceof IUpdate)
				((IUpdate)action).update();
	}
}
