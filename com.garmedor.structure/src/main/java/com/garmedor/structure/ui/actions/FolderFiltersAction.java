/*
 * A toolbar dropdown whose control is a table of the folder filters of the current comparison
 * document; its button opens the settings dialog on the folder filters page. workbenchPartChanged
 * binds it to the active DeltaView through setViewer. A property listener on that view follows
 * INPUT changes through setDiffDoc, and a listener on the document disables the table while a
 * comparison is working. Check-box edits in the table run with tree updates suspended on the model
 * root. dispose passes null to setViewer, which unhooks both listeners.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.FilterTable;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaDocListener;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFolderFilter;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.structure.FolderFilter;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.StructPlugin;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.actions.DropdownMenuAction;
import com.garmedor.ui.dialogs.SettingsDialog;
import com.garmedor.ui.dialogs.SettingsTab;
import com.norvabex.util.IDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action for launching the Settings dialog/page for Folder Filters.
 */
public class FolderFiltersAction extends DropdownMenuAction implements IDisposable {
	/** This listener updates the enabled state of the filter table when a comparison starts or finishes. */
	private final IDeltaDocListener onDiffDoc = new IDeltaDocListener() {
		// Comparison start and end both recompute the table's enabled state; three-way changes are
		// ignored.
		@Override public void comparing() { comparisonInProgressChange(); }
		@Override public void done() { comparisonInProgressChange(); }
		@Override public void threeWayChanged(boolean threeWay) {}
	};
	/** This listener will trigger update on 'dDoc'. */
	private final IPropertyChangeListener onProp = new IPropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			String property = event.getProperty();
			// Only INPUT matters: the action rebinds to the view's new document.
			if ("INPUT".equals(property)) {
				setDiffDoc(dView.getInput());
			}
		}
	};
	/**
	 * Current view and document; changed only through setViewer and setDiffDoc so that listeners
	 * move with them.
	 */
	private DeltaView dView;
	private IDeltaDoc dDoc;
	/**
	 * Null until createControl runs, and reset to null when that table is disposed.
	 */
	private FilterTable filterTable;
	
	public FolderFiltersAction(IWorkbenchWindow window, ResourceBundle bundle) {
		super(StructPlugin.getPluginId(), bundle, "FolderFiltersAction.", window, true);
		setId("com.garmedor.structure.folderFilters");
	}

	/** If comparison is ongoing, then we disable the widget. If we get back to done/stopped we enable it. */
	private void comparisonInProgressChange() {
		if (filterTable == null || filterTable.isDisposed()) return;
		
		final Display display = filterTable.getDisplay();
		// Document callbacks may arrive off the UI thread, and SWT widgets may only be touched on
		// the display thread. syncExec reruns this method there and blocks the caller until it is
		// done.
		if (!Thread.currentThread().equals(display.getThread())) {
			display.syncExec(new Runnable() {
				@Override public void run() { comparisonInProgressChange(); }
			});
		} else {
			// The table is enabled when there is no document or the document is not working.
			final boolean enabled = dDoc == null || !dDoc.isWorking();
			filterTable.setEnabled(enabled);
		}
	}
	
	@Override
	protected Control createControl(Composite parent) {
		// Needs a bound document, because the filter list is read from dDoc at creation.
		filterTable = new FilterTable(parent, 16, dDoc.filters()) {
			@Override
			protected void checkStateChanged(IFilter filter, int columnIdx, boolean checked) {
				// Suspends tree updates during the base check handling; the finally restores them
				// even if it throws.
				deepEnableContentChanged(false);
				try {
					super.checkStateChanged(filter, columnIdx, checked);
				} finally {
					deepEnableContentChanged(true);
				}
			}
			/** Enable/disable generation of contentChanged events. */
			private void deepEnableContentChanged(boolean enable) {
				// Without a view or model there is nothing to suspend, and the check change
				// proceeds normally.
				if (dView == null) return;
				
				IStructDeltaModel sdModel = (IStructDeltaModel)dView.deltaModel();
				if (sdModel == null) return;
				
				sdModel.getRoot().deepEnableUpdate(enable);
			}
			@Override
			protected String getColumnText(Object element, int columnIx) {
				FolderFilter filter = (FolderFilter)element;
				// Column indexes follow the three columns created in setupTable: expression,
				// target, action.
				switch (columnIx) {
				case 0: return ((IFolderFilter)filter).getDisplayExpression();
				case 1: return ((IFolderFilter)filter).target().toString();
				case 2: return ((IFolderFilter)filter).action().toString();
				default:
					assert false;
					return "";
				}
			}
			@Override
			protected Object[] getFilterElements(List<IFilter> filters) {
				// Only folder filters become rows; for example, a list holding one folder filter
				// and one other filter shows a single row.
				List<IFilter> folderFilters = new ArrayList<IFilter>(filters.size());
				for (IFilter filter : filters) {
					if (filter instanceof IFolderFilter) {
						folderFilters.add(filter);
					}
				}
				return folderFilters.toArray();
			}
			@Override
			protected void setupTable(Table table) {
				TableColumn column;
				column = new TableColumn(table, SWT.LEFT);
				column.setText(StructMsg.FolderFiltersPrefPage_filter);
				// Weights 60, 20 and 15 split the table width among the three columns.
				tcLayout.setColumnData(column, new ColumnWeightData(60));
				
				column = new TableColumn(table, SWT.LEFT);
				column.setText(StructMsg.FolderFiltersPrefPage_target);
				tcLayout.setColumnData(column, new ColumnWeightData(20));
				
				column = new TableColumn(table, SWT.LEFT);
				column.setText(StructMsg.FolderFiltersPrefPage_action);
				tcLayout.setColumnData(column, new ColumnWeightData(15));
			}
		};
		FilterTable.increaseFontSize(filterTable.table());
		filterTable.addDisposeListener(new DisposeListener() {
			@Override public void widgetDisposed(DisposeEvent event) {
				// Cleared only if the disposed widget is the current table, so a newer table stays
				// referenced.
				if (filterTable == event.widget) filterTable = null;
			}
		});
		
		return filterTable;
	}
	
	@Override
	protected int defaultWidth() {
		return 450;
	}

	@Override
	public void dispose() {
		try {
			// setViewer(null) removes the view listener and, through setDiffDoc, the document
			// listener; the finally makes sure super.dispose still runs.
			setViewer(null);
		} finally {
			super.dispose();
		}
	}


	@Override
	protected List<IAction> getMenuActions() {
		return Collections.emptyList();
	}
	
	@Override
	public void runWithEvent(Event event) {
		if (canRunWithEvent(event)) {
			// Opens the settings dialog on the comparison tab at the folder filters page, for the
			// current delta view.
			SettingsDialog.open(SettingsTab.COMPARISON, "com.garmedor.structure.FolderFiltersPrefPage", deltaView());
		}
	}

	/**
	 * Set the input for the action.
	 */
	private void setDiffDoc(IDeltaDoc dDoc) {
		// The identity check skips redundant work. Otherwise the listener moves from the old
		// document to the new one, and the table state is refreshed.
		if (this.dDoc != dDoc) {
			if (this.dDoc != null) this.dDoc.removeDiffDocListener(onDiffDoc);
			this.dDoc = dDoc;
			if (this.dDoc != null) this.dDoc.addDiffDocListener(onDiffDoc);
			comparisonInProgressChange();
		}
	}

	/**
	 * Set the DeltaView for the action.
	 */
	private void setViewer(DeltaView dView) {
		// Moves the property listener to the new view and binds the document to that view's input,
		// or to null.
		if (this.dView != dView) {
			if (this.dView != null) this.dView.removePropertyListener(onProp);
			this.dView = dView;
			if (this.dView != null) this.dView.addPropertyListener(onProp);
			setDiffDoc(dView != null ? dView.getInput() : null);
		}
	}
	
	@Override
	protected void workbenchPartChanged(IWorkbenchPart newPart, IWorkbenchPart oldPart) {
		// setViewer accepts null, which detaches from any view and document before the state is
		// updated.
		setViewer(deltaView(newPart));
		updateState();
	}
}
