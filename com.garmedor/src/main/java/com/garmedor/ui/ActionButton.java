/*
 * Wraps an SWT button around a JFace action and keeps the button in step with it. The constructor
 * builds the button and registers it with an enclosing BaseExpandable when there is one. It also
 * listens to the action's property changes until the button is disposed. Each change leads to
 * update, which copies the action's state onto the button on the UI thread.
 */
package com.garmedor.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * A push button (a toggle button for a check-box action) that shows and runs an action and follows
 * its text, tool tip, image, enabled and checked state. In a dashboard panel it runs the action
 * the way the panel wants.
 */
public class ActionButton {

	private final IAction action;
	private final Button button;
	private final LocalResourceManager resources;
	private final IPropertyChangeListener onAction = event -> onActionChanged();

	public ActionButton(Composite parent, IAction action) {
		this.action = action;
		button = new Button(parent, action.getStyle() == IAction.AS_CHECK_BOX ? SWT.TOGGLE : SWT.PUSH);
		button.setData(action.getId());
		resources = new LocalResourceManager(JFaceResources.getResources(), button);
		// A disabled action is not run even if the button fires. For a check-box action, the
		// toggle's new selection is passed to the action before it runs.
		button.addListener(SWT.Selection, event -> {
			if (!action.isEnabled())
				return;
			if (action.getStyle() == IAction.AS_CHECK_BOX)
				action.setChecked(button.getSelection());
			BaseExpandable expandable = BaseExpandable.of(button);
			if (expandable != null)
				expandable.run(action, event);
			else
				action.runWithEvent(event);
		});
		BaseExpandable expandable = BaseExpandable.of(parent);
		if (expandable != null)
			expandable.addActionButton(action, button);
		action.addPropertyChangeListener(onAction);
		// Removing the listener on dispose keeps the action from calling back into a dead button.
		button.addListener(SWT.Dispose, event -> action.removePropertyChangeListener(onAction));
		update();
	}

	private void onActionChanged() {
		// Display.getCurrent is non-null only on a UI thread. From any other thread the update is
		// posted asynchronously, unless the button is already disposed.
		if (Display.getCurrent() != null)
			update();
		else if (!button.isDisposed())
			button.getDisplay().asyncExec(this::update);
	}

	private void update() {
		if (button.isDisposed())
			return;
		String text = action.getText();
		// Mnemonic ampersands are stripped, so "&Save" shows as "Save".
		button.setText(text != null ? text.replace("&", "") : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		button.setToolTipText(action.getToolTipText());
		ImageDescriptor image = action.getImageDescriptor();
		button.setImage(image != null ? resources.create(image) : null);
		button.setEnabled(action.isEnabled());
		if (action.getStyle() == IAction.AS_CHECK_BOX)
			button.setSelection(action.isChecked());
		// The parent is laid out again because new text or a new image can change the button's
		// size.
		button.getParent().layout(true);
	}
}
