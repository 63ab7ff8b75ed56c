package com.garmedor.structure;

import com.garmedor.BoldFontCache;
import com.garmedor.structure.internal.ui.treeview.TreeView;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * Base of a tree's search filter: follows a search field, keeps its text and runs a refresh in the
 * UI thread shortly after the text changes. Subclasses apply the text to the tree in
 * runRefreshJob.
 */
public abstract class TreeFilter {
	/** Delay between the last keystroke and the refresh, in milliseconds. */
	private static final long REFRESH_DELAY = 200;

	/** The search text of the last change. */
	protected String text = ""; //$NON-NLS-1$
	/** If the last change left a search text. */
	protected boolean textChanged;
	/** If the last change emptied the search field. */
	protected boolean textCleared;
	/** The search field, null until connected. */
	protected Text txtSearch;
	/** The tree that is searched, null until initialized. */
	protected TreeView tree;

	private final String toolTip;
	private boolean filterOnType;
	private final WorkbenchJob refreshJob;
	private final Listener onSearch = new Listener() {
		@Override
		public void handleEvent(Event event) {
			switch (event.type) {
			case SWT.Modify:
				if (filterOnType) {
					textModified();
				}
				break;
			case SWT.DefaultSelection:
				// The field's cancel icon empties the field; Enter applies the text at once.
				if (event.detail == SWT.ICON_CANCEL) {
					txtSearch.setText(""); //$NON-NLS-1$
				}
				textModified();
				break;
			case SWT.Dispose:
				txtSearch = null;
				refreshJob.cancel();
				break;
			default:
				break;
			}
		}
	};

	/** Clears the field on Esc, for fields without a native cancel icon. */
	private final Listener onEscape = new Listener() {
		@Override
		public void handleEvent(Event event) {
			if (event.detail == SWT.TRAVERSE_ESCAPE) {
				event.doit = false;
				txtSearch.setText(""); //$NON-NLS-1$
				textModified();
			}
		}
	};

	/**
	 * @param toolTip the tooltip of the search field, or null to keep the field's own
	 */
	public TreeFilter(String toolTip) {
		this.toolTip = toolTip;
		refreshJob = new WorkbenchJob("Tree filter refresh") { //$NON-NLS-1$
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				return runRefreshJob(monitor);
			}
		};
		refreshJob.setSystem(true);
	}

	/**
	 * Connects the search field that drives this filter.
	 *
	 * @param toolBar the tool bar holding the field
	 * @param txtSearch the search field
	 * @param filterOnType true to refresh while the user types, false to refresh on Enter only
	 */
	public void connectSearchControl(IToolBarManager toolBar, Text txtSearch, boolean filterOnType) {
		this.txtSearch = txtSearch;
		this.filterOnType = filterOnType;
		if (toolTip != null) {
			txtSearch.setToolTipText(toolTip);
		}
		txtSearch.addListener(SWT.Modify, onSearch);
		txtSearch.addListener(SWT.DefaultSelection, onSearch);
		txtSearch.addListener(SWT.Dispose, onSearch);
	}

	/**
	 * Stops the pending refresh and lets go of the search field.
	 */
	public void dispose() {
		refreshJob.cancel();
		if (txtSearch != null && !txtSearch.isDisposed()) {
			txtSearch.removeListener(SWT.Modify, onSearch);
			txtSearch.removeListener(SWT.DefaultSelection, onSearch);
			txtSearch.removeListener(SWT.Dispose, onSearch);
		}
		txtSearch = null;
		tree = null;
	}

	/**
	 * Returns the bold form of the tree's font, used for the rows the search finds.
	 */
	public Font getBoldFont() {
		return BoldFontCache.get(tree().getFont());
	}

	/**
	 * Returns the search text, empty when there is none.
	 */
	public String getFilterText() {
		return text;
	}

	/**
	 * Sets the tree that is searched.
	 */
	public void initialize(TreeView tree) {
		this.tree = tree;
	}

	/**
	 * Applies the current search text to the tree. Runs in the UI thread.
	 */
	protected abstract IStatus runRefreshJob(IProgressMonitor monitor);

	/**
	 * Offers clearing the search while one is active. Fields with a native cancel icon
	 * (SWT.ICON_CANCEL) show it by themselves; others are cleared with Esc while shown.
	 */
	protected void showClearButton(boolean show) {
		if (txtSearch == null || txtSearch.isDisposed()) {
			return;
		}
		if ((txtSearch.getStyle() & SWT.ICON_CANCEL) == 0) {
			txtSearch.removeListener(SWT.Traverse, onEscape);
			if (show) {
				txtSearch.addListener(SWT.Traverse, onEscape);
			}
		}
	}

	/**
	 * Returns the tree that is searched.
	 */
	public TreeView tree() {
		return tree;
	}

	private void textModified() {
		if (txtSearch == null || txtSearch.isDisposed()) {
			return;
		}
		text = txtSearch.getText();
		textCleared = text.isEmpty();
		textChanged = !textCleared;
		refreshJob.cancel();
		refreshJob.schedule(REFRESH_DELAY);
	}
}
