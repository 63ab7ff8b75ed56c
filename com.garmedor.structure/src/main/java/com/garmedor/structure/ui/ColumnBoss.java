/*
 * Builds and manages the header columns of a TreeView, one contiguous block of columns per Role,
 * and keeps the view's focus role in step with mouse clicks. configure first chooses the roles
 * from the role and orientation and fixes the focus role, then attaches the view: setTreeView
 * stores this object on the control under a data key, hooks the mouse listeners and builds the
 * blocks. Each block is an EXPAND column, one column per client property and, for every role
 * except the last, a DIFFS column. Columns are found by the role and ColumnType that each
 * TreeColumnEx carries. Subclasses supply the column widths and the sorting through abstract and
 * empty hook methods.
 */
package com.garmedor.structure.ui;

import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.StructProperty;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public abstract class ColumnBoss {

	private static final Logger LOG = LoggerFactory.getLogger(ColumnBoss.class);

	private static final String COLUMN_BOSS = "columnBoss"; // control data for
															// treeView

	public static ColumnBoss get(Control treeView) {
		// Returns the boss that setTreeView stored on the control, or null if none has been
		// stored.
		return (ColumnBoss) treeView.getData(COLUMN_BOSS);
	}

	private List<StructProperty> colProps;
	private String expandTitle;
	private Role focusRole;
	/**
	 * Mouse down or up in the tree body makes the role of the column under the pointer the focus
	 * role and gives the tree view keyboard focus; a click outside every column sets the focus
	 * role to null.
	 */
	private final Listener onMouse = new Listener() {
		@Override
		public void handleEvent(Event event) {
			assert event.type == SWT.MouseDown || event.type == SWT.MouseUp;
			TreeColumnEx hitColumn = (TreeColumnEx) treeView.hitTestColumn(event.x);
			setFocusRole(hitColumn != null ? hitColumn.role : null, true);
		}
	};
	/**
	 * These two fields let sortFromHeaderClick drop a second sort request for the same column that
	 * arrives within 300 ms of the first.
	 */
	private long lastHeaderSortAt;
	private TreeColumnEx lastHeaderSortColumn;
	/**
	 * Registered on macOS only, for mouse down on the header tree; it reacts to the left button
	 * alone and ignores events from any other widget.
	 */
	private final Listener onHeaderMouse = new Listener() {
		@Override
		public void handleEvent(Event event) {
			if (event.type != SWT.MouseDown || event.button != 1) {
				return;
			}
			Tree headerTree = treeView.header();
			if (headerTree == null || headerTree.isDisposed()) {
				return;
			}
			if (event.widget != headerTree) {
				return;
			}

			// A click on the header can also fire the column's selection listener, so both paths
			// go through sortFromHeaderClick, which drops the duplicate.
			headerTree.setFocus();
			sortFromHeaderClick(headerColumnAt(event.x));
		}
	};
	/**
	 * EnumSet iterates in Role declaration order, which sets the left-to-right order of the role
	 * blocks; an empty set makes isInitialized false, so no columns are built.
	 */
	private Set<Role> roles = EnumSet.noneOf(Role.class);
	private StructDeltaView sdView;
	private boolean showDiffsCol = true;
	protected TreeView treeView;

	public ColumnBoss(StructDeltaView sdView, List<StructProperty> colProps) {
		this.sdView = sdView;
		this.colProps = colProps;
	}

	/**
	 * setTreeView builds columns only when the view changes, so the later createColumns call
	 * handles reconfiguring a view that is already attached; it disposes blocks for roles that are
	 * gone and adds blocks only for roles that have none.
	 */
	public boolean configure(TreeView treeView, Role role, boolean threeWay, int orientation) {
		boolean changed = false;

		configureRoles(role, orientation);
		updateFocusRole();

		setTreeView(treeView);

		if (this.treeView != null && !this.treeView.isDisposed()) {
			this.treeView.setData(COLUMN_BOSS, this);

			createColumns();

			treeView.refreshHeaderLayout();
		}

		return changed;
	}

	/**
	 * Example: role REF with VERTICAL gives Relation.roles(true) in a three-way view and
	 * Relation.roles(false) otherwise; for TWO and ONE, any orientation that fails the test leaves
	 * roles unchanged.
	 */
	private void configureRoles(Role role, int orientation) {
		boolean threeWay = sdView.isThreeWay();
		if (role == Role.TWO) {
			if (threeWay && (orientation & SWT.HORIZONTAL) == SWT.HORIZONTAL) {
				roles = EnumSet.of(Role.TWO);
			}
		} else if (role == Role.REF) {
			switch (orientation) {
			case SWT.HORIZONTAL:
				roles = EnumSet.of(Role.REF);
				break;
			case SWT.VERTICAL:
				// In a two-way view there is no break here, so control falls into the next case
				// and uses the two-way role set.
				if (threeWay) {
					roles = Relation.roles(true);
					break;
				} // fall through
			case SWT.VERTICAL | SWT.HORIZONTAL:
				roles = Relation.roles(false);
				break;
			default:
				assert false;
			}
		} else if (role == Role.ONE) {
			if ((orientation & SWT.VERTICAL) != SWT.VERTICAL) {
				roles = EnumSet.of(Role.ONE);
			}
		}
	}

	/**
	 * The column is inserted at index in the header tree, is resizable, and sorts the view when
	 * selected.
	 */
	private TreeColumnEx createColumn(int style, int index, Role role, ColumnType colType) {
		TreeColumnEx column = new TreeColumnEx(treeView.header(), style, index, role, colType);
		column.setResizable(true);
		String title = colType.title();
		// The text and visibility are set only when the type has a non-empty title.
		if (!title.isEmpty()) {
			column.setText(title);
			column.setVisible(colType.isVisible());
		}
		column.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				sortFromHeaderClick(column);
			}
		});
		// Any change of column width repaints the whole tree view.
		column.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				treeView.redraw();
			}
		});
		return column;
	}

	/**
	 * Makes the columns match the current roles: it disposes columns whose role is no longer
	 * wanted, then builds a full block for each wanted role that has none.
	 */
	private void createColumns() {
		if (!isInitialized()) {
			return;
		}

		TreeColumn[] columns = treeView.getColumns();
		int roleCount = roles.size();

		// Dispose unwanted columns
		boolean[] existingCols = new boolean[roleCount];
		Role[] roles = this.roles.toArray(new Role[roleCount]);
		// Marks which wanted roles already own at least one column; a column that matches no
		// wanted role is disposed.
		for (int colIx = columns.length - 1; colIx >= 0; colIx--) {
			TreeColumnEx column = (TreeColumnEx) columns[colIx];
			boolean dispose = true;
			for (int roleIx = 0; roleIx < roleCount; roleIx++) {
				if (column.role == roles[roleIx]) {
					dispose = false;
					existingCols[roleIx] = true;
					break;
				}
			}
			if (dispose) {
				column.dispose();
			}
		}

		// Setup new columns, using default widths
		for (int roleIx = 0; roleIx < roleCount; roleIx++) {
			if (!existingCols[roleIx]) {
				int colIx;
				// The first role's block is appended after every existing column, and each later
				// role's block starts right after the previous role's block; for example, a
				// previous block at start 0 with 4 columns puts the new block at index 4.
				if (roleIx == 0) {
					colIx = treeView.getColumnCount();
				} else {
					Point oldColRange = getColumnIndexRange(roles[roleIx - 1]);
					colIx = oldColRange.x + oldColRange.y;
				}
				createInitialColumns(roles[roleIx], colIx);
			}
		}
	}

	/**
	 * Only adds columns, never removes them: properties at positions the role already fills are
	 * skipped, and the return value is the number of columns created.
	 */
	public int createColumns(Role role, List<StructProperty> props, boolean allowResize) {
		Point colRange = getColumnIndexRange(role);
		int colCount = colRange.y;
		// A trailing DIFFS column is not counted as a property column; the ONE role and a block
		// with only one column are not checked.
		if (role != Role.ONE && colCount > 1) {
			// Exclude DIFFS column from the count
			ColumnType colType = getColumnType(colRange.x + colCount - 1);
			if (colType == ColumnType.DIFFS) {
				colCount--;
			}
		}
		int newColCount = 0;
		int propCount = props.size();
		// The EXPAND column fills slot 0, so props[i] lands at offset i in the block; for example,
		// a block at 4 holding only EXPAND gets props[1] at 5 and props[2] at 6, and 2 is
		// returned.
		if (propCount > colCount) {
			// Add missing columns
			for (int colIx = colCount; colIx < propCount; colIx++) {
				StructProperty prop = props.get(colIx);
				ColumnType colType = ColumnType.fromTitle(prop);
				TreeColumn col = createColumn(SWT.LEFT, colRange.x + colIx, role, colType);
				col.setData(prop);
				col.setText(colType.title());
				newColCount++;
			}
		}
		if (allowResize && newColCount > 0) {
			resizeColumns();
		}
		return newColCount;
	}

	/**
	 * Create columns from scratch - call dispose to reset
	 */
	private void createInitialColumns(Role role, int colIx) {
		// The post-increment leaves colIx at the slot after EXPAND; for example, a start of 0 with
		// two properties puts them at 1 and 2 and the DIFFS column at 3.
		TreeColumnEx colExpand = createColumn(SWT.LEFT, colIx++, role, ColumnType.EXPAND);

		// Add column for each property set by client
		int newColCount = 0;
		if (!colProps.isEmpty()) {
			newColCount = createColumns(role, colProps, false);
		}

		// Add ref diffs column if not last role
		Role _role = Relation.lastRole(sdView.isThreeWay());
		// The last role in the relation never gets a DIFFS column, and the others get one only
		// while showDiffsCol is true.
		if (role != _role && getShowDiffsColumn()) {
			createColumn(SWT.CENTER, colIx + newColCount, role, ColumnType.DIFFS);
		}

		// Initialize expand title
		colExpand.setText(getExpandColumnTitle(colIx));

		// Initialize column widths
		initializeColumnWidths(role);
	}

	/**
	 * After the columns are disposed, detaching calls createColumns, which returns early because
	 * the view is null.
	 */
	public void dispose() {
		disposeColumns();
		setTreeView(null);
	}

	/**
	 * Disposes every column in the view, whatever its role, and leaves the role set as it is.
	 */
	public void disposeColumns() {
		if (treeView == null) {
			return;
		}
		TreeColumn[] columns = treeView.getColumns();
		for (int colIx = columns.length - 1; colIx >= 0; colIx--) {
			TreeColumn column = columns[colIx];
			column.dispose();
		}
	}

	/**
	 * Returns the lowest Role in declaration order, or null when the set is empty.
	 */
	private Role firstRole() {
		Iterator<Role> roleIt = roles.iterator();
		return roleIt.hasNext() ? roles.iterator().next() : null;
	}

	/**
	 * @param role
	 * @param type
	 * @return column if found or <code>null</code>
	 */
	public TreeColumnEx getColumn(Role role, ColumnType type) {
		List<TreeColumnEx> columns = getColumns(role);
		for (TreeColumn column : columns) {
			if (((TreeColumnEx) column).type() == type) {
				return (TreeColumnEx) column;
			}
		}
		return null;
	}

	/**
	 * Returns (start index, column count) for the role; this is correct only while the role's
	 * columns are contiguous, which the way the blocks are built keeps true.
	 */
	public Point getColumnIndexRange(Role role) {
		TreeColumn[] columns = treeView.getColumns();
		Point range = new Point(-1, 0); // (xStart, length)
		for (int colIx = 0; colIx < columns.length; colIx++) {
			TreeColumnEx column = (TreeColumnEx) columns[colIx];
			if (column.role == role) {
				if (range.x == -1) {
					range.x = colIx;
				}
				range.y++;
			}
		}
		// A role with no columns gives (0, 0), so callers can still compute start plus length as
		// an insertion index.
		if (range.x == -1) {
			range.x = 0;
		}
		return range;
	}

	public Role getColumnRole(int colIx) {
		return ((TreeColumnEx) treeView.getColumn(colIx)).role;
	}

	private List<TreeColumnEx> getColumns(Role role) {
		TreeColumn[] columns = treeView.getColumns();
		List<TreeColumnEx> exColumns = new LinkedList<TreeColumnEx>();
		for (TreeColumn column : columns) {
			TreeColumnEx exColumn = (TreeColumnEx) column;
			if (exColumn.role == role) {
				exColumns.add(exColumn);
			}
		}
		return exColumns;
	}

	public ColumnType getColumnType(int colIx) {
		assert colIx < treeView.getColumnCount();
		return ((TreeColumnEx) treeView.getColumn(colIx)).type;
	}

	public String getExpandColumnTitle(int colIx) {
		return expandTitle;
	}

	public Role getFocusRole() {
		return focusRole;
	}

	/**
	 * Counts only the first role's columns whose visible flag is false, not the columns of every
	 * role.
	 */
	private int getHiddenColumnCount() {
		List<TreeColumnEx> columns = getColumns(firstRole());
		int count = 0;
		for (TreeColumnEx column : columns) {
			if (!column.visible) {
				count++;
			}
		}
		return count;
	}

	/**
	 * @param point
	 * @return some Role or <code>null</code>
	 */
	public Role getRole(Point point) {
		// Sums column widths from x = 0; with widths 100 and 50, x = 120 falls in the second
		// column, and x = 150 or more returns null.
		TreeColumn[] columns = treeView.getColumns();
		int x = 0;
		Role role = null;
		for (TreeColumn column : columns) {
			int nextX = x + column.getWidth();
			if (x <= point.x && point.x < nextX) {
				role = ((TreeColumnEx) column).role;
				break;
			}
			x = nextX;
		}
		return role;
	}

	public boolean getShowDiffsColumn() {
		return showDiffsCol;
	}

	protected abstract void initializeColumnWidths(Role role);

	/**
	 * Restores the saved sort column and direction from the new input's preferences and hands them
	 * to sortDiffModel; it does nothing unless the input is an IDeltaDoc and a view is attached.
	 */
	public void inputChanged(Object newObject, Object oldObject) {
		if (newObject instanceof IDeltaDoc && treeView != null) {
			IDeltaDoc input = (IDeltaDoc) newObject;
			IPreferenceStore prefs = input.preferences();
			if (prefs == null) {
				LOG.warn("input.preferences() returned null");
				assert false : "input.preferences() returned null";
				return;
			}
			// Restore sorting for column, if valid
			int sortColIx = prefs.getInt(PrefKey.D_SORT_COLUMN.toString());
			// The saved index is checked against the column count only; a saved "up" flag gives
			// SWT.UP, anything else SWT.DOWN.
			if (sortColIx < treeView.getColumnCount()) {
				int sortDir = (prefs.getBoolean(PrefKey.D_SORT_UP.toString())) ? SWT.UP : SWT.DOWN;
				treeView.header().setSortColumn(treeView.getColumn(sortColIx));
				treeView.header().setSortDirection(sortDir);
				sortDiffModel(treeView.getColumn(sortColIx), sortDir);
			}
		}
	}

	/**
	 * Every method that changes columns requires a live view and at least one role.
	 */
	private boolean isInitialized() {
		if (treeView == null || treeView.isDisposed() || roles.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Scale columns to treeView.getClientArea().width
	 */
	public void resizeColumns() {
		if (!isInitialized()) {
			return;
		}

		// Example: with a client width of 1000, a DIFFS default width of 40 and three roles, (1000
		// - 80) / 3 = 306 per role; REF and ONE then get 346 and TWO gets 306.
		int roleCount = roles.size();
		boolean threeWay = (roleCount == 3);
		int factor = threeWay ? 2 : 1;

		// Split the width left after the diffs columns between the roles
		TreeColumnEx diffsCol = getColumn(Role.REF, ColumnType.DIFFS);
		final int wDiffsCol = (diffsCol != null) ? diffsCol.getDefaultWidth() : 0;
		int wRoleArea = (treeView.getClientArea().width - wDiffsCol * factor) / roleCount;

		// On Cocoa, trim one pixel per hidden column
		wRoleArea -= (OS.COCOA) ? getHiddenColumnCount() : 0;

		// Resize columns within each role
		for (Role role : roles) {
			// Roles that have no columns yet are skipped.
			List<TreeColumnEx> columns = getColumns(role);
			if (columns.isEmpty()) {
				continue;
			}
			int wAdjust = 0;
			// The DIFFS width is added back to roles whose block holds a DIFFS column, so that
			// column's space is not taken from the other roles.
			if (role == Role.REF) {
				wAdjust = wDiffsCol;
			} else if (threeWay && role == Role.ONE) {
				wAdjust = wDiffsCol;
			}
			resizeColumns(columns, wRoleArea + wAdjust);
		}

		treeView.refreshHeaderLayout(); // force SWT update
	}

	public abstract void resizeColumns(List<TreeColumnEx> columns, int wRoleArea);

	/**
	 * Maps the changed preference to a column type and applies that type's current visibility to
	 * the matching column of each role; it returns true and resizes only if at least one column
	 * was found.
	 */
	public boolean setColumnVisibility(PropertyChangeEvent event, boolean threeWay) {
		boolean consumed = false;
		if (isInitialized()) {
			String prop = event.getProperty();
			for (Role role : sdView.roles()) {
				ColumnType colType = ColumnType.fromPrefKey(PrefKey.fromString(prop));
				TreeColumnEx colEx = getColumn(role, colType);
				if (colEx != null) {
					// Showing an extended-attribute column while collecting extended info is
					// turned off shows an alert about collecting that info.
					if (colType.isVisible() && colType.isExtendedAttribute()) {
						IPreferenceStore prefs = sdView.getInput().preferences();
						boolean getInfoEx = prefs.getBoolean(PrefKey.D_COLLECT_INFO_EX.toString());
						if (!getInfoEx) {
							FolderAlerts fa = (FolderAlerts) sdView.controller().alerts();
							fa.showCollectFileInfoEx(true);
						}
					}
					// The visibility comes from the type's StructProperty, not from the event's
					// new value.
					colEx.setVisible(colType.isVisible());
					consumed = true;
				}
			}
		}
		if (consumed) {
			resizeColumns();
		}
		return consumed;
	}

	public void setExpandColumnTitle(String title) {
		expandTitle = title;
	}

	private void setFocusRole(Role focusRole) {
		setFocusRole(focusRole, false);
	}

	/**
	 * Only the two-argument form with true requests focus for the tree view; updateFocusRole uses
	 * the one-argument form and does not.
	 */
	private void setFocusRole(Role focusRole, boolean requestCanvasFocus) {
		if (this.focusRole != focusRole) {
			this.focusRole = focusRole;
		}
		if (requestCanvasFocus) {
			if (treeView != null && !treeView.isDisposed()) {
				treeView.setFocus();
			}
		}
	}

	public void setShowDiffsColumn(boolean showDiffsCol) {
		this.showDiffsCol = showDiffsCol;
	}

	/**
	 * Columns of zero width, which include hidden ones, never match; with widths 120, 0 and 80, x
	 * = 150 returns the third column.
	 */
	private TreeColumnEx headerColumnAt(int xInHeader) {
		if (treeView == null || treeView.isDisposed()) {
			return null;
		}
		Tree headerTree = treeView.header();
		if (headerTree == null || headerTree.isDisposed()) {
			return null;
		}

		int colX = 0;
		for (TreeColumn column : headerTree.getColumns()) {
			int width = column.getWidth();
			if (width <= 0) {
				continue;
			}
			if (xInHeader >= colX && xInHeader < colX + width) {
				return (TreeColumnEx) column;
			}
			colX += width;
		}
		return null;
	}

	/**
	 * This listener is installed on macOS only, matching the check in
	 * unregisterHeaderMouseListener.
	 */
	private void registerHeaderMouseListener() {
		if (!OS.OSX) {
			return;
		}
		if (treeView == null || treeView.isDisposed()) {
			return;
		}
		Tree headerTree = treeView.header();
		if (headerTree == null || headerTree.isDisposed()) {
			return;
		}
		headerTree.addListener(SWT.MouseDown, onHeaderMouse);
	}

	private void unregisterHeaderMouseListener() {
		if (!OS.OSX) {
			return;
		}
		if (treeView == null || treeView.isDisposed()) {
			return;
		}
		Tree headerTree = treeView.header();
		if (headerTree == null || headerTree.isDisposed()) {
			return;
		}
		headerTree.removeListener(SWT.MouseDown, onHeaderMouse);
	}

	/**
	 * Example: two clicks on the same column 200 ms apart sort once, but a click on a different
	 * column sorts at once.
	 */
	private void sortFromHeaderClick(TreeColumnEx column) {
		if (column == null) {
			return;
		}
		long now = System.currentTimeMillis();
		if (column == lastHeaderSortColumn && now - lastHeaderSortAt < 300) {
			return; // Filter duplicate event for the same click
		}
		lastHeaderSortAt = now;
		lastHeaderSortColumn = column;
		sortByColumn(column);
	}

	/**
	 * Does nothing if the view is the same; otherwise it detaches the old view if it is still
	 * alive, attaches the new one and rebuilds the columns.
	 */
	private void setTreeView(TreeView treeView) {
		if (this.treeView != treeView) {
			if (this.treeView != null && !this.treeView.isDisposed()) {
				assert this == this.treeView.getData(COLUMN_BOSS); // Something
																	// else
																	// set a
																	// different
																	// boss
				this.treeView.setData(COLUMN_BOSS, null);
				this.treeView.tree().removeListener(SWT.MouseDown, onMouse);
				this.treeView.tree().removeListener(SWT.MouseUp, onMouse);
				unregisterHeaderMouseListener();
			}

			this.treeView = treeView;

			if (this.treeView != null && !this.treeView.isDisposed()) {
				treeView.setData(COLUMN_BOSS, this);
				treeView.tree().addListener(SWT.MouseDown, onMouse);
				treeView.tree().addListener(SWT.MouseUp, onMouse);
				registerHeaderMouseListener();
			}
			// This call returns at once when the new view is null or no roles are set yet.
			createColumns();
		}
	}

	/**
	 * Default no-op hook; it is reached from header clicks and column selection.
	 */
	protected void sortByColumn(TreeColumnEx column) {
		// Override me
	}

	protected void sortDiffModel(TreeColumnEx column, int sort) {
		// Override me
	}

	public StructDeltaView structView() {
		return sdView;
	}

	public TreeView treeView() {
		return treeView;
	}

	/**
	 * Keeps the current focus role if it is still among the roles; otherwise it sets the first
	 * role in declaration order. Empty roles leave the focus role unchanged.
	 */
	private void updateFocusRole() {
		if (roles.isEmpty()) {
			return;
		}

		// Move focusRole to first available if current role isn't found
		assert roles != null;
		for (Role role : roles) {
			assert role != null;
		}

		boolean resetFocusRole = true;
		for (Role role : roles) {
			if (role == focusRole) {
				resetFocusRole = false;
				break;
			}
		}
		if (resetFocusRole) {
			setFocusRole(firstRole());
		}
	}

	/**
	 * An inner class so that setWidth can reach the enclosing boss's treeView; each column carries
	 * the role and ColumnType used for every lookup in ColumnBoss.
	 */
	public final class TreeColumnEx extends TreeColumn {
		private int defaultWidth;
		public final Role role;
		/**
		 * Stored per column through its getter and setter; every column starts as SWT.UP.
		 */
		private int sortDir = SWT.UP;
		public final ColumnType type;
		/**
		 * Visibility is tracked here because a TreeColumn has no visible state of its own.
		 */
		private boolean visible = true;

		public TreeColumnEx(Tree parent, int style, int index, Role role, ColumnType type) {
			super(parent, style, index);
			this.role = role;
			this.type = type;
		}

		/**
		 * SWT's checkSubclass rejects widget subclasses defined outside SWT, so without this
		 * override the constructor would fail.
		 */
		@Override
		protected void checkSubclass() {
			// Allow subclassing
		}

		public int getDefaultWidth() {
			return defaultWidth;
		}

		public int getSortDirection() {
			return sortDir;
		}

		public boolean isVisible() {
			return visible;
		}

		public void setDefaultWidth(int defaultWidth) {
			this.defaultWidth = defaultWidth;
		}

		public void setSortDirection(int sort) {
			sortDir = sort;
		}

		/**
		 * Hiding sets the width to 0 and blocks resizing; showing does not restore a width, so
		 * resizeColumns has to run afterwards, as setColumnVisibility does.
		 */
		public void setVisible(boolean visible) {
			this.visible = visible;
			if (!visible) {
				setWidth(0);
			}
			setResizable(visible);
		}

		/*
		 * On OS X 10.7 and newer, grow the header bounds by one pixel after
		 * each width change.
		 */
		@Override
		public void setWidth(int width) {
			// Uses the enclosing boss's treeView, so a view must be attached whenever the width
			// changes.
			super.setWidth(width);
			if (OS.OSX && OS.isVersionEqualOrNewerThan(10.7)) {
				Tree header = treeView.header();
				Rectangle rcBounds = treeView.header().getBounds();
				rcBounds.width++;
				header.setBounds(rcBounds);
			}
		}

		@Override
		public String toString() {
			return role + " " + super.toString();
		}

		public ColumnType type() {
			return type;
		}

	}

}
