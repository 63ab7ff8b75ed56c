package com.garmedor.ui;

import org.eclipse.jface.action.IAction;

/**
 * An action offered as a button on an alert.
 */
public class AlertAction {

	private final IAction action;
	private final boolean primary;

	private AlertAction(IAction action, boolean primary) {
		if (action == null)
			throw new NullPointerException("action"); //$NON-NLS-1$
		this.action = action;
		this.primary = primary;
	}

	/**
	 * @return the action as the alert's main button
	 */
	public static AlertAction primary(IAction action) {
		return new AlertAction(action, true);
	}

	public IAction action() {
		return action;
	}

	public boolean isPrimary() {
		return primary;
	}
}
