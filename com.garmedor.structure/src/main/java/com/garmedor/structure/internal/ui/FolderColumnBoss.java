/*
 * Manages the tree columns of a folder comparison view: default widths measured from sample text,
 * fitting those widths into a role's area, and sorting. initializeColumnWidths sets per-column
 * default widths, and resizeColumns later applies them, with the first column taking whatever
 * space is left. A sort installs a new ResourceComparator on the delta model, built from the
 * column's role and type, the direction and the folders-first flag read from preferences. The
 * chosen direction is then copied to same-type columns of other roles.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.App;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.resources.AbstractResource;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.ResourceComparator;
import com.garmedor.structure.ui.ColumnBoss;
import com.garmedor.structure.ui.ColumnType;
import com.garmedor.structure.ui.StructDeltaView;

import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.TreeColumn;

public class FolderColumnBoss extends ColumnBoss
{
	private static final double FUDGE_WIDTH_FACTOR = 1.1; // extra room on top of the measured text width

	private boolean foldersFirst = true;

	public FolderColumnBoss(StructDeltaView sdView)
	{
		super(sdView, AbstractResource.umPROPS);
		IPreferenceStore prefs = sdView.preferences();
		foldersFirst = prefs.getBoolean(PrefKey.D_LIST_FOLDERS_FIRST.toString());
	}

	/**
	 * A 200-pixel measurement becomes 220; the cast truncates, so 101 becomes 111.
	 */
	private int adjustWidth(int width)
	{
		return (int) (width * FUDGE_WIDTH_FACTOR);
	}


	@Override
	public String getExpandColumnTitle(int colIx)
	{
		// The role's display name depends on whether the view is three-way, so one column index
		// can get different titles in two-way and three-way views.
		return NLS.bind(StructMsg.FolderView_expandColumnTitle, getColumnRole(colIx).getDisplayName(structView().isThreeWay()));
	}
	
	@Override
	protected void initializeColumnWidths(Role role)
	{
		// Measures with the bold dialog font; the GC is disposed in finally even if a lookup
		// throws.
		GC gc = new GC(treeView);
		try
		{
			gc.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));

			ColumnType colType = ColumnType.DATE_MODIFIED;
			TreeColumnEx column = getColumn(role, colType);
			// One measurement serves all three date columns; the created and opened columns may be
			// absent, but the modified column is used without a null check.
			int wDateCol = gc.stringExtent(colType.textForExtent()).x;
			column.setDefaultWidth(adjustWidth(wDateCol));

			column = getColumn(role, ColumnType.DATE_CREATED);
			if (column != null)
				column.setDefaultWidth(adjustWidth(wDateCol));
			column = getColumn(role, ColumnType.DATE_OPENED);
			if (column != null)
				column.setDefaultWidth(adjustWidth(wDateCol));

			colType = ColumnType.SIZE;
			column = getColumn(role, colType);
			// Size keeps the raw measured width, without the 1.1 factor.
			column.setDefaultWidth(gc.stringExtent(colType.textForExtent()).x);

			colType = ColumnType.ATTRIBUTES;
			column = getColumn(role, colType);
			column.setDefaultWidth(adjustWidth(gc.stringExtent(colType.textForExtent()).x));

			colType = ColumnType.OWNER;
			column = getColumn(role, colType);
			column.setDefaultWidth(adjustWidth(gc.stringExtent(colType.textForExtent()).x));
			colType = ColumnType.GROUP;
			column = getColumn(role, colType);
			column.setDefaultWidth(adjustWidth(gc.stringExtent(colType.textForExtent()).x));
			
			// for the Diffs column the width is the sash width
			Role lastRole = Relation.lastRole(structView().isThreeWay());
			// The last role's Diffs column gets no width here; for every other role it is set to
			// the view's sash width.
			if (role != lastRole)
			{
				column = getColumn(role, ColumnType.DIFFS);
				column.setDefaultWidth(structView().getSashWidth());
			}
		}
		finally
		{
			gc.dispose();
		}
	}

	@Override
	public void resizeColumns(List<TreeColumnEx> columns, int wRoleArea)
	{
		// Walks from the last column back to the first, so every visible column after index 0 is
		// set to its default width and added to the total before column 0 is sized. Column 0 then
		// takes the rest: an 800-pixel area with visible defaults of 150 and 100 gives it 550.
		// Hidden columns are neither resized nor counted, and a negative remainder is passed on as
		// is.
		int totalWidth = 0;
		int lastIx = columns.size() - 1;
		for (int colIx = lastIx; colIx >= 0 ; colIx--)
		{
			TreeColumnEx column = columns.get(colIx);
			if (colIx > 0 && column.isVisible())
			{
				int widthHint = column.getDefaultWidth();
				column.setWidth(widthHint);
				totalWidth += widthHint;
			}
				
			if (colIx == 0)
			{
				int newWidth = wRoleArea - totalWidth;
				if (column.getWidth() != newWidth)
					column.setWidth(newWidth);
			}
		}
	}

	public void setFoldersFirst(boolean foldersFirst)
	{
		// Re-sorts with the tree's current sort column and direction only when the flag actually
		// changes.
		if (this.foldersFirst != foldersFirst)
		{
			this.foldersFirst = foldersFirst;
			sortDiffModel((TreeColumnEx) treeView.getSortColumn(), treeView.getSortDirection());
		}
	}

	@Override
	protected void sortByColumn(TreeColumnEx column)
	{
		// Clicking the Diffs header changes nothing, not even the sort indicator.
		if (column.type == ColumnType.DIFFS)
		{
			// the diffs column is not sortable
			return;
		}

		final int sortInit = treeView.getSortDirection();
		int sortDir = sortInit;
		// Clicking the active column flips the tree's direction. Clicking another column uses that
		// column's stored direction: DOWN if it was UP, and UP for any other value.
		if (treeView.getSortColumn() == column)
			sortDir = (sortDir == SWT.UP) ? SWT.DOWN : SWT.UP;
		else
			sortDir = column.getSortDirection() == SWT.UP ? SWT.DOWN : SWT.UP;
		sortDiffModel(column, sortDir);

		treeView.setSortColumn(column);
		treeView.setSortDirection(sortDir);

		// Copies the direction to same-type columns of other roles; the clicked column and columns
		// of other types keep their own stored direction.
		for (TreeColumn col : treeView.getColumns())
		{
			TreeColumnEx colEx = (TreeColumnEx) col;
			if (colEx != column && colEx.type == column.type)
				colEx.setSortDirection(sortDir);
		}

		// Saves the application state after every sort that changes the sort.
		App.instance().stateBoss().saveState();
	}

	@Override
	protected void sortDiffModel(TreeColumnEx column, int sort)
	{
		// With no model nothing is sorted; otherwise a fresh comparator is built each time from
		// the column's role and type, foldersFirst and the direction.
		IStructDeltaModel sdModel = structView().deltaModel();
		if (sdModel != null)
			sdModel.setSorter(new ResourceComparator(column.role, column.type(), foldersFirst, sort));
	}

}
