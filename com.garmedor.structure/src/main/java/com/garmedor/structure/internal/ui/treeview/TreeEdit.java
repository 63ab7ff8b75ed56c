/*
 * Positions an editor control over one cell of a Canvas-drawn tree, taking column widths and row
 * height from a separate Tree that serves as the header. `cell` holds the column (x) and row (y),
 * with -1 meaning the editor has no cell. Listeners on the current header column re-run layout
 * when it moves or resizes. Expand and collapse events hide the editor and restore it after a
 * deferred layout. `resize()` lays out immediately and again after `TIMEOUT` ms.
 */
package com.garmedor.structure.internal.ui.treeview;

import com.garmedor.structure.internal.ui.ControlEdit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

//TreeEdit is a tree aware Edit decorator

public class TreeEdit extends ControlEdit {
	private static final int IMAGE_WIDTH = 16;
	static final int TIMEOUT = 1500;
	/**
	 * Column and row of the edited cell. `setCell` replaces this with the caller's own Point, and
	 * `getCell` returns that same object.
	 */
	Point cell = new Point(0, 0);
	Tree header;
	Runnable layoutRunnable;
	ControlListener onColumn;
	Listener onExpand;
	Canvas tree;

	public TreeEdit(final Tree column, final Canvas parent) {
		super(parent);
		tree = parent;
		this.header = column;

		onColumn = new ControlListener() {
			@Override
			public void controlMoved(final ControlEvent e) {
				layout();

			}

			@Override
			public void controlResized(final ControlEvent e) {
				layout();
			}
		};
		layoutRunnable = new Runnable() {
			@Override
			public void run() {
				layout();
			}
		};
		// `edit` is read when the listener is built and refreshed on each event, so the deferred
		// runnable acts on the editor seen at the latest expand or collapse.
		onExpand = new Listener() {
			Control edit = getEditor();

			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// The runnable runs later on the UI thread, so the editor or canvas may
					// already be disposed by then.
					if (edit == null || edit.isDisposed())
						return;
					if (tree.isDisposed())
						return;
					layout();
					edit.setVisible(true);
				}
			};

			@Override
			public void handleEvent(final Event event) {
				edit = getEditor();

				if (event.type == SWT.Expand) {
					if (edit == null || edit.isDisposed())
						return;
					// The editor is hidden until the rows shift, so it does not sit over the wrong
					// row in the meantime.
					edit.setVisible(false);
					event.display.asyncExec(runnable);
				} else if (event.type == SWT.Collapse) {
					if (edit == null || edit.isDisposed())
						return;
					edit.setVisible(false);
					event.display.asyncExec(runnable);
				}
			}
		};
		tree.addListener(SWT.Expand, onExpand);
		tree.addListener(SWT.Collapse, onExpand);
		// Makes the editor at least as tall as the row in `computeBounds`.
		grabVertical = true;
	}

	@Override
	public Rectangle computeBounds() {
		// An unassigned column or row yields an empty rectangle at the origin.
		if (cell.x == -1 || cell.y == -1)
			return new Rectangle(0, 0, 0, 0); // Offscreen
		final Rectangle rcCell = getCellBounds();

		// Skips a 16-pixel image slot. For column widths 100 and 80, cell (1,3) and item height
		// 20, the cell is (100,60,80,20) and becomes (116,60,64,20).
		rcCell.x += IMAGE_WIDTH;
		rcCell.width -= IMAGE_WIDTH;

		final Rectangle area = tree.getClientArea();
		// Restrict the edit window's width to the bounds of the Tree
		if ((rcCell.x < area.x + area.width)
				&& (rcCell.x + rcCell.width > area.x + area.width))
			rcCell.width = (area.x + area.width) - rcCell.x;

		final Rectangle rcEdit = new Rectangle(rcCell.x, rcCell.y,
				minimumWidth, minimumHeight);
		if (grabHorizontal) {
			// There is no cell to the right, so use space to the right of the
			// tree.
			if (header.getColumnCount() == 0)
				rcCell.width = (area.x + area.width) - rcCell.x;
			rcEdit.width = Math.max(rcCell.width, minimumWidth);
		}
		if (grabVertical)
			rcEdit.height = Math.max(rcCell.height, minimumHeight);
		if (horizontalAlignment == SWT.RIGHT)
			rcEdit.x += (rcCell.width - rcEdit.width);
		else if (horizontalAlignment != SWT.LEFT)
			rcEdit.x += (rcCell.width - rcEdit.width) / 2;
		// Stops a right or centred alignment from moving the editor left of the cell when the
		// editor is wider than the cell.
		rcEdit.x = Math.max(rcCell.x, rcEdit.x);

		if (verticalAlignment == SWT.BOTTOM)
			rcEdit.y += rcCell.height - rcEdit.height;
		else if (verticalAlignment != SWT.TOP)
			rcEdit.y += (rcCell.height - rcEdit.height) / 2;

		return rcEdit;
	}

	@Override
	public void dispose() {
		if (tree != null && !tree.isDisposed()) {
			// The column listener is detached only while `cell.x` indexes an existing header
			// column, matching where `setColumn` attached it.
			if (cell.x > -1 && cell.x < header.getColumnCount()) {
				final TreeColumn treeColumn = header.getColumn(cell.x);
				treeColumn.removeControlListener(onColumn);
			}
			if (onExpand != null) {
				tree.removeListener(SWT.Expand, onExpand);
				tree.removeListener(SWT.Collapse, onExpand);
			}
		}
		onColumn = null;
		onExpand = null;
		tree = null;
		// The cell is reset to 0,0, not -1.
		cell.x = 0;
		cell.y = 0;
		layoutRunnable = null;

		super.dispose();
	}

	public Point getCell() {
		return cell;
	}

	protected Rectangle getCellBounds() {
		final TreeColumn[] columns = header.getColumns();
		// cell.x must index an existing column when the tree has columns.
		final int colWidth = columns.length == 0 ? 0 : columns[cell.x].getWidth();
		int colX = 0;
		for (int colIx = 0; colIx < cell.x; colIx++)
			colX += columns[colIx].getWidth();
		final int rowHeight = header.getItemHeight();
		return new Rectangle(colX, cell.y * rowHeight, colWidth, rowHeight);
	}

	@Override
	public void layout() {
		if (tree == null || tree.isDisposed())
			return;
		if (cell.x == -1 || cell.y == -1)
			return;
		final int colCount = header.getColumnCount();

		// Without columns, only column 0 is valid, as `setColumn` enforces.
		if (colCount == 0 && cell.x != 0)
			return;
		if (colCount > 0 && (cell.x < 0 || cell.x >= colCount))
			return;
		super.layout();
	}

	void resize() {
		layout();
		if (tree == null || tree.isDisposed())
			return;
		final Display display = tree.getDisplay();
		// Cancels any pending deferred layout before scheduling a new one, so repeated calls leave
		// only one timer pending.
		display.timerExec(-1, layoutRunnable);
		if (TIMEOUT > 0)
			display.timerExec(TIMEOUT, layoutRunnable);
	}

	public void setCell(final Point cell) {
		setColumn(cell.x);
		// Writes the column `setColumn` accepted (possibly -1) back into the caller's Point before
		// adopting it.
		cell.x = this.cell.x;
		this.cell = cell;
		resize();
	}

	public void setColumn(final int colIx) {
		final int colCount = header.getColumnCount();
		// Empty Column Feature: If the tree has no columns then treat the
		// first column as a column that will take all of the space to the
		// right of the tree.
		if (colCount == 0) {
			cell.x = colIx == 0 ? 0 : -1;
			resize();
			return;
		}

		// Detaches the listener from the old column first, so only one column ever drives layout.
		if (cell.x > -1 && cell.x < colCount) {
			final TreeColumn column = header.getColumn(cell.x);
			column.removeControlListener(onColumn);
			cell.x = -1;
		}
		// An index outside the header leaves `cell.x` at -1 and skips `resize`.
		if (colIx >= 0 && colIx < header.getColumnCount()) {
			cell.x = colIx;
			final TreeColumn column = header.getColumn(cell.x);
			column.addControlListener(onColumn);
			resize();
		}
	}

	@Override
	public void setEditor(final Control w) {
		super.setEditor(w);
		resize();
	}

	public void setEditor(final Control w, final Point cell) {
		// The cell is set before the editor, so the editor's first layout already uses the new
		// cell.
		setCell(cell);
		setEditor(w);
	}
}
