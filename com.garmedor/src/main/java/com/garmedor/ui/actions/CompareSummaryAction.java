package com.garmedor.ui.actions;

import com.garmedor.DeltaModel;
import com.garmedor.Msg;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.IDeltaSummary;
import com.garmedor.ui.IDeltaSummaryItem;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Shows the summary of the view's comparison ({@link DeltaModel#summary()}) in a dialog: its
 * title, its description and each summary of its chain as a table of its rows (the name, then the
 * value under each column), a row's children indented under it. Disabled while there is no
 * summary: an empty comparison or one still running. The texts come from the core's bundle
 * prefix <code>CompareSummaryAction.</code>.
 */
public class CompareSummaryAction extends ResourceAction implements IUpdate {

	private final DeltaView view;

	/**
	 * @param view the view whose comparison is summed up
	 */
	public CompareSummaryAction(DeltaView view) {
		super(GarmeDorPlugin.getPluginId(), Msg.constructedKeyBundle(), "CompareSummaryAction.", //$NON-NLS-1$
				IAction.AS_PUSH_BUTTON);
		this.view = view;
		// the id the folder comparison's context menu asks for
		setId("compareSummary"); //$NON-NLS-1$
	}

	/**
	 * @return the summary of the view's comparison, <code>null</code> while it is empty or runs
	 */
	private IDeltaSummary summary() {
		IDeltaModel dModel = view.deltaModel();
		IDeltaDoc doc = view.getInput();
		if (!(dModel instanceof DeltaModel) || dModel.isEmpty() || doc == null || doc.isWorking()) {
			return null;
		}
		return ((DeltaModel) dModel).summary();
	}

	@Override
	public void run() {
		IDeltaSummary summary = summary();
		if (summary != null) {
			new SummaryDialog(view.getShell(), summary, DropdownMenuAction.stripMnemonic(getText())).open();
		}
	}

	@Override
	public void update() {
		setEnabled(summary() != null);
	}

	/**
	 * The summary and those chained after it, each as a table; closed by its one button.
	 */
	private static class SummaryDialog extends Dialog {

		private final IDeltaSummary summary;
		private final String defaultTitle;

		SummaryDialog(Shell parent, IDeltaSummary summary, String defaultTitle) {
			super(parent);
			this.summary = summary;
			this.defaultTitle = defaultTitle;
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText(summary.getTitle() != null ? summary.getTitle() : defaultTitle);
		}

		@Override
		protected boolean isResizable() {
			return true;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
		}

		@Override
		protected void buttonPressed(int buttonId) {
			close();
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			// the first summary spans the width, those chained after it go two by two
			((GridLayout) area.getLayout()).numColumns = 2;
			for (IDeltaSummary sum = summary; sum != null; sum = sum.getNextSummary()) {
				Composite cell = new Composite(area, SWT.NONE);
				GridLayout layout = new GridLayout();
				layout.marginWidth = 0;
				layout.marginHeight = 0;
				cell.setLayout(layout);
				GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
				data.horizontalSpan = sum == summary ? 2 : 1;
				cell.setLayoutData(data);
				// the first summary's title is the dialog's
				if (sum != summary && sum.getTitle() != null) {
					new Label(cell, SWT.NONE).setText(sum.getTitle());
				}
				if (sum.getDescription() != null) {
					new Label(cell, SWT.WRAP).setText(sum.getDescription());
				}
				createTable(cell, sum);
			}
			return area;
		}

		private static void createTable(Composite parent, IDeltaSummary sum) {
			Table table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			String[] columns = sum.getColumns();
			new TableColumn(table, SWT.LEFT);
			for (String column : columns) {
				new TableColumn(table, SWT.RIGHT).setText(column);
			}
			for (IDeltaSummaryItem item : sum.getItems()) {
				createRows(table, item, columns, ""); //$NON-NLS-1$
			}
			for (TableColumn column : table.getColumns()) {
				column.pack();
			}
		}

		/**
		 * Adds the row of the item, then those of its children, indented, under it.
		 */
		private static void createRows(Table table, IDeltaSummaryItem item, String[] columns, String indent) {
			TableItem row = new TableItem(table, SWT.NONE);
			row.setText(0, indent + (item.getName() != null ? item.getName() : "")); //$NON-NLS-1$
			for (int colIx = 0; colIx < columns.length; colIx++) {
				Object value = item.getValue(columns[colIx]);
				row.setText(colIx + 1, value != null ? value.toString() : ""); //$NON-NLS-1$
			}
			for (IDeltaSummaryItem child : item.getChildren()) {
				createRows(table, child, columns, indent + "    "); //$NON-NLS-1$
			}
		}
	}
}
