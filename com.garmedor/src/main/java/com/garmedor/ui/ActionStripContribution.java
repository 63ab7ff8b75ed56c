/*
 * Shows a list of actions as tool bar items with image and text, starting at a given place. Each
 * fill call first disposes the items made by the one before, then makes new ones, which update
 * refreshes and dispose releases.
 */
package com.garmedor.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.ToolBar;

/**
 * A strip of actions in a tool bar, each shown with its image and text; <code>null</code> entries
 * are left out.
 */
public class ActionStripContribution extends ContributionItem {

	private final List<IAction> actions;
	private final List<ActionContributionItem> items = new ArrayList<>();

	public ActionStripContribution(List<IAction> actions) {
		super("com.garmedor.ui.actionStrip"); //$NON-NLS-1$
		// Copied, so later changes to the caller's list do not change the strip.
		this.actions = new ArrayList<>(actions);
	}

	@Override
	public void fill(ToolBar parent, int index) {
		disposeItems();
		int itemIx = index;
		for (IAction action : actions) {
			if (action == null)
				continue;
			ActionContributionItem item = new ActionContributionItem(action);
			item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
			item.fill(parent, itemIx);
			// A negative index goes unchanged to every item; otherwise index 3 places the items at
			// 3, 4, 5.
			if (itemIx >= 0)
				itemIx++;
			items.add(item);
		}
	}

	@Override
	public void update() {
		for (ActionContributionItem item : items)
			item.update();
	}

	@Override
	public void dispose() {
		disposeItems();
		super.dispose();
	}

	private void disposeItems() {
		for (ActionContributionItem item : items)
			item.dispose();
		items.clear();
	}
}
