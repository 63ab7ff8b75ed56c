package com.garmedor.structure.ui;

import com.garmedor.Delta;
import com.garmedor.IStruct;
import com.garmedor.NullStructElement;
import com.garmedor.Relation;
import com.garmedor.StructException;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFolderFilter;
import com.garmedor.interfaces.IPrefSerializer;
import com.garmedor.interfaces.IStructDiffModel;
import com.garmedor.script.Role;
import com.garmedor.structure.IStructDoc;
import com.garmedor.structure.StructDiffModel;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.ui.StructBirdsEye;
import com.garmedor.structure.internal.ui.StructDiffModelListener;
import com.garmedor.structure.internal.ui.StructPrintOp;
import com.garmedor.structure.internal.ui.StructViewLayout;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.DiffModelListener;
import com.garmedor.ui.DiffView;
import com.garmedor.ui.DiffViewLayout;
import com.garmedor.ui.IDeltaListener;
import com.garmedor.ui.IDeltaNotifier;
import com.garmedor.ui.printing.IPrintable;
import com.garmedor.ui.printing.IPrinter;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.jface.util.StatusLineUtil;
import com.norvabex.util.OS;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;

/**
 * Abstract base for structure diff views: one content area and tree view per role, plus a column
 * boss per role kept in colBosses.
 */
public abstract class StructDiffView extends DiffView implements IPrintable {

	/**
	 * disposeColumnBosses disposes every entry and empties this map, both on dispose and before
	 * each layout reconfiguration.
	 */
	protected Map<Role, ColumnBoss> colBosses = new EnumMap<Role, ColumnBoss>(Role.class);

	/**
	 * Cached cast of super.deltaModel(); inputChanged and dispose reset it to null so the next
	 * deltaModel() call fetches it again.
	 */
	private IStructDiffModel sdModel;

	/**
	 * Forwards delta and selection notifications from the diff model to this view's own listeners.
	 */
	private final IDeltaListener onDelta = new IDeltaListener() {
		public void deltasChanged() {
			fireDeltasChanged();
		}

		public void selectionChanged(boolean sel) {
			fireDeltaSelectionChanged(sel);
		}
	};

	protected StructDiffView(Composite parent, int style) {
		super(parent, 0, style);
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		super.addFocusListener(listener);
		// Uses the three-way role set whatever the current mode, so the listener reaches every
		// tree view, not only the visible ones.
		for (Role role : Relation.roles(true)) {
			treeView(role).addFocusListener(listener);
		}
	}

	/**
	 * Gets the bird's eye view object for this view.
	 * 
	 * @return the bird's eye view
	 */
	public StructBirdsEye birdsEye() {
		return (StructBirdsEye) super.birdsEye();
	}

	/**
	 * Gets the column layout object for this view.
	 * 
	 * @param role
	 *            keeper of the column layout
	 * 
	 * @return the column boss
	 */
	public abstract ColumnBoss columnBoss(Role role);

	/**
	 * Returns the width of the top horizontal scroll bar that is shared across
	 * all the columns.
	 */
	public int commonScrollableWidth() {
		// Fixed widths: 46 for three-way, 26 for two-way.
		return isThreeWay() ? 46 : 26;
	}

	/**
	 * Gets the amount that the common scroll bar has to be shifted up or down.
	 */
	public int commonScrollBarVerticalOffset() {
		// 0 while the common bar is hidden; otherwise 16 on OS X and 20 elsewhere.
		return isCommonScrollBarVisible() ? OS.OSX ? 16 : 20 : 0;
	}

	/**
	 * Gets the delta content area.
	 */
	@Override
	public StructContentArea contentArea(Role role) {
		return (StructContentArea) super.contentArea(role);
	}

	@Override
	public StructDiffController controller() {
		return (StructDiffController) super.controller();
	}

	protected void createBirdsEye(Composite parent) {
		birdsEye = new StructBirdsEye(parent, this);
	}

	protected StructContentArea createContentArea(Composite parent, Role dir) {
		return new StructContentArea(parent, SWT.NONE, this, dir);
	}

	protected void createControl() {
		super.createControl();
		controller().filterBoss().initialize(this);
	}

	/**
	 * Creates the listener object that listens to the diff model.
	 * 
	 * @return the new object
	 */
	protected DiffModelListener createDeltaModelListener() {
		return new StructDiffModelListener(this);
	}

	/**
	 * Creates the delegate that manages the layout of this view.
	 * 
	 * @return the new object
	 */
	protected DiffViewLayout createLayout() {
		return new StructViewLayout(this);
	}

	/**
	 * Lazily fetched from the base view and kept until the input changes or the view is disposed.
	 */
	public IStructDiffModel deltaModel() {
		if (sdModel == null) {
			sdModel = (IStructDiffModel) super.deltaModel();
		}
		return sdModel;
	}

	@Override
	public void dispose() {
		((IDeltaNotifier) deltaModel()).removeDeltaListener(onDelta);
		// Column bosses and the cached model are released before the base dispose runs.
		disposeColumnBosses();
		sdModel = null;
		super.dispose();
	}

	private void disposeColumnBosses() {
		for (ColumnBoss cb : colBosses.values()) {
			cb.dispose();
		}
		colBosses.clear();
	}

	/**
	 * Scrolls the tables to the given position.
	 */
	protected void doVerticalScroll(int selection, int max, int thumb, Control sender) {

		if (!isSyncedVScrolling()) {
		}

		super.doVerticalScroll(selection, max, thumb, sender);
	}

	/**
	 * Scrolls the given scrollable to the given percent (expressed as a ratio,
	 * 0.0 to 1.0).
	 */
	private void doVerticalScroll(Scrollable scrollable, int sign, double ratio) {

		ScrollBar sb = scrollable.getVerticalBar();
		if (null == sb) {
			return;
		}

		double targ = (sb.getMaximum() - sb.getThumb()) * ratio * sign;

		StructDiffModel dm = (StructDiffModel) deltaModel();
		int rowCount = dm.descendantCount(null, true);
		sb.setMaximum(rowCount);

		int range = sb.getMaximum() - sb.getMinimum();
		if (range > 0) {

			int row = (int) Math.round(((double) rowCount / range) * (targ - sb.getMinimum()));
			sb.setSelection(row);
			sb.notifyListeners(SWT.Selection, null);
		}
	}

	public TreeView effectiveTreeView(Role role) {
		// In vertical orientation every role resolves to the REF tree view.
		return treeView(getOrientation() == SWT.VERTICAL ? Role.REF : role);
	}

	protected void fillContextMenu(IMenuManager manager) {
		manager.add(new Separator("additions"));
	}

	/**
	 * Gets the alert object for this view.
	 * 
	 * @return the view's alert object
	 */
	public StructAlerts getAlerts() {
		return controller().alerts();
	}

	public int getSashWidth() {
		return 50;
	}

	/**
	 * Find the color description for a delta part.
	 * 
	 * @param node
	 *            source of delta
	 * @param pref
	 *            part of delta
	 * 
	 * @return the color
	 */
	public Color getColor(Role role, IDiffNode node, DeltaPart pref) {
		RGB rgb = DeltaColor.getColor(node, pref, role, false);
		return deltaColor().colorFromRgb(rgb);
	}

	protected byte[] getContents(Role dir, boolean isPreview) {
		return null;
	}

	public abstract String getDoneMessage();

	/**
	 * Gets the role whose view has focus.
	 * 
	 * @return the role with focus, or the first role if none
	 */
	public Role getFocusRole() {

		// A focused content area defers to its column boss, whose focus role can differ from the
		// area's own role; a focused URI chooser reports its own role.
		for (Role role : roles()) {
			StructContentArea cmpr = contentArea(role);
			if (cmpr.isFocusControl()) {
				ColumnBoss cb = ColumnBoss.get(cmpr.treeView());
				if (cb != null) {
					Role ctlDir = cb.getFocusRole();
					if (ctlDir != null) {
						return ctlDir;
					}
				}
				return role;
			}

			if (uriBoss != null) {
				if (uriBoss.uriChooser(role).isFocusControl()) {
					return role;
				}
			}
		}

		// Falls back to the first role when neither a tree nor a URI chooser has focus.
		return Relation.firstRole(isThreeWay());
	}

	/**
	 * Returns the currently focused viewer, or null if none.
	 */
	public TreeView getFocusViewer() {
		Role role = getFocusRole();
		return role != null ? treeView(role) : null;
	}

	/**
	 * Gets the image for an element in a diff tree.
	 * 
	 * @param object
	 *            an element from a diff tree
	 * 
	 * @return the image for the element
	 */
	public Image getImage(Role role, Object object) {
		return treeView(role).getRowInfoProvider().getImage(object);
	}

	/**
	 * Returns the vertical scroll bar with the largest range that can still
	 * scroll. In vertical orientation only the REF scrollable is considered.
	 */
	protected ScrollBar getReferenceScrollBar() {

		ScrollBar bar = null;

		// A bar is taken only if it can still scroll (range greater than thumb), e.g. max 100, min
		// 0, thumb 100 gives no room and is skipped; the strict comparison keeps the earlier role
		// on ties, and null is returned if none can scroll.
		int maxRange = 0;

		boolean isVertical = isOrientation(SWT.VERTICAL);
		for (Role role : roles()) {
			Scrollable scrollable = scrollable(isVertical ? Role.REF : role);

			if (null != scrollable) {
				ScrollBar vbar = scrollable.getVerticalBar();

				if (null != vbar) {
					int range = vbar.getMaximum() - vbar.getMinimum();
					if (range < 0) {
						range = 0;
					}

					if (maxRange < range) {
						int rem = range - vbar.getThumb();
						if (rem > 0) {
							bar = vbar;
							maxRange = range;
						}
					}
				}
			}

			// Vertical orientation checks the REF scrollable once and stops.
			if (isVertical) {
				break;
			}
		}
		return bar;
	}

	public boolean hasDeltas(Set<Delta> specs) {
		return deltaModel().gotoDelta(Goto.NEXT, true, specs);
	}

	protected void hookControl(Control control) {
		super.hookControl(control);

		// The wheel listener is attached to the REF scrollable only.
		scrollable(Role.REF).addListener(SWT.MouseWheel, new Listener() {
			public void handleEvent(Event event) {
				onMouseWheel(event);
			}
		});
	}

	protected void inputChanged(Object oldInput, Object newInput) {
		// Cleared before the base call so deltaModel() afterwards returns the new input's model.
		sdModel = null;
		super.inputChanged(oldInput, newInput);

		// The layout is rebuilt only when both inputs exist and differ in two-way versus
		// three-way.
		if (oldInput != null && newInput != null) {
			if (((IDiffDoc) oldInput).isThreeWay() != ((IDiffDoc) newInput).isThreeWay()) {
				updateControlLayout();
			}
		}

		if (newInput != null) {
			((IDeltaNotifier) deltaModel()).addDeltaListener(onDelta);
		}

		if (oldInput != null) {
			IDiffDoc prior = (IDiffDoc) oldInput;
			IDeltaNotifier priorDm = (IDeltaNotifier) prior.diffModel(0);
			priorDm.removeDeltaListener(onDelta);
		}
	}

	/**
	 * Returns true if the common scroll bar is visible. This applies only to
	 * vertical structures.
	 */
	public boolean isCommonScrollBarVisible() {
		if (getOrientation() == SWT.VERTICAL) {
			return true;
		}
		return false;
	}

	public boolean isStructView() {
		return true;
	}

	protected boolean nextDelta(Goto which, boolean next, Set<Delta> specs) {
		return deltaModel().gotoDelta(which, next, specs);
	}

	/**
	 * When vertically scrolling in one active table, cause all the others to
	 * scroll the same amount.
	 */
	protected void onMouseWheel(Event event) {
		super.onMouseWheel(event);
		// Stops when the base handler cancelled the event.
		if (!event.doit) {
			return;
		}

		if (!isCommonScrollBarVisible()) {
			return;
		}

		// Only wheel events from one of the role scrollables move the common bar; the count is
		// subtracted, e.g. selection 40 with count 3 gives 37, and listeners are notified so the
		// trees follow.
		for (Role role : roles()) {
			if (event.widget == scrollable(role)) {
				int sel = sbCommon.getSelection() - event.count;
				sbCommon.setSelection(sel);
				sbCommon.notifyListeners(SWT.Selection, null);
				return;
			}
		}
	}

	public void print(IPrinter printer, IProgressMonitor monitor) {
		print(new StructPrintOp(this, printer, monitor));
	}

	protected void redrawMargins() {
	}

	/**
	 * Redraws the two or three trees, except for the one treeView that is
	 * passed in.
	 */
	public void redrawTrees(Control sansUs) {
		// Passing null redraws every tree.
		for (Role role : roles()) {
			Control treeView = treeView(role);
			if (treeView != sansUs) {
				treeView.redraw();
			}
		}
	}

	public void removeFocusListener(FocusListener listener) {
		super.removeFocusListener(listener);
		for (Role role : Relation.roles(true)) {
			treeView(role).removeFocusListener(listener);
		}
	}

	public void reportSelection() {

		List<?> selected = deltaModel().getSelected();
		IStatusLineManager statusLine = getStatusLineManager();
		// More than one selected item shows a timed count; otherwise the status line is cleared.
		if (selected.size() > 1) {
			StatusLineUtil
					.setTimedMessage(statusLine, NLS.bind(StructMsg.StructView_selectionCount, Integer.toString(selected.size())));
		} else {
			statusLine.setMessage("");
		}
	}

	/**
	 * Resizes the columns of each tree view.
	 */
	public void resizeColumns() {
		for (Role role : roles()) {
			ColumnBoss cb = ColumnBoss.get(treeView(role));
			if (cb != null) {
				cb.resizeColumns();
			}
		}
	}

	/**
	 * Moves the common scroll bar to the position matching the given scroll
	 * bar.
	 */
	public void syncCommonScrollBar(ScrollBar activeBar) {

		// Skipped when vertical scrolling is not synchronized or a scroll is already in progress.
		if (!isSyncedVScrolling()) {
			return;
		}

		if (inScrolling) {
			return;
		}

		// Figure out what % the active bar is scrolled.
		//
		double scrollPercent = 0.0;
		// Ratio of selection to scrollable range, e.g. max 120, thumb 20, selection 50 gives 0.5;
		// that maps to 100 on a common bar with max 220 and thumb 20. A range of zero or less
		// leaves the ratio at 0, the top.
		int range = activeBar.getMaximum() - activeBar.getThumb();
		if (range > 0) {
			scrollPercent = activeBar.getSelection() / ((float) range);
		}

		// Now apply that % to the common scroll bar, causing it to
		// go to the corresponding position
		//
		ScrollBar sbCommon = commonScrollBar();
		int pos = (int) Math.round((sbCommon.getMaximum() - sbCommon.getThumb()) * scrollPercent);
		doVerticalScroll(pos, pos, pos, null);
		// Unlike syncViewport, this does not notify the common bar's selection listeners.
		sbCommon.setSelection(pos);
	}

	/**
	 * Matches the common vertical scroll bar to the given viewport.
	 */
	public void syncViewport(Composite viewport) {

		if (!isSyncedVScrolling()) {
			return;
		}

		if (inScrolling) {
			return;
		}

		// Figure out what % the viewport is scrolled.
		//
		ScrollBar sbView = viewport.getVerticalBar();

		double scrollPercent = 0.0;
		int range = sbView.getMaximum() - sbView.getThumb();
		if (range > 0) {
			scrollPercent = sbView.getSelection() / ((float) range);
		}

		// Now apply that % to the common scroll bar, causing it to
		// go to the corresponding position
		//
		ScrollBar sbCommon = commonScrollBar();
		int pos = (int) Math.round((sbCommon.getMaximum() - sbCommon.getThumb()) * scrollPercent);
		doVerticalScroll(pos, pos, pos, null);
		sbCommon.setSelection(pos);
		// Notifying makes the common bar's selection listeners act on the new position.
		sbCommon.notifyListeners(SWT.Selection, null);
	}

	public TreeView treeView(Role role) {
		return contentArea(role).treeView();
	}

	public void updateCommonScrollBar() {
	}

	/**
	 * Tree views are disconnected before the content is rebuilt and reconnected only after the new
	 * root elements are set on the model.
	 */
	protected void updateContent() {
		for (Role role : roles()) {
			TreeView tv = treeView(role);
			tv.disconnect();
		}

		super.updateContent();

		List<IDoc> docsOfErr = new LinkedList<IDoc>();

		List<IFilter> allFilters = getInput().filters().getAllAsList();
		List<IFolderFilter> folderFilters = new ArrayList<IFolderFilter>();
		// Only enabled folder filters are passed on to the roots.
		for (IFilter f : allFilters) {
			if (f.isEnabled()) {
				if (f instanceof IFolderFilter) {
					folderFilters.add((IFolderFilter) f);
				}
			}
		}

		Map<Role, Object> roots = new EnumMap<Role, Object>(Role.class);
		Map<Role, IDoc> docs = getInputs();

		for (Role role : roles()) {
			IDoc doc = docs.get(role);

			TreeView tv = treeView(role);
			if (tv != null) {
				IStructDoc sdoc = (IStructDoc) doc;
				Object root = sdoc.rootElement();
				// Documents whose URI error is a StructException are collected and reported once
				// all roles are handled; the list may be empty.
				if (doc.uriInfo().error() instanceof StructException) {
					docsOfErr.add(doc);
				}

				if (root instanceof IStruct) {
					((IStruct) root).setFilters(folderFilters);
				}

				// A missing root becomes a NullStructElement, so every role with a tree view gets
				// an entry in roots.
				if (root == null) {
					root = new NullStructElement();
				}

				roots.put(role, root);
			}
		}

		((StructDiffModel) deltaModel()).setRootElements(roots);

		for (Role role : roles()) {
			TreeView tv = treeView(role);
			tv.connect(deltaModel(), null);

		}
		// Actions that keep preferences reload them after the trees are reconnected.
		for (IAction action : controller().actions()) {
			if (action instanceof IPrefSerializer) {
				((IPrefSerializer) action).fromPrefs();
			}
		}
		getAlerts().showStructError(docsOfErr);
	}

	@Override
	public void updateControlLayout() {
		super.updateControlLayout();

		Set<Role> roles = Relation.roles(isThreeWay());

		// Existing column bosses are disposed, then each role's boss is configured for the current
		// mode and orientation before the columns are resized.
		disposeColumnBosses();
		for (Role role : roles) {
			TreeView tv = treeView(role);
			ColumnBoss cb = columnBoss(role);
			cb.configure(tv, role, isThreeWay(), getOrientation());
		}
		resizeColumns();
	}
}
