package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.Relation;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDeltaView;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.ui.printing.HeaderFooterPrintOp;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * A comparison view (a composite in a workbench part): the dashboard (workflow strip, tool bar and
 * alerts, settings and actions), a chooser and a content area per side, the bird's-eye ruler and
 * the scroll bar the sides share. Its input is an {@link IDeltaDoc}; the view of the document's
 * comparison number <code>viewIx</code> is shown. The plug-ins make the parts through the hooks.
 */
public abstract class DeltaView extends Composite implements IDeltaView, IDeltaNotifier {

	private static final Logger LOG = LoggerFactory.getLogger(DeltaView.class);

	/**
	 * How much a changed setting requires to compare again.
	 */
	public enum Recompare {
		/** Nothing. */
		NONE,
		/** Comparing the items again. */
		PARTIAL,
		/** Reading the sides and comparing them again. */
		FULL
	}

	/** The view that is making its controls on this thread, for {@link UiUtil#actionAccessor()}. */
	private static final ThreadLocal<DeltaView> CREATING = new ThreadLocal<>();

	/** The bird's-eye ruler, made by {@link #createBirdsEye(Composite)}. */
	protected BirdsEye birdsEye;
	/** The vertical scroll bar every side scrolls with. */
	protected ScrollBar sbCommon;
	/** The side choosers. */
	protected UriChooserBoss uriBoss;
	/** True while the sides are being scrolled together. */
	protected boolean inScrolling;

	private final int viewIx;
	private IWorkbenchPartSite site;
	private IStatusLineManager statusLine;
	private IDeltaDoc input;
	private DeltaActionController controller;
	private DeltaModelListener modelListener;
	private Dashboard dashboard;
	private AlertBar alertBar;
	private ToolBarManager tbBoss;
	private MenuManager menuBoss;
	private ToolBar viewMenu;
	private DashboardCenter dbCenter;
	private Composite center;
	private final Map<Role, ContentArea> contentAreas = new EnumMap<>(Role.class);
	private final ListenerList<IDeltaListener> deltaListeners = new ListenerList<>();
	private final ListenerList<IPropertyChangeListener> propertyListeners = new ListenerList<>();
	private IPreferenceStore docPrefs;

	private final IPropertyChangeListener onPrefs = new IPropertyChangeListener() {
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			if (Display.getCurrent() == null) {
				if (!isDisposed())
					getDisplay().asyncExec(() -> propertyChange(event));
				return;
			}
			if (!isDisposed() && input != null)
				prefChanged(event);
		}
	};

	/**
	 * @param parent the part's composite
	 * @param style the style of the composite
	 * @param viewIx the number of the document's comparison the view shows
	 */
	public DeltaView(Composite parent, int style, int viewIx) {
		super(parent, style);
		this.viewIx = viewIx;
	}

	/**
	 * @return the view that is making its controls on the calling thread, <code>null</code> for
	 *         none
	 */
	static DeltaView creating() {
		return CREATING.get();
	}

	/**
	 * Gives the view the site of its part; called before {@link #createControl()}.
	 */
	void init(IWorkbenchPartSite site) {
		this.site = site;
		// Looked up once here, on the UI thread: the lookup may touch the status line's widgets.
		if (site instanceof IEditorSite)
			statusLine = ((IEditorSite)site).getActionBars().getStatusLineManager();
		else if (site instanceof IViewSite)
			statusLine = ((IViewSite)site).getActionBars().getStatusLineManager();
	}

	// ---- hooks of the plug-ins

	/**
	 * @return the controller of the view
	 */
	protected abstract DeltaActionController createController();

	/**
	 * @return the content area of a side
	 */
	protected abstract ContentArea createContentArea(Composite parent, Role role);

	/**
	 * Makes the bird's-eye ruler in {@link #birdsEye}; the view has none by default.
	 */
	protected void createBirdsEye(Composite parent) {
	}

	protected DeltaModelListener createDeltaModelListener() {
		return new DeltaModelListener(this);
	}

	protected DeltaViewLayout createLayout() {
		return new DeltaViewLayout(this);
	}

	/**
	 * @return the chooser of a side
	 */
	public UriChooser createUriChooser(Composite parent, Role role) {
		return new FileSystemUriChooser(parent, SWT.NONE, role, false, this);
	}

	/**
	 * @return whether the dashboard has a workflow strip at its top
	 */
	protected boolean usesFolderComparisonWorkflowLayout() {
		return false;
	}

	/**
	 * @return the workflow strip (a child of {@link #dashboard()}), <code>null</code> for none
	 */
	protected Composite createDashboardWorkflow() {
		return null;
	}

	/**
	 * @return the centre of the dashboard (a child of {@link #dashboard()}), <code>null</code> for
	 *         none
	 */
	protected Composite createDashboardCenter() {
		return null;
	}

	/**
	 * @return how much the changed setting requires to compare again
	 * @param session whether the setting changed in the document's own settings (else in the
	 *        global ones)
	 */
	protected Recompare shouldRecompare(IPreferenceStore prefs, PrefKey prefKey, boolean session) {
		return Recompare.NONE;
	}

	// ---- making the controls

	/**
	 * Makes the controls of the view, its controller and the controller's actions and menus.
	 */
	protected void createControl() {
		DeltaView outer = CREATING.get();
		CREATING.set(this);
		try {
			controller = createController();
			controller.init(this);

			dashboard = new Dashboard(this, SWT.NONE);
			if (usesFolderComparisonWorkflowLayout())
				dashboard.setPanel(Dashboard.Panel.WORKFLOW, createDashboardWorkflow());
			dashboard.setPanel(Dashboard.Panel.HEADER, createHeader(dashboard));
			Composite cmpCenter = createDashboardCenter();
			if (cmpCenter instanceof DashboardCenter)
				dbCenter = (DashboardCenter)cmpCenter;
			dashboard.setPanel(Dashboard.Panel.CENTER, cmpCenter);

			center = new Composite(this, SWT.V_SCROLL);
			center.setLayout(new FillLayout());
			sbCommon = center.getVerticalBar();
			sbCommon.setMinimum(0);
			sbCommon.setMaximum(1);
			sbCommon.setThumb(1);
			sbCommon.addListener(SWT.Selection, e -> {
				int selection = sbCommon.getSelection();
				doVerticalScroll(selection, selection, selection, null);
			});
			// The trees read the shared bar, so they are made once it exists.
			for (Role role : Role.values())
				contentAreas.put(role, createContentArea(this, role));
			createBirdsEye(center);

			modelListener = createDeltaModelListener();

			controller.connect(tbBoss, menuBoss);
			// The view menu shows only when the controller put something in it.
			viewMenu.setVisible(!menuBoss.isEmpty());
			((GridData)viewMenu.getLayoutData()).exclude = menuBoss.isEmpty();
			uriBoss = new UriChooserBoss(this);

			for (Role role : Role.values()) {
				Scrollable scrollable = scrollable(role);
				if (scrollable != null)
					hookControl(scrollable);
			}
			// The model's changes repaint the first side; the others show the same rows.
			Scrollable reference = scrollable(Relation.firstRole(false));
			if (reference != null)
				reference.addListener(SWT.Paint, this::onReferencePaint);
			setLayout(createLayout());
		} finally {
			CREATING.set(outer);
		}
	}

	/**
	 * The header panel: the controller's tool bar, with the view's menu at its end, over the
	 * alert bar.
	 */
	private Composite createHeader(Composite parent) {
		Composite header = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		header.setLayout(gl);
		tbBoss = new ToolBarManager(SWT.FLAT | SWT.RIGHT | SWT.WRAP);
		ToolBar toolBar = tbBoss.createControl(header);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		menuBoss = new MenuManager();
		viewMenu = new ToolBar(header, SWT.FLAT);
		viewMenu.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		ToolItem miView = new ToolItem(viewMenu, SWT.PUSH);
		miView.setText("\u22ee"); //$NON-NLS-1$
		miView.setToolTipText(UIMsg.DeltaView_viewMenu);
		miView.addListener(SWT.Selection, e -> {
			if (menuBoss.isEmpty())
				return;
			Menu menu = menuBoss.createContextMenu(viewMenu);
			Rectangle rc = miView.getBounds();
			menu.setLocation(viewMenu.toDisplay(rc.x, rc.y + rc.height));
			menu.setVisible(true);
		});
		alertBar = new AlertBar(header, this::layoutDashboard);
		GridData gdAlerts = new GridData(SWT.FILL, SWT.TOP, true, false);
		gdAlerts.horizontalSpan = 2;
		alertBar.setLayoutData(gdAlerts);
		return header;
	}

	/**
	 * Lets the control scroll the view with the mouse wheel.
	 */
	protected void hookControl(Control c) {
		c.addListener(SWT.MouseWheel, this::onMouseWheel);
	}

	// ---- the parts

	public DeltaActionController controller() {
		return controller;
	}

	/**
	 * @return the bird's-eye ruler, <code>null</code> when the view has none
	 */
	public BirdsEye birdsEye() {
		return birdsEye;
	}

	public ContentArea contentArea(Role role) {
		return contentAreas.get(role);
	}

	/**
	 * @return the control of the side that scrolls
	 */
	protected Scrollable scrollable(Role role) {
		ContentArea area = contentArea(role);
		return area != null ? area.scrollable() : null;
	}

	public Dashboard dashboard() {
		return dashboard;
	}

	/**
	 * @return the centre of the view, which holds the bird's-eye ruler and the shared scroll bar
	 */
	Composite center() {
		return center;
	}

	public UriChooserBoss uriChooserBoss() {
		return uriBoss;
	}

	public ScrollBar commonScrollBar() {
		return sbCommon;
	}

	/**
	 * @return the width of the centre
	 */
	public int commonScrollableWidth() {
		return 26;
	}

	/**
	 * @return how far below the top of the content areas the centre starts
	 */
	public int commonScrollBarVerticalOffset() {
		return 0;
	}

	/**
	 * @return whether the shared scroll bar scrolls the sides (with the mouse wheel) itself; when
	 *         false the view does
	 */
	public boolean isCommonScrollBarVisible() {
		return true;
	}

	/**
	 * @return whether the sides scroll together
	 */
	public boolean isSyncedVScrolling() {
		return true;
	}

	IAlertService alertService() {
		return alertBar;
	}

	public DeltaColor deltaColor() {
		return DeltaColor.forDevice(getDisplay());
	}

	/**
	 * @return the composite of the view
	 */
	public Composite getControl() {
		return this;
	}

	/**
	 * @return the site of the view's part
	 */
	public IWorkbenchPartSite getSite() {
		return site;
	}

	/**
	 * @return the status line of the view's part, <code>null</code> when it has none
	 */
	public IStatusLineManager getStatusLineManager() {
		return statusLine;
	}

	/**
	 * @return the system cursor of the id (<code>SWT.CURSOR_*</code>)
	 */
	public Cursor getCursor(int cursorId) {
		return getDisplay().getSystemCursor(cursorId);
	}

	// ---- the input

	public IDeltaDoc getInput() {
		return input;
	}

	/**
	 * @return the documents of the sides
	 */
	public Map<Role, IDoc> getInputs() {
		return input != null ? input.triad(viewIx) : Collections.<Role, IDoc>emptyMap();
	}

	/**
	 * @return the model of the comparison shown, <code>null</code> without input
	 */
	public IDeltaModel deltaModel() {
		return input != null ? input.diffModel(viewIx) : null;
	}

	/**
	 * @return the settings of the input, else the global settings
	 */
	public IPreferenceStore preferences() {
		IPreferenceStore prefs = input != null ? input.preferences() : null;
		return prefs != null ? prefs : PrefUtil.getGlobalPrefs();
	}

	/**
	 * @return the name of the kind of view, e.g. in the keys of its settings
	 */
	public String getName() {
		return getClass().getSimpleName();
	}

	public DocType docType() {
		return input != null ? input.docType() : null;
	}

	public boolean isThreeWay() {
		return input != null && input.isThreeWay();
	}

	/**
	 * @return the sides shown, in display order
	 */
	public Set<Role> roles() {
		return Relation.roles(isThreeWay());
	}

	/**
	 * @return how the sides are arranged: <code>SWT.HORIZONTAL</code>, side by side
	 */
	public int getOrientation() {
		return SWT.HORIZONTAL;
	}

	public boolean isOrientation(int orientation) {
		return getOrientation() == orientation;
	}

	/**
	 * Shows a document: the view lets go of the former one, connects to the new one and compares
	 * it. The property listeners are told with the property "INPUT".
	 */
	public void setInput(IDeltaDoc newInput) {
		IDeltaDoc oldInput = input;
		if (newInput == oldInput)
			return;
		if (oldInput != null) {
			modelListener.installInputListeners(false);
			// Taken from the document: deltaModel() may be cached by a subclass.
			IDeltaModel oldModel = oldInput.diffModel(viewIx);
			if (oldModel instanceof IDeltaNotifier)
				((IDeltaNotifier)oldModel).removeDeltaListener(modelListener);
			removePrefListeners();
		}
		input = newInput;
		if (newInput != null) {
			// Added before the comparison starts, so its start is heard.
			IDeltaModel newModel = newInput.diffModel(viewIx);
			if (newModel instanceof IDeltaNotifier)
				((IDeltaNotifier)newModel).addDeltaListener(modelListener);
			modelListener.installInputListeners(true);
			docPrefs = newInput.preferences();
			if (docPrefs != null)
				docPrefs.addPropertyChangeListener(onPrefs);
			PrefUtil.getGlobalPrefs().addPropertyChangeListener(onPrefs);
		}
		// Told before the content is shown, which starts the comparison, so that the listeners
		// follow the new document before its first comparison starts and ends.
		firePropertyChange("INPUT", oldInput, newInput); //$NON-NLS-1$
		inputChanged(newInput, oldInput);
		if (newInput != null) {
			controller.showIOErrors();
			controller.alerts().showIntro(newInput.isEmpty());
			controller.updateActions();
		}
	}

	private void removePrefListeners() {
		if (docPrefs != null)
			docPrefs.removePropertyChangeListener(onPrefs);
		docPrefs = null;
		PrefUtil.getGlobalPrefs().removePropertyChangeListener(onPrefs);
	}

	/**
	 * The input changed: the layout follows the number of sides and the content is shown anew.
	 */
	protected void inputChanged(Object newInput, Object oldInput) {
		if (oldInput == null)
			updateControlLayout();
		if (newInput != null)
			updateContent();
	}

	/**
	 * Shows the content of the input; the choosers show its sides.
	 */
	protected void updateContent() {
		if (uriBoss != null)
			uriBoss.update(input);
	}

	/**
	 * Lays the view out anew for the sides shown.
	 */
	public void updateControlLayout() {
		layout(true, true);
		if (controller != null)
			controller.installContextMenu();
	}

	/**
	 * Reads the sides anew and compares them: the view gets a new document on the same locations.
	 */
	public void refresh() {
		if (input == null)
			return;
		setInput(App.instance().docBoss().createDoc(input.uriInfos(), input.preferences(), input.getFiltersId(),
				input.isThreeWay()));
	}

	/**
	 * A chooser took a new location for a side: the view compares the sides anew.
	 */
	void uriChosen(Role role, UriInfo uriInfo) {
		Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
		if (input != null)
			uriInfos.putAll(input.uriInfos());
		uriInfos.put(role, uriInfo);
		IPreferenceStore prefs = input != null ? input.preferences() : null;
		String filtersId = input != null ? input.getFiltersId() : null;
		setInput(App.instance().docBoss().createDoc(uriInfos, prefs, filtersId, isThreeWay()));
	}

	// ---- settings

	private void prefChanged(PropertyChangeEvent event) {
		if (propertyChange(event) && LOG.isDebugEnabled())
			LOG.debug("Setting " + event.getProperty() + " taken by " + this); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A setting changed, in the document's settings or in the global ones (the source of the
	 * event): compares again as far as {@link #shouldRecompare} asks for.
	 * @return whether the view took the change
	 */
	protected boolean propertyChange(PropertyChangeEvent event) {
		PrefKey key = PrefKey.fromString(event.getProperty());
		if (key == null)
			return false;
		IPreferenceStore prefs = (IPreferenceStore)event.getSource();
		Recompare recompare = shouldRecompare(prefs, key, prefs == docPrefs);
		if (recompare == Recompare.NONE)
			return false;
		refresh();
		return true;
	}

	// ---- scrolling

	/**
	 * Scrolls the sides to the positions (of the ancestor, left and right side) and redraws them.
	 * @param dont a control not to redraw, <code>null</code> for none
	 */
	protected void doVerticalScroll(int avpos, int lvpos, int rvpos, Control dont) {
		inScrolling = true;
		try {
			for (Role role : roles()) {
				ContentArea area = contentArea(role);
				if (area != null && area != dont && !area.isDisposed() && area.scrollable() != dont)
					area.redraw();
			}
			if (birdsEye != null && !birdsEye.isDisposed())
				birdsEye.redraw();
		} finally {
			inScrolling = false;
		}
	}

	/**
	 * Scrolls the shared bar with the mouse wheel over a side, unless the bar does so itself.
	 */
	protected void onMouseWheel(Event event) {
		if (!event.doit || isCommonScrollBarVisible() || sbCommon == null)
			return;
		sbCommon.setSelection(sbCommon.getSelection() - event.count);
		sbCommon.notifyListeners(SWT.Selection, new Event());
		event.doit = false;
	}

	/**
	 * The first side painted a band of rows: the other sides paint the same band.
	 */
	private void onReferencePaint(Event event) {
		Role first = Relation.firstRole(isThreeWay());
		for (Role role : roles()) {
			Scrollable scrollable = role != first ? scrollable(role) : null;
			if (scrollable != null && !scrollable.isDisposed() && scrollable.isVisible())
				scrollable.redraw(0, event.y, scrollable.getClientArea().width, event.height, false);
		}
	}

	/**
	 * Redraws the content areas of the sides.
	 */
	public void redrawContentAreas() {
		for (Role role : roles()) {
			ContentArea area = contentArea(role);
			if (area != null && !area.isDisposed())
				area.redraw();
		}
	}

	// ---- dashboard

	/**
	 * @return the height the side choosers need
	 */
	public int computeUriChooserHeight() {
		return uriBoss != null ? uriBoss.computeHeight(roles()) : 0;
	}

	/**
	 * Lays the dashboard out anew after its panels changed their size.
	 */
	public void layoutDashboard() {
		if (isDisposed() || dashboard == null)
			return;
		dashboard.layout(true, true);
		layout(true);
	}

	/**
	 * @return the side that has the focus; the first side when none has
	 */
	public Role getFocusRole() {
		for (Role role : roles()) {
			ContentArea area = contentArea(role);
			if (area != null && area.isFocusControl())
				return role;
			if (uriBoss != null && uriBoss.uriChooser(role) != null && uriBoss.uriChooser(role).isFocusControl())
				return role;
		}
		return Relation.firstRole(isThreeWay());
	}

	@Override
	public boolean setFocus() {
		ContentArea area = contentArea(getFocusRole());
		return area != null ? area.setFocus() : super.setFocus();
	}

	// ---- printing

	/**
	 * Prints the view with the operation.
	 */
	public void print(HeaderFooterPrintOp op) {
		op.run();
	}

	// ---- listeners

	@Override
	public void addDeltaListener(IDeltaListener listener) {
		deltaListeners.add(listener);
	}

	@Override
	public void removeDeltaListener(IDeltaListener listener) {
		deltaListeners.remove(listener);
	}

	/**
	 * Tells the delta listeners that the differences changed (on the UI thread).
	 */
	public void fireDeltasChanged() {
		runInUi(() -> {
			for (IDeltaListener listener : deltaListeners)
				listener.deltasChanged();
		});
	}

	/**
	 * Tells the delta listeners that the selected differences changed (on the UI thread); with
	 * reveal, first scrolls the last selected row into view.
	 */
	public void fireDeltaSelectionChanged(final boolean reveal) {
		runInUi(() -> {
			if (reveal)
				revealSelection();
			for (IDeltaListener listener : deltaListeners)
				listener.selectionChanged(reveal);
		});
	}

	private void revealSelection() {
		if (!(deltaModel() instanceof IStructDeltaModel sdModel))
			return;
		List<IDiffNode> selected = sdModel.getSelected();
		// the row in the rows shown now: a node's own view index may predate the rows above it
		int ix = selected.isEmpty() ? -1 : sdModel.getViewableSnapshot().indexOf(selected.get(selected.size() - 1));
		int top = sbCommon.getSelection();
		if (ix < 0 || (ix >= top && ix < top + sbCommon.getThumb()))
			return;
		// A row below the page becomes its last row, one above becomes its first.
		sbCommon.setSelection(ix < top ? ix : ix - sbCommon.getThumb() + 1);
		sbCommon.notifyListeners(SWT.Selection, new Event());
	}

	private void runInUi(Runnable runnable) {
		if (isDisposed())
			return;
		if (Display.getCurrent() == getDisplay())
			runnable.run();
		else
			getDisplay().asyncExec(() -> {
				if (!isDisposed())
					runnable.run();
			});
	}

	/**
	 * Adds a listener of the view's properties: "INPUT" when the input changed.
	 */
	public void addPropertyListener(IPropertyChangeListener listener) {
		propertyListeners.add(listener);
	}

	public void removePropertyListener(IPropertyChangeListener listener) {
		propertyListeners.remove(listener);
	}

	private void firePropertyChange(String property, Object oldValue, Object newValue) {
		PropertyChangeEvent event = new PropertyChangeEvent(this, property, oldValue, newValue);
		for (IPropertyChangeListener listener : propertyListeners)
			listener.propertyChange(event);
	}

	/**
	 * Lets go of the input, the controller and the controls.
	 */
	@Override
	public void dispose() {
		if (isDisposed())
			return;
		if (input != null) {
			modelListener.installInputListeners(false);
			IDeltaModel dModel = input.diffModel(viewIx);
			if (dModel instanceof IDeltaNotifier)
				((IDeltaNotifier)dModel).removeDeltaListener(modelListener);
		}
		removePrefListeners();
		if (modelListener != null)
			modelListener.dispose();
		if (controller != null)
			controller.dispose();
		if (dbCenter != null && !dbCenter.isDisposed())
			dbCenter.dispose();
		if (uriBoss != null)
			uriBoss.dispose();
		for (ContentArea area : contentAreas.values())
			if (area != null && !area.isDisposed())
				area.dispose();
		if (tbBoss != null)
			tbBoss.dispose();
		if (menuBoss != null)
			menuBoss.dispose();
		deltaListeners.clear();
		propertyListeners.clear();
		input = null;
		super.dispose();
	}
}
