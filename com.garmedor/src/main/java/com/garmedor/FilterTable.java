package com.garmedor;

import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.IFiltersListener;
import com.garmedor.text.Filters;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;

/**
 * A table of filters with a check box per row that enables or disables the filter. The subclass
 * makes the columns ({@link #setupTable}, laid out by {@link #tcLayout}), picks the rows from the
 * filter list ({@link #getFilterElements}) and gives the cell texts ({@link #getColumnText}). The
 * table follows the changes of the list.
 */
public abstract class FilterTable extends Composite {

	/** The layout of the table's columns; setupTable gives each column its data. */
	protected final TableColumnLayout tcLayout = new TableColumnLayout();

	private final IFilters filters;
	private final CheckboxTableViewer viewer;

	private final IFiltersListener onFilters = new IFiltersListener() {
		@Override
		public void filtersChanged(Set<? extends IFilter> changed) {
			Display display = getDisplay();
			if (display.getThread() == Thread.currentThread()) {
				refresh(null);
			} else {
				display.asyncExec(() -> refresh(null));
			}
		}
	};

	/**
	 * @param parent the parent
	 * @param style the style of this composite
	 * @param filters the filters shown, not null
	 */
	public FilterTable(Composite parent, int style, IFilters filters) {
		super(parent, style);
		this.filters = filters;
		setLayout(tcLayout);

		viewer = CheckboxTableViewer.newCheckList(this, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		setupTable(table);

		viewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return getFilterElements(((IFilters) input).getAllAsList());
			}
		});
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setCheckStateProvider(new ICheckStateProvider() {
			@Override
			public boolean isChecked(Object element) {
				return ((IFilter) element).isEnabled();
			}

			@Override
			public boolean isGrayed(Object element) {
				return false;
			}
		});
		viewer.addCheckStateListener(event -> checkStateChanged((IFilter) event.getElement(), 0, event.getChecked()));
		viewer.setInput(filters);

		filters.addFilterListener(onFilters);
		addDisposeListener(event -> filters.removeFilterListener(onFilters));
	}

	/**
	 * Makes the font of a table one point larger (for tables shown in small pop-ups); the font is
	 * disposed with the table.
	 */
	public static void increaseFontSize(Table table) {
		FontData[] fontData = table.getFont().getFontData();
		for (FontData data : fontData) {
			data.setHeight(data.getHeight() + 1);
		}
		final Font font = new Font(table.getDisplay(), fontData);
		table.setFont(font);
		table.addDisposeListener(event -> font.dispose());
	}

	/**
	 * The text of a cell.
	 */
	protected abstract String getColumnText(Object element, int columnIndex);

	/**
	 * The rows to show, from the filters of the list, in order.
	 */
	protected abstract Object[] getFilterElements(List<IFilter> filterList);

	/**
	 * Makes the table's columns, giving each its column data in {@link #tcLayout}.
	 */
	protected abstract void setupTable(Table table);

	/**
	 * A row's check box was clicked: enables or disables the filter through its list, which tells
	 * the list's listeners (the comparisons using it) once.
	 *
	 * @param filter the filter of the row
	 * @param columnIdx the column of the check box
	 * @param checked the new state
	 */
	protected void checkStateChanged(IFilter filter, int columnIdx, boolean checked) {
		if (filters instanceof Filters list) {
			list.setEnabled(filter, checked);
		} else {
			filter.setEnabled(checked);
		}
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		viewer.addSelectionChangedListener(listener);
	}

	/**
	 * Refreshes the row of an element, or the whole table for null; nothing once disposed.
	 */
	public void refresh(Object element) {
		if (isDisposed()) {
			return;
		}
		if (element == null) {
			viewer.refresh();
		} else {
			viewer.refresh(element);
		}
	}

	/**
	 * Selects the row of an element and shows it.
	 */
	public void setSelection(Object element) {
		viewer.setSelection(element != null ? new StructuredSelection(element) : StructuredSelection.EMPTY, true);
	}

	public Table table() {
		return viewer.getTable();
	}

	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			return FilterTable.this.getColumnText(element, columnIndex);
		}
	}
}
