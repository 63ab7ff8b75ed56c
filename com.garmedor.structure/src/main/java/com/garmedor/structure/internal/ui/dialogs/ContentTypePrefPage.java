package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.App;
import com.garmedor.ContentType;
import com.garmedor.ContentTypeEntry;
import com.garmedor.PrefHelper;
import com.garmedor.interfaces.IContentTypeBoss;
import com.garmedor.interfaces.IContentTypeBoss.IChangeListener;
import com.garmedor.structure.StructureMessages;
import com.garmedor.ui.GarmeDorUI;
import com.garmedor.ui.dialogs.SessionPrefPage;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * GUI component for the preference panel containing registered file
 * types.
 */
public class ContentTypePrefPage
	extends SessionPrefPage implements IWorkbenchPreferencePage
{
	/*-------------------------------------------------------------------------
	 * Fields
	 */
	/** listener for changes in the list of content types */
	private IChangeListener changeListener = new h(this);
	/** viewer for the list of content types */
	TableViewer viewer;

	/*-------------------------------------------------------------------------
	 * Constructor
	 */
	/**
	 * Creates a new 'ContentTypePrefPage' instance.
	 */
	public ContentTypePrefPage()
	{
		super(PrefHelper.getPrefStore());
	}

	/*-------------------------------------------------------------------------
	 * Helper Methods
	 */
	/**
	 * Creates the panel with buttons for managing the content types. This panel
	 * is to be added to the right hand side of the dialog.
	 */
	private Control createButtons(Composite parent)
	{
		final GridLayout group = new GridLayout();
		// Zero margins keep the buttons flush with the table beside them.
		group.marginHeight = 0;
		group.marginWidth = 0;

		final Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(group);

		final Button add = new Button(panel, SWT.PUSH);
		add.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
		add.setText(StructureMessages.ContentTypePrefPage_add);

		final Button edit = new Button(panel, SWT.PUSH);
		edit.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
		edit.setText(StructureMessages.ContentTypePrefPage_edit);

		final Button delete = new Button(panel, SWT.PUSH);
		delete.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
		delete.setText(StructureMessages.ContentTypePrefPage_delete);

		// One listener instance serves all three buttons and is given all three.
		final Listener listener = new g(this, add, edit, delete);
		add.addListener(SWT.Selection, listener);
		edit.addListener(SWT.Selection, listener);
		delete.addListener(SWT.Selection, listener);

		final ISelectionChangedListener l = new f(this, edit, delete);

		// viewer must already exist here, so createTable has to run before this method.
		viewer.addSelectionChangedListener(l);
		// Called once with a null event so edit and delete get their state before any selection is
		// made.
		l.selectionChanged(null);

		viewer.addDoubleClickListener(new e(this));

		return panel;
	}

	/**
	 * Creates the panel containing the registered file types.
	 */
	private Control createTable(Composite parent)
	{
		// SWT.SINGLE allows at most one selected row, which getSelectedEntry relies on because it
		// reads only the first element.
		final Table table = new d(this, parent, SWT.SINGLE | SWT.FULL_SELECTION
			| SWT.BORDER);
		table.setHeaderVisible(true);

		TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setText(StructureMessages.ContentTypePrefPage_contentColumn);
		column.setWidth(100);

		column = new TableColumn(table, SWT.LEFT, 1);
		column.setText(StructureMessages.ContentTypePrefPage_typeColumn);
		// Sized from the content type names instead of a fixed width.
		sizeColumn(column);

		column = new TableColumn(table, SWT.LEFT, 2);
		column
			.setText(StructureMessages.ContentTypePrefPage_descriptionColumn);
		column.setWidth(200);

		viewer = new TableViewer(table);

		viewer.setContentProvider(new i(this));
		viewer.setLabelProvider(new a());

		return table;
	}

	/**
	 * Displays the dialog for editing an existing file type.
	 * 
	 * @param entry the file type to edit
	 */
	private void editEntry(ContentTypeEntry entry)
	{
		final b dialog = new b(getShell(), entry);
		if (dialog.open() == Window.OK)
		{
			final ContentTypeEntry edited = dialog.a();
			// Only OK replaces the entry; Cancel leaves it untouched. The change goes to the
			// content type boss straight away, not when the page is confirmed.
			App.instance().contentTypeBoss().replaceEntry(entry, edited);
		}
	}

	/*-------------------------------------------------------------------------
	 * SessionPrefPage Methods
	 */
	/*
	 * @see PreferencePage#createContents(Composite)
	 */
	@Override
	protected Control createContents(Composite parent)
	{
		// Links this page to its help context.
		GarmeDorUI.setHelpContextId(parent,
			com.garmedor.structure.internal.j.b);
		final GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 2;

		final Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(layout);

		final GridData grid = new GridData(SWT.FILL, SWT.LEFT, true, false);
		// The label spans both columns; the table and the buttons share the row below it.
		grid.horizontalSpan = layout.numColumns;

		final Label label = new Label(panel, SWT.NONE);
		label.setLayoutData(grid);
		label.setText(StructureMessages.ContentTypePrefPage_label);

		final Control table = createTable(panel);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final Control buttons = createButtons(panel);
		buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true));

		final IContentTypeBoss boss = App.instance().contentTypeBoss();
		viewer.setInput(boss);
		// The listener is added after the input is set and removed again in dispose.
		boss.addListener(changeListener);

		applyDialogFont(panel);

		return panel;
	}

	/**
	 * Called when the preference page is about to be removed. Cleans up the
	 * listener.
	 */
	@Override
	public void dispose()
	{
		try
		{
			// finally makes sure super.dispose runs even if removing the listener throws.
			App.instance().contentTypeBoss().removeListener(changeListener);
		}
		finally
		{
			super.dispose();
		}
	}

	/**
	 * Returns the currently selected file type. If the selection is not
	 * available (ie. no item is selected), <code>null</code> is returned.
	 * 
	 * @return the selected file type; or <code>null</code>
	 */
	final ContentTypeEntry getSelectedEntry()
	{
		final ISelection selection = viewer.getSelection();
		if (selection instanceof IStructuredSelection)
		{
			final Object first =
				((IStructuredSelection) selection).getFirstElement();
			if (first != null)
			{
				// The cast assumes the content provider supplies only ContentTypeEntry elements.
				return (ContentTypeEntry) first;
			}
		}
		return null;
	}

	/*
	 * @see IWorkbenchPreferencePage#init(IWorkbench)
	 */
	public void init(IWorkbench workbench)
	{
	}

	/*
	 * @see IPreferencePage#performCancel()
	 */
	@Override
	public boolean performCancel()
	{
		// Edits reach the boss immediately, so Cancel reloads the saved state to throw away
		// everything changed since the last save.
		App.instance().stateBoss().loadState();
		return true;
	}

	/*
	 * @see PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults()
	{
		try
		{
			App.instance().contentTypeBoss().restoreDefaults();
			// Defaults are saved at once, so a later Cancel keeps them instead of reloading the
			// old entries.
			App.instance().stateBoss().saveState();
			viewer.refresh();
		}
		finally
		{
			super.performDefaults();
		}
	}

	/*
	 * @see IPreferencePage#performOk()
	 */
	@Override
	public boolean performOk()
	{
		// Persists the changes already applied to the boss.
		App.instance().stateBoss().saveState();
		return true;
	}

	/**
	 * Resizes the given column to one and a half times the widest content
	 * type display name.
	 * 
	 * @param column the column to resize
	 */
	private void sizeColumn(TableColumn column)
	{
		final GC gc = new GC(column.getParent());
		int width = 0;

		try
		{
			for (ContentType t : ContentType.values())
			{
				final Point p = gc.textExtent(t.displayName());
				if (width < p.x)
				{
					width = p.x;
				}
			}
		}
		finally
		{
			// The GC holds a native resource, so it is disposed even if measuring fails.
			gc.dispose();
		}

		// Rounded up after scaling; for example, a widest name of 75 px gives ceil(112.5) = 113
		// px.
		column.setWidth((int) Math.ceil(width * 1.5));
	}
}
