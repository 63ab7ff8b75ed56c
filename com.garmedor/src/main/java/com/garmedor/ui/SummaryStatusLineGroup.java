package com.garmedor.ui;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;

/**
 * The four panels of the status line that count the deletions, additions, changes and conflicts
 * of the comparison shown.
 */
public class SummaryStatusLineGroup {

	/**
	 * A panel of the group: a count with a tool tip.
	 */
	public static class Item extends ContributionItem {

		private String text = ""; //$NON-NLS-1$
		private String tooltip;
		private CLabel label;

		Item(String id) {
			super(id);
		}

		@Override
		public void fill(Composite parent) {
			Label separator = new Label(parent, SWT.SEPARATOR);
			StatusLineLayoutData sepData = new StatusLineLayoutData();
			sepData.heightHint = 16;
			separator.setLayoutData(sepData);
			label = new CLabel(parent, SWT.SHADOW_NONE);
			StatusLineLayoutData data = new StatusLineLayoutData();
			data.widthHint = 48;
			label.setLayoutData(data);
			label.setText(text);
			label.setToolTipText(tooltip);
		}

		void setText(String text) {
			this.text = text;
			if (label != null && !label.isDisposed())
				label.setText(text);
		}

		public void setTooltip(String tooltip) {
			this.tooltip = tooltip;
			if (label != null && !label.isDisposed())
				label.setToolTipText(tooltip);
		}
	}

	private static final String ID_PREFIX = "com.garmedor.ui.summary."; //$NON-NLS-1$

	private final IActionBars bars;
	private final Item deleted;
	private final Item added;
	private final Item changed;
	private final Item conflict;
	private boolean connected;

	public SummaryStatusLineGroup(Shell shell, IActionBars bars) {
		this(shell, bars, ""); //$NON-NLS-1$
	}

	/**
	 * @param shell the shell of the window whose status line shows the panels
	 * @param bars the action bars of the part, whose status line takes the panels
	 * @param contributionIdSuffix makes the panel ids of this group unique in the status line
	 */
	public SummaryStatusLineGroup(Shell shell, IActionBars bars, String contributionIdSuffix) {
		this.bars = bars;
		String suffix = contributionIdSuffix != null ? contributionIdSuffix : ""; //$NON-NLS-1$
		deleted = new Item(ID_PREFIX + "deleted" + suffix); //$NON-NLS-1$
		added = new Item(ID_PREFIX + "added" + suffix); //$NON-NLS-1$
		changed = new Item(ID_PREFIX + "changed" + suffix); //$NON-NLS-1$
		conflict = new Item(ID_PREFIX + "conflict" + suffix); //$NON-NLS-1$
	}

	public Item deletedItem() {
		return deleted;
	}

	public Item addedItem() {
		return added;
	}

	public Item changedItem() {
		return changed;
	}

	public Item conflictItem() {
		return conflict;
	}


	/**
	 * Puts the panels into the status line, or takes them out.
	 */
	public void connect(boolean connect) {
		if (bars == null || connect == connected)
			return;
		IStatusLineManager slm = bars.getStatusLineManager();
		for (IContributionItem item : new IContributionItem[] { deleted, added, changed, conflict }) {
			if (connect)
				slm.add(item);
			else
				slm.remove(item);
		}
		connected = connect;
		slm.update(true);
	}

	/**
	 * Shows the counts of the provider.
	 */
	public void update(IDeltaSummaryProvider dsProvider, boolean threeWay) {
		String deletedCount = String.valueOf(dsProvider.deletedCount());
		String addedCount = String.valueOf(dsProvider.addedCount());
		String changedCount = String.valueOf(dsProvider.changedCount());
		String conflictCount = String.valueOf(dsProvider.conflictCount());
		deleted.setText("\u2212" + deletedCount); //$NON-NLS-1$
		added.setText("+" + addedCount); //$NON-NLS-1$
		changed.setText("\u2260" + changedCount); //$NON-NLS-1$
		conflict.setText("!" + conflictCount); //$NON-NLS-1$
		conflict.setVisible(threeWay);
		updatePanelTooltips(dsProvider, deletedCount, addedCount, changedCount, conflictCount);
		if (bars != null)
			bars.getStatusLineManager().update(true);
	}

	/**
	 * Sets the tool tips of the panels after their counts changed.
	 */
	protected void updatePanelTooltips(IDeltaSummaryProvider dsProvider,
			String deletedCount, String addedCount, String changedCount, String conflictCount) {
		deleted.setTooltip(NLS.bind(UIMsg.SummaryPanel_deletions, deletedCount));
		added.setTooltip(NLS.bind(UIMsg.SummaryPanel_additions, addedCount));
		changed.setTooltip(NLS.bind(UIMsg.SummaryPanel_changes, changedCount));
		conflict.setTooltip(NLS.bind(UIMsg.SummaryPanel_conflicts, conflictCount));
	}

	@Override
	public String toString() {
		return "SummaryStatusLineGroup " + deleted.getId(); //$NON-NLS-1$
	}
}
