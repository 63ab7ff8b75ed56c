/*
 * The abstract base of the structure comparison views. It is an SWT DeltaView with one tree view
 * per role, each inside a StructContentArea, and it is fed by a structure delta model. When the
 * input changes, it attaches its delta listener to the new model and detaches it from the old one.
 * updateContent disconnects the trees, rebuilds one root element per role with the enabled folder
 * filters, then reconnects the trees and reloads preference-backed actions. Vertical scrolling is
 * kept in step between the role trees and a common scroll bar through proportional positions, and
 * column bosses are recreated per role on every layout update.
 */
package com.garmedor.structure.ui;

import com.garmedor.Delta;
import com.garmedor.IStruct;
import com.garmedor.IStructElement;
import com.garmedor.NullStructElement;
import com.garmedor.Relation;
import com.garmedor.StructException;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFolderFilter;
import com.garmedor.interfaces.IPrefSerializer;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.structure.IStructDoc;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.ui.StructBirdsEye;
import com.garmedor.structure.internal.ui.StructDeltaModelListener;
import com.garmedor.structure.internal.ui.StructPrintOp;
import com.garmedor.structure.internal.ui.StructViewLayout;
import com.garmedor.structure.internal.ui.SyncPreview;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaModelListener;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.DeltaViewLayout;
import com.garmedor.ui.IDeltaListener;
import com.garmedor.ui.IDeltaNotifier;
import com.garmedor.ui.printing.IPrintable;
import com.garmedor.ui.printing.IPrinter;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.jface.util.StatusLineUtil;
import com.norvabex.util.OS;

import java.util.ArrayList;
import java.util.Collection;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.ui.IWorkbenchActionConstants;

/**
 * Ancestor view for the structure diff view.
 */
public abstract class StructDeltaView extends DeltaView implements IPrintable {


	protected StructDeltaView(Composite parent, int style) {
		super(parent, SWT.NONE, style);
	}

	/**
	 * Registers the listener on the view and on the tree view of every role from
	 * Relation.roles(true), so focus changes inside any tree reach it; removeFocusListener undoes
	 * exactly this set.
	 */
	@Override
	public void addFocusListener(FocusListener listener) {
		super.addFocusListener(listener);
		for (Role role : Relation.roles(true)) {
			treeView(role).addFocusListener(listener);
		}
	}

	/**
	 * The cast holds only while createBirdsEye produces a StructBirdsEye, so overrides must keep
	 * that type.
	 */
	@Override
	public StructBirdsEye birdsEye() {
		return (StructBirdsEye)super.birdsEye();
	}

	/**
	 * @return the column boss for the content area of the specified role. Can not be <code>null</code>.
	 */
	public abstract ColumnBoss columnBoss(Role contentRole);

	/**
	 * Column bosses keyed by role; disposeColumnBosses disposes every entry and empties the map,
	 * which happens on each layout update and on dispose.
	 */
	protected Map<Role, ColumnBoss> colBosses = new EnumMap<>(Role.class);

	/**
	 * Width reserved for the common scrollable: 46 for a three-way comparison, 26 otherwise.
	 */
	public int commonScrollableWidth() {
		return isThreeWay() ? 46 : 26;
	}

	/**
	 * Zero whenever the common scroll bar is hidden, which is every orientation but vertical;
	 * otherwise 16 on OS X and 20 elsewhere.
	 */
	public int commonScrollBarVerticalOffset() {
		return isCommonScrollBarVisible() ? OS.OSX ? 16 : 20 : 0;
	}

	@Override
	public StructContentArea contentArea(Role role) {
		return (StructContentArea)super.contentArea(role);
	}

	@Override
	public StructDeltaController controller() {
		return (StructDeltaController)super.controller();
	}

	protected void createBirdsEye(Composite parent) {
		birdsEye = new StructBirdsEye(parent, this);
	}

	@Override
	protected StructContentArea createContentArea(Composite parent, Role role) {
		return new StructContentArea(parent, SWT.NONE, this, role);
	}

	@Override
	protected void createControl() {
		super.createControl();

		// Runs only after the inherited control creation has finished, so the filter boss is
		// initialized against a fully built view.
		controller().filterBoss().initialize(this);
	}

	protected DeltaModelListener createDeltaModelListener() {
		return new StructDeltaModelListener(this);
	}

	protected DeltaViewLayout createLayout() {
		return new StructViewLayout(this);
	}

	/**
	 * Convenience function
	 * @return the associated {@link StructDeltaModel}.
	 */
	@Override
	public IStructDeltaModel deltaModel() {
		// The model is cast once and cached; inputChanged and dispose reset the cache to null so
		// the next call fetches the model of the current input.
		if (sdModel == null)
			sdModel = (IStructDeltaModel)super.deltaModel();
		return sdModel;
	}
	private IStructDeltaModel sdModel;

	@Override
	public void dispose() {

		// The listener is removed while the model is still reachable, before the cached model is
		// cleared and the inherited disposal runs.
		IDeltaNotifier notifier = (IDeltaNotifier)deltaModel();
		notifier.removeDeltaListener(onDelta);

		disposeColumnBosses();

		// With the cache cleared, any redraw still queued by setSyncPreview finds no model and
		// does nothing.
		syncPreview = SyncPreview.NONE;
		sdModel = null;

		super.dispose();
	}

	private void disposeColumnBosses() {
		for (ColumnBoss colBoss : colBosses.values())
			colBoss.dispose();
		colBosses.clear();
	}

	@Override
	protected void doVerticalScroll(int avpos, int lvpos, int rvpos, Control dont) {

		if (!isSyncedVScrolling()) {
		}

		super.doVerticalScroll(avpos, lvpos, rvpos, dont);
	}

	/**
	 * Moves the view port in the specified scrollable to the selected position
	 * within the specified scrollable.
	 *
	 * @param scrollable To scroll
	 * @param vpos Vertical offset to synchronize
	 * @param scale To scale from virtual scrolling
	 */
	private void doVerticalScroll(Scrollable scrollable, int vpos, double scale) {

		ScrollBar sb = scrollable.getVerticalBar();
		if (sb == null)
			return;

		// Apply scale
		double selection = (sb.getMaximum() - sb.getThumb()) * scale * vpos;

		// Get item count
		int viewableCount = ((StructDeltaModel)deltaModel()).descendantCount(null, true);

		// Update max scroll in selected area to number of viewable counts
		sb.setMaximum(viewableCount);
		// After the maximum is reset, the range is the viewable count minus the minimum; a zero or
		// negative range skips the scroll entirely.
		int sbRange = sb.getMaximum()-sb.getMinimum();

		if (sbRange > 0) {

			// Apply scale
			int topItemIx = (int)Math.round((double)viewableCount / sbRange * (selection - sb.getMinimum()));

			// Move selected area to the calculated top item
			sb.setSelection(topItemIx);
			// setSelection does not fire SWT selection events, so listeners are notified
			// explicitly to follow the new position.
			sb.notifyListeners(SWT.Selection, null);
		}
	}

	/**
	 * In vertical orientation every role resolves to the REF tree view.
	 */
	public TreeView effectiveTreeView(Role role) {
		return treeView(getOrientation()==SWT.VERTICAL ? Role.REF : role);
	}

	protected void fillContextMenu(IMenuManager manager) {
		manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	/**
	 * @return the facility to handle error messages
	 */
	public StructAlerts getAlerts() {
		return controller().alerts();
	}

	// Implement IPrintable

	public int getSashWidth() {
		return 50; // TODO Use label height
	}

	/**
	 * Converts the RGB chosen by DeltaColor for this node, part and role into an SWT Color through
	 * the view's delta color helper.
	 */
	public Color getColor(Role role, IDiffNode delta, DeltaPart part) {
		RGB color = DeltaColor.getColor(delta, part, role, false);
		return deltaColor().colorFromRgb(color);
	}

	protected byte[] getContents(Role role, boolean safeSave) {
		// Structure views supply no byte contents; the result is null for every role.
		return null;
	}

	public abstract String getDoneMessage();

	/**
	 * Checks each role in order: a focused content area yields the role reported by its tree's
	 * column boss when there is one, else the area's own role; a focused URI chooser yields its
	 * role. Without focus anywhere the first role of the current two- or three-way relation is
	 * returned.
	 */
	@Override
	public Role getFocusRole() {
		for (Role role : roles()) {

			StructContentArea structArea = contentArea(role);
			if (structArea.isFocusControl()) {
				ColumnBoss colBoss = ColumnBoss.get(structArea.treeView());
				if (colBoss != null) {
					Role focusRole = colBoss.getFocusRole();
					if (focusRole != null)
						return focusRole;
				}
				return role;
			}

			if (uriBoss != null && uriBoss.uriChooser(role).isFocusControl())
				return role;
		}
	
		return Relation.firstRole(isThreeWay());
	}

	/**
	 * Returns the tree view of the focus role, or null when no focus role is found.
	 */
	public TreeView getFocusViewer() {
		Role focusRole = getFocusRole();
		return focusRole != null ? treeView(focusRole) : null;
	}

	public Image getImage(Role role, Object element) {
		return treeView(role).getRowInfoProvider().getImage(element);
	}

	/**
	 * Picks the vertical scroll bar with the largest range (maximum minus minimum, clamped at 0)
	 * whose range still exceeds its thumb. Ranges 200 with thumb 50 and 120 with thumb 130 select
	 * the first; the second is excluded because 120-130 is not positive. Strict comparison keeps
	 * the earlier role on ties, and null is returned when no bar qualifies.
	 */
	protected ScrollBar getReferenceScrollBar() {

		ScrollBar reference = null;
		{
			int referenceDelta = 0;
	
			boolean vertical = isOrientation(SWT.VERTICAL);
	
			for (Role organRole: roles()) {
				Role role = vertical ? Role.REF : organRole;
				Scrollable scrollable = scrollable(role);
				if (scrollable != null) {
		
					// Get the scroll bar from the scrollable
					ScrollBar sb = scrollable.getVerticalBar();
					if (sb != null) {
		
						// Calculate the distance between min and max scroll value
						int delta = sb.getMaximum() - sb.getMinimum();
						if (delta < 0)
							delta = 0;
		
						// TODO fix the scroll bar getThumb-issue on macs
						if (referenceDelta < delta && delta - sb.getThumb() > 0) {
							referenceDelta = delta; // New reference
							reference = sb;
						}
					}
				}
				// In vertical orientation every role maps to REF, so one pass is enough.
				if (vertical)
					break; // Only the reference scrollable counts
			}
		}
		return reference;
	}

	/**
	 * Asks the model to go to the next delta of the given kinds, children included, and returns
	 * whether it found one.
	 */
	public boolean hasDeltas(Set<Delta> changes) {
		return deltaModel().gotoDelta(Goto.NEXT, true, changes);
	}

	@Override
	protected void hookControl(Control c) {
		super.hookControl(c);

		// Only the REF scrollable gets the wheel listener; onMouseWheel forwards its events to the
		// common scroll bar.
		scrollable(Role.REF).addListener(SWT.MouseWheel,
				new Listener() {
					@Override
					public void handleEvent(Event e) {
						onMouseWheel(e);
					}});
	}

	@Override
	protected void inputChanged(Object newObject, Object oldObject) {
		// Cleared before the inherited handling so that later deltaModel calls resolve against the
		// new input.
		sdModel = null;

		super.inputChanged(newObject, oldObject);

		if (newObject != null && oldObject != null) {

			IDeltaDoc docNew = (IDeltaDoc)newObject;
			boolean threeWay = docNew.isThreeWay();

			IDeltaDoc docOld = (IDeltaDoc)oldObject;
			// The layout is rebuilt only when both inputs exist and they differ in being
			// three-way.
			if (threeWay != docOld.isThreeWay())
				updateControlLayout();
		}

		if (newObject != null) { // Connect
			IDeltaNotifier notifier = (IDeltaNotifier)deltaModel();

			notifier.addDeltaListener(onDelta);
		}

		if (oldObject != null) { // Disconnect

			// The old model is taken from the old document, since deltaModel now returns the model
			// of the new input.
			IDeltaModel dModel = ((IDeltaDoc)oldObject).diffModel(0);

			IDeltaNotifier notifier = (IDeltaNotifier)dModel;
			notifier.removeDeltaListener(onDelta);
		}
	}

	public boolean isCommonScrollBarVisible() {
		if (getOrientation() == SWT.VERTICAL) {
			return true;
		}
		return false;
	}

	public boolean isStructView() {
		return true;
	}

	protected boolean nextDelta(Goto dir, boolean withChildren, Set<Delta> types) {
		return deltaModel().gotoDelta(dir, withChildren, types);
	}

	/**
	 * @param event The scroll event of the scroll bar
	 */
	@Override
	protected void onMouseWheel(Event event) {
		super.onMouseWheel(event);

		// Nothing is forwarded when the inherited handler cancelled the event or no common scroll
		// bar is shown.
		if (!event.doit || !isCommonScrollBarVisible())
			return;

		for (Role role : roles()) {
			if (event.widget == scrollable(role)) {
				// The wheel count is negated, so a count of 3 moves the common selection back by
				// 3; listeners are then notified so the trees follow.
				int diff = - event.count;
				int newSelection = sbCommon.getSelection() + diff;
				sbCommon.setSelection(newSelection);
				sbCommon.notifyListeners(SWT.Selection, null);
				break;
			}
		}
	}

	/**
	 * @param printer the printer to print to
	 * @param pm the progress monitor to cancel printing
	 */
	public void print(IPrinter printer, IProgressMonitor pm) {
		print(new StructPrintOp(this, printer, pm));
	}

	protected void redrawMargins() {
	}

	/**
	 * Forwards model changes and selection changes to the view's own listeners; registered in
	 * inputChanged and removed there and in dispose.
	 */
	private final IDeltaListener onDelta = new IDeltaListener() {
		@Override
		public void deltasChanged() {
			fireDeltasChanged(); // delegate from model
		}

		@Override
		public void selectionChanged(boolean reveal) {
			fireDeltaSelectionChanged(reveal); // delegate from model
		}
	};

	/**
	 * Volatile because setSyncPreview may run off the UI thread, as its display handling allows.
	 */
	private volatile SyncPreview syncPreview = SyncPreview.NONE;

	/**
	 * Sets the preview for a synchronization pick
	 * @param preview the candidate for synchronization that tree views should preview, can be <code>null</code>
	 */
	public void setSyncPreview(SyncPreview preview) {
		// Null is normalized to NONE, so syncPreview never returns null.
		final SyncPreview newPreview = preview != null ? preview : SyncPreview.NONE;
		final SyncPreview old = syncPreview;
		syncPreview = newPreview;
		// Two empty previews in a row need no redraw.
		if (old.isEmpty() && newPreview.isEmpty())
			return;
		// A current display means the caller is on the UI thread and can redraw directly;
		// otherwise the redraw is posted asynchronously to the default display unless it is
		// disposed.
		Display display = Display.getCurrent();
		if (display != null) {
			redrawTreesIfAlive();
		} else {
			display = Display.getDefault();
			if (display != null && !display.isDisposed())
				display.asyncExec(this::redrawTreesIfAlive);
		}
	}

	/**
	 * @return optional synchronization preview pair, not <code>null</code>
	 */
	public SyncPreview syncPreview() {
		return syncPreview;
	}

	/**
	 * Returns while no model is cached, as after dispose; missing or disposed trees are skipped.
	 */
	private void redrawTreesIfAlive() {
		if (sdModel == null)
			return;
		for (Role role : roles()) {
			final StructContentArea area = contentArea(role);
			final TreeView treeView = area != null ? area.treeView() : null;
			if (treeView != null && !treeView.isDisposed())
				treeView.redraw();
		}
	}

	/**
	 * Redraws the tree of every role except the given control; passing null redraws them all.
	 */
	public void redrawTrees(Control except) {
		for (Role role : roles()) {
			Control treeView = treeView(role);
			if (treeView != except)
				treeView.redraw();
		}
	}

	@Override
	public void removeFocusListener(FocusListener listener) {
		super.removeFocusListener(listener);
		for (Role role : Relation.roles(true)) {
			treeView(role).removeFocusListener(listener);
		}
	}

	/**
	 * More than one selected node shows a timed count message; zero or one clears the status line.
	 */
	public void reportSelection() {
		final List<IDiffNode> selNodes = deltaModel().getSelected();
		final IStatusLineManager statusLine = getStatusLineManager();
		if (selNodes.size() > 1) {
			StatusLineUtil.setTimedMessage(statusLine, NLS.bind(StructMsg.StructView_selectionCount, Integer.toString(selNodes.size())));
		} else {
			statusLine.setMessage(""); //$NON-NLS-1$
		}
	}

	/**
	 * Trees without a column boss are skipped.
	 */
	public void resizeColumns() {
		for (Role role : roles()) {
			ColumnBoss colBoss = ColumnBoss.get(treeView(role));
			if (colBoss != null)
				colBoss.resizeColumns();
		}
	}

	/**
	 * Maps the bar's relative position onto the common bar, e.g. selection 30 with maximum 110 and
	 * thumb 10 gives 0.3, and a common range of 200 gives 60. All three roles scroll to that
	 * value, and the common bar is set without notifying its listeners.
	 */
	public void syncCommonScrollBar(ScrollBar sb) {

		if (!isSyncedVScrolling())
			return;

		if (inScrolling)
			return; // Prevent infinite calls when tracking selection

		// Calculate percentage of virtual scrolling
		double average = 0;
		int max = sb.getMaximum() - sb.getThumb();
		// A bar whose thumb covers its whole range keeps the fraction at 0.
		if (max > 0)
			average = (float)sb.getSelection() / max;

		// Calculate new selection value
		ScrollBar sbCommon = commonScrollBar();
		int maxCommon = sbCommon.getMaximum() - sbCommon.getThumb();
		int selectionCommon = (int)Math.round(maxCommon * average);

		// Do virtual scrolling.
		doVerticalScroll(selectionCommon, selectionCommon, selectionCommon, null);
		sbCommon.setSelection(selectionCommon);
	}

	/**
	 * Same proportional mapping as syncCommonScrollBar, starting from the content's vertical bar,
	 * but also fires a selection event on the common bar.
	 */
	public void syncViewport(Composite content) {

		if (!isSyncedVScrolling())
			return;

		if (inScrolling)
			return; // Prevent infinite calls when tracking selection

		// Calculate percentage of virtual scrolling
		ScrollBar sb = content.getVerticalBar();
		double average = 0;
		int max = sb.getMaximum() - sb.getThumb();
		if (max > 0)
			average = (float)sb.getSelection() / max;

		// Calculate new selection value
		ScrollBar sbCommon = commonScrollBar();
		int maxCommon = sbCommon.getMaximum() - sbCommon.getThumb();
		int selectionCommon = (int)Math.round(maxCommon * average);

		// Do virtual scrolling.
		doVerticalScroll(selectionCommon, selectionCommon, selectionCommon, null);
		sbCommon.setSelection(selectionCommon);
		sbCommon.notifyListeners(SWT.Selection, null);
	}

	public TreeView treeView(Role role) {
		// The content area for the role must exist; it is not checked for null.
		return contentArea(role).treeView();
	}

	public void updateCommonScrollBar() {
	}

	@Override
	protected void updateContent() {

		// Trees are disconnected before the model's roots are replaced and reconnected only once
		// the new roots are set.
		for (Role role : roles())
			treeView(role).disconnect();

		super.updateContent();

		List<IDoc> failedDocs = new LinkedList<IDoc>();

		List<IFilter> filters = getInput().filters().getAllAsList();

		// Only directory filters are applicable for structure view
		List<IFolderFilter> dirFilters = new ArrayList<IFolderFilter>();
		// Only enabled folder filters are passed to the structure roots.
		for (IFilter filter : filters) {
			if (filter.isEnabled() && filter instanceof IFolderFilter)
				dirFilters.add((IFolderFilter)filter);
		}

		Map<Role, IStructElement> roots = new EnumMap<Role, IStructElement>(Role.class);
		Map<Role, IDoc> docs = getInputs();
		for (Role role : roles()) {

			IDoc doc = docs.get(role);

			final TreeView treeView = treeView(role);
			if (treeView != null) {
				// Each role with a tree must have a document in the inputs, and that document must
				// be an IStructDoc.
				Object obj = ((IStructDoc)doc).rootElement();

				// track structure errors
				Throwable error = doc.uriInfo().error();
				// Documents whose URI info carries a StructException are collected and reported
				// together at the end; the list is passed even when empty.
				if (error instanceof StructException) {
					failedDocs.add(doc);
				}

				if (obj instanceof IStruct)
					((IStruct)obj).setFilters(dirFilters);

				// A missing root becomes a NullStructElement, so every role with a tree gets an
				// entry in the root map.
				if (obj == null)
					obj = new NullStructElement();

				((Map)roots).put(role, obj);
			}
		}

		((StructDeltaModel)deltaModel()).setRootElements(roots);

		for (Role role : roles())
			treeView(role).connect(deltaModel(), null);

		// Propagate update from prefs store:
		Collection<IAction> actions = controller().actions();
		// Actions that implement IPrefSerializer reload their state from the preferences after the
		// content changes.
		for (IAction action : actions)
			if (action instanceof IPrefSerializer)
				((IPrefSerializer)action).fromPrefs();

		getAlerts().showStructError(failedDocs);
	}

	@Override
	public void updateControlLayout() {

		super.updateControlLayout();

		// Old column bosses are disposed first. Then columnBoss supplies one per role of the
		// current relation, configured with that role's tree, the three-way flag and the
		// orientation, before the columns are resized.
		Set<Role> roles = Relation.roles(isThreeWay());
		disposeColumnBosses();
		for (Role role : roles) {
			ColumnBoss colBoss = columnBoss(role);
			TreeView treeView = treeView(role);
			colBoss.configure(treeView, role, isThreeWay(), getOrientation());
		}

		resizeColumns();
	}
}
