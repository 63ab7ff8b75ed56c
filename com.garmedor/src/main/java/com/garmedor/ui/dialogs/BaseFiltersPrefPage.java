package com.garmedor.ui.dialogs;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.FilterTable;
import com.garmedor.Msg;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.text.Filters;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A preference page listing filters with a tool bar to add, edit, delete and reorder them. The
 * page edits a copy of the active filters (those of the comparison for a session page, else the
 * global ones): the active filters change only when the page is confirmed, and a cancelled page
 * leaves them, including whether each is on, as they were.
 */
public abstract class BaseFiltersPrefPage extends PrefProviderPage implements IWorkbenchPreferencePage {

	/**
	 * The tool bar items and their indexes in the tool bar. The base page makes New, Edit and
	 * Delete; the subclass adds the others in {@link BaseFiltersPrefPage#addToolBarItems()}.
	 */
	public enum Item {
		NEW(0), EDIT(1), DELETE(2), DOWN(4), UP(5);

		private final int id;

		private Item(int id) {
			this.id = id;
		}

		/**
		 * @return the index of the item in the tool bar
		 */
		public int id() {
			return id;
		}
	}

	/** The tool bar above the table. */
	protected ToolBar toolBar;
	/** The table of the filters, made by {@link #createFilterTable(Composite)}. */
	protected FilterTable filterTable;

	private IFilters overlay;
	/** Whether each filter of the copy was on when the copy was made (or last committed). */
	private final Map<IFilter, Boolean> baseline = new IdentityHashMap<>();

	@Override
	public void init(IWorkbench workbench) {
		// nothing to set up
	}

	/**
	 * The filters page can edit the filters of one comparison.
	 */
	@Override
	protected boolean canBeSessionPage() {
		return true;
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite cmp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		cmp.setLayout(layout);
		cmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		toolBar = new ToolBar(cmp, SWT.FLAT | SWT.HORIZONTAL);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final ToolItem itemNew = new ToolItem(toolBar, getNewItemStyle());
		itemNew.setText(Msg.BaseFiltersPrefPage_new);
		itemNew.addListener(SWT.Selection, event -> handleNew(itemNew));
		ToolItem itemEdit = new ToolItem(toolBar, SWT.PUSH);
		itemEdit.setText(Msg.BaseFiltersPrefPage_edit);
		itemEdit.addListener(SWT.Selection, event -> handleEdit());
		ToolItem itemDelete = new ToolItem(toolBar, SWT.PUSH);
		itemDelete.setText(Msg.BaseFiltersPrefPage_delete);
		itemDelete.addListener(SWT.Selection, event -> handleDelete());

		createFilterTable(cmp);
		addToolBarItems();
		addFilterControls(cmp);
		updateToolBarItems();
		return cmp;
	}

	/**
	 * Adds the controls shown below the table.
	 */
	protected abstract void addFilterControls(Composite cmpFilter);

	/**
	 * Adds the tool bar items after New, Edit and Delete (see {@link Item}).
	 */
	protected abstract void addToolBarItems();

	/**
	 * Makes {@link #filterTable} over {@link #overlayFilters()}.
	 */
	protected abstract void createFilterTable(Composite parent);

	/**
	 * @return the kind of comparison the filters are for
	 */
	protected abstract DocType docType();

	/**
	 * @return the global filters, edited when the page is not a session page
	 */
	protected abstract IFilters getGlobalFilters();

	/**
	 * @return the style of the New item (<code>SWT.PUSH</code>, <code>SWT.DROP_DOWN</code> ...)
	 */
	protected abstract int getNewItemStyle();

	/**
	 * Edits the selected filter.
	 */
	protected abstract void handleEdit();

	/**
	 * Adds a filter; the New item was clicked.
	 */
	protected abstract void handleNew(ToolItem item);

	/**
	 * Enables the tool bar items for the selection.
	 */
	protected abstract void updateToolBarItems();

	/**
	 * @return the filters the page works on: those of the comparison for a session page, else the
	 *         global ones
	 */
	private IFilters activeFilters() {
		IDeltaDoc doc = sessionDoc();
		IFilters filters = doc != null ? doc.filters() : null;
		return filters != null ? filters : getGlobalFilters();
	}

	/**
	 * @return the copy of the active filters the page edits
	 */
	protected IFilters overlayFilters() {
		if (overlay == null) {
			overlay = new Filters(activeFilters().getAllAsList(), docType());
			recordBaseline();
		}
		return overlay;
	}

	private void recordBaseline() {
		baseline.clear();
		for (IFilter filter : overlay.getAllAsList()) {
			baseline.put(filter, filter.isEnabled());
		}
	}

	/**
	 * @return the filter selected in the table, <code>null</code> for none
	 */
	protected IFilter selectedFilter() {
		if (filterTable == null || filterTable.isDisposed()) {
			return null;
		}
		Table table = filterTable.table();
		TableItem[] items = table.getSelection();
		return items.length > 0 ? (IFilter) items[0].getData() : null;
	}

	private void handleDelete() {
		IFilter filter = selectedFilter();
		if (filter == null) {
			return;
		}
		IFilters filters = overlayFilters();
		int ix = filters.getAllAsList().indexOf(filter);
		if (ix >= 0) {
			filters.remove(ix);
			filterTable.refresh(null);
			updateToolBarItems();
		}
	}

	/**
	 * Makes the active filters those of the page: the same filters in the same order, each on or
	 * off as the page shows; their listeners hear of each change.
	 *
	 * @return true (the page may close)
	 */
	protected boolean commitOverlayToActiveFilters() {
		if (overlay == null) {
			return true; // the page was never shown
		}
		IFilters active = activeFilters();
		List<IFilter> filters = overlay.getAllAsList();
		// The table switched the shared filters directly: they get their old state back, so that
		// switching them again through the active list tells its listeners.
		Map<IFilter, Boolean> switched = new LinkedHashMap<>();
		for (IFilter filter : filters) {
			Boolean was = baseline.get(filter);
			if (was != null && was.booleanValue() != filter.isEnabled()) {
				switched.put(filter, filter.isEnabled());
				filter.setEnabled(was.booleanValue());
			}
		}
		if (!filters.equals(active.getAllAsList())) {
			// The new filters come in before the old ones go, so the comparisons never see a list
			// without its fixed first filter (which would exclude their roots).
			int oldCount = active.getCount();
			active.addAll(filters);
			for (int ix = 0; ix < oldCount; ix++) {
				active.remove(0);
			}
		}
		for (Map.Entry<IFilter, Boolean> entry : switched.entrySet()) {
			if (active instanceof Filters) {
				((Filters) active).setEnabled(entry.getKey(), entry.getValue());
			} else {
				entry.getKey().setEnabled(entry.getValue());
			}
		}
		recordBaseline();
		return true;
	}

	/**
	 * Shows the filters registered as the defaults (at start), each on or off as registered; they
	 * become the active filters when the page is confirmed.
	 */
	@Override
	protected void performDefaults() {
		Map<IFilter, Boolean> defaults = App.instance().filterBoss().getRegisteredFilters(docType());
		IFilters filters = overlayFilters();
		while (filters.getCount() > 0) {
			filters.remove(0);
		}
		filters.addAll(defaults.keySet());
		defaults.forEach(IFilter::setEnabled);
		filterTable.refresh(null);
		updateToolBarItems();
		super.performDefaults();
	}

	/**
	 * Switches the filters the page switched back as they were.
	 */
	@Override
	public boolean performCancel() {
		for (Map.Entry<IFilter, Boolean> entry : baseline.entrySet()) {
			entry.getKey().setEnabled(entry.getValue());
		}
		return super.performCancel();
	}
}
