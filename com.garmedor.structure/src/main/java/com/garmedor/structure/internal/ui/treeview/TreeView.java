/*
 * Pairs a header-only SWT Tree, which holds the columns, with a double-buffered Canvas that paints
 * every row itself from the model's viewable snapshot. The visible window starts at the shared
 * vertical scroll bar's selection and spans the cached count of whole rows; visibleRangeForSize
 * turns these into a first/last index pair that painting, hit testing, visibility checks, row
 * bounds and selection scrolling all use. Row height comes from the header's item height plus a
 * platform pad and is recomputed, with the row cache, whenever the editor font changes. connect
 * binds the model and controller; until then the null-guarded queries return -1, false or empty
 * rectangles. Mouse-down and context-menu events on the canvas go out to registered
 * ITreeEventListener objects, and disposal releases the font, the row-info provider and the font
 * and preference listeners.
 */
package com.garmedor.structure.internal.ui.treeview;

import com.garmedor.App;
import com.garmedor.ImageCache;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.interfaces.IColorProvider;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.structure.internal.StructImageConst;
import com.garmedor.structure.internal.StructPlugin;
import com.garmedor.structure.internal.ui.IRowInfoProvider;
import com.garmedor.structure.ui.ColumnBoss;
import com.garmedor.structure.ui.ColumnType;
import com.garmedor.structure.ui.StructDeltaView;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.ui.treeview.ITreeEventListener;
import com.norvabex.util.Const;
import com.norvabex.util.IDisposable;
import com.norvabex.util.Listeners;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * TreeView kombinerar en Tree (endast kolumnheader) med en Canvas som själv ritar
 * raderna. Header/kolumner behåller Tree-API:t för befintlig kod.
 */
public class TreeView extends Composite implements IMvcView {

	/**
	 * Indent in pixels per tree depth level; depthOffset multiplies it by the node depth, so depth
	 * 3 gives 36 off OSX and 42 on OSX.
	 */
	public static final int DEPTH_OFFSET = OS.OSX ? 14 : 12;

	/**
	 * Pixels left between the expand arrow slot and the image or text that follows it in the
	 * EXPAND column.
	 */
	private static final int EXPAND_GAP = 3;
	// Om en UI-uppdatering tar längre än detta antal millisekunder skrivs en varning
	// i loggen.
	private static final long SLOW_UI_REFRESH_WARN_MS =
			Long.getLong("dw.ui.slowRefreshWarnMs", 100L);
	private static final Logger LOG = LoggerFactory.getLogger(TreeView.class);

	/**
	 * Owning view; supplies the shared scroll bar, the delta model, preferences, the color helper
	 * and the bird's-eye overview.
	 */
	private final StructDeltaView sdView;
	/**
	 * Its selection is the model index of the first visible row, and its thumb serves as the page
	 * size when scrolling a node into view.
	 */
	private final ScrollBar sbCommon;
	private Tree header;	// Endast kolumnheader 
	private Canvas tree;	// ritar rader och celler för noderna
	/**
	 * Null until connect and again after disconnect.
	 */
	private TreeController treeCtlr;
	private IStructDeltaModel sdModel;
	/**
	 * Per-cell source of text, images, fonts, colors, dimming, tooltips and delta plans; onPaint
	 * and tooltips draw or show nothing while it is null.
	 */
	private IRowInfoProvider rowInfo;
	private final Listeners listeners = new Listeners();
	private Font treeFont;
	/**
	 * Pixel height of one painted row: header item height plus 4 on OSX or plus 1 elsewhere.
	 */
	private int rowHeight;
	/**
	 * Whole rows that fit in the canvas client area; -1 means unknown, which makes
	 * visibleRangeForSize measure instead, and 0 means no height or row height.
	 */
	private int cachedVisibleRows = -1;
	private Image imgCollapse, imgCollapseSel, imgExpand, imgExpandSel;
	/**
	 * Largest width and height of the collapse and expand images; null when either image is
	 * missing, which turns off both arrow drawing and the arrow slot in paintCell.
	 */
	private Point arrowImgSize;
	/**
	 * System colors chosen per platform in initSelectionColors; paintRow paints selected rows with
	 * the focus pair.
	 */
	private Color bgSelected, bgSelFocus, fgSelected, fgSelFocus;

	/**
	 * One listener is registered with both the font registry and the global preferences: an editor
	 * font change rebuilds the font and row metrics, while an encoding-locale change only forces a
	 * synchronous redraw.
	 */
	private final IPropertyChangeListener onProp = ev -> {
		if ("com.garmedor.ui.editorFont".equals(ev.getProperty()))
			updateFont();
		else if (PrefKey.T_ENCODING_LOCALE.toString().equals(ev.getProperty()))
			redrawNow();
	};

	/**
	 * Reused buffer that visibleNodes clears and refills on each call, so a list a caller kept
	 * will change on the next call and on disconnect.
	 */
	private final List<IDiffNode> visibles = new ArrayList<IDiffNode>();

	/**
	 * Ctor.
	 */
	public TreeView(StructDeltaView sdView, Composite parent, int style) {
		// The style argument is not used; the composite is always created with SWT.NONE.
		super(parent, SWT.NONE);
		this.sdView = sdView;
		this.sbCommon = sdView.commonScrollBar();

		// Zero margins and spacing keep the header and canvas flush, so a column's x in the header
		// matches the cell x painted in the canvas.
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		setLayout(layout);

		// Creation order sets the grid rows, header above canvas; the steps after it read the
		// header's font and item height, so it must come first.
		createHeader();
		createTree();

		// Arrow images must be loaded before any paint so arrowImgSize is known when cells are
		// laid out.
		loadArrowImages();
		initSelectionColors();
		updateFont();
		installListeners();
		createToolTip();
		// Repeats the formula in updateFont; for an item height of 20 this gives 21 off OSX and 24
		// on OSX.
		rowHeight = header.getItemHeight() + (OS.OSX ? 4 : 1);
		refreshCachedVisibleRows();

		// Lyssna på ändringar av typsnitt och inställningar.
		JFaceResources.getFontRegistry().addListener(onProp);
		// Both registrations are undone in releaseResources through the dispose listener below.
		PrefUtil.getGlobalPrefs().addPropertyChangeListener(onProp);
		// SWT sends Dispose to this composite also when an ancestor is disposed, so cleanup runs
		// in either case.
		addListener(SWT.Dispose, e -> releaseResources());
	}

	public static int depthOffset(IDiffNode dNode) {
		return dNode.depth() * DEPTH_OFFSET;
	}

	public Control control() {
		return this;
	}

	public TreeController controller() {
		return treeCtlr;
	}

	/**
	 * Does nothing before connect, since the controller does not exist yet.
	 */
	public void updateScrollBar() {
		if (treeCtlr != null)
			treeCtlr.updateScrollBar();
	}

	/**
	 * Returnerar header-delen av denna TreeView.
	 */
	public Tree header() {
		return header;
	}

	/** Returnerar tree-delen av denna TreeView. */
	public Canvas tree() {
		return tree;
	}

	/**
	 * Returnerar data-modellen.
	 */
	public IStructDeltaModel model() {
		return sdModel;
	}

	/**
	 * Returnerar TreeViews vertikala scrollbar.
	 */
	public ScrollBar getVerticalBar() {
		// The shared scroll bar, not a bar owned by this composite, so scrolling here moves every
		// view that uses it.
		return sbCommon;	// gemensam scrollbar
	}

	@Override	// Composite
	public Font getFont() {
		// Falls back to the composite's own font only before updateFont has built treeFont.
		return treeFont != null ? treeFont : super.getFont();
	}

	/**
	 * Returnerar samma radhöjd som UI räknar med.
	 */
	public int getItemHeight() {
		return rowHeight;
	}

	/** Returnerar headerns gränser. */
	public Rectangle headerBounds() {
		return header.getBounds();
	}

	/**
	 * Synkroniserar headerns layoutdata med aktuell headerhöjd. Layouten görs bara
	 * om när höjden har ändrats.
	 */
	public void refreshHeaderLayout() {
		if ((header == null) || header.isDisposed())
			return;

		// Header height plus 1 on OSX, matching the hint set in createHeader; the layout pass runs
		// only when the hint actually differs.
		int requiredH = header.getHeaderHeight() + (OS.OSX ? 1 : 0);
		Object ld = header.getLayoutData();
		if ((ld instanceof GridData) && (((GridData) ld).heightHint != requiredH)) {
			((GridData) ld).heightHint = requiredH;
			layout(true, true);
		}

		// Applied after layout, since on OSX the laid-out header can still end up shorter than the
		// hint.
		if (OS.OSX) {
			// På OSX kan headern bli lägre än begärt; sätt storleken explicit.
			Point size = header.getSize();
			if ((size.x > 0) && (size.y < requiredH))
				header.setSize(size.x, requiredH);
		}
	}

	/** Returnerar headerns kolumnantal. */
	public int getColumnCount() {
		return header.getColumnCount();
	}

	/** Returnerar headerns SWT-kolumner. */
	public TreeColumn[] getColumns() {
		return header.getColumns();
	}

	/** Returnerar headerkolumnen vid givet index. */
	public ColumnBoss.TreeColumnEx getColumn(int colIx) {
		// The cast requires every header column to be a ColumnBoss.TreeColumnEx; paintRow makes
		// the same assumption.
		return (ColumnBoss.TreeColumnEx) header.getColumn(colIx);
	}

	/** Returnerar aktiv sorteringskolumn. */
	public TreeColumn getSortColumn() {
		return header.getSortColumn();
	}

	/** Returnerar aktiv sorteringsriktning. */
	public int getSortDirection() {
		return header.getSortDirection();
	}

	/**
	 * Gör ingenting.
	 */
	public void addFilter(ViewerFilter filter) {
	}

	public void addTreeEventListener(ITreeEventListener listener) {
		// Any object is stored, but the fire methods deliver only to ITreeEventListener instances.
		this.listeners.addListenerObject(listener);
	}

	public void removeTreeEventListener(ITreeEventListener listener) {
		this.listeners.removeListenerObject(listener);
	}

	public void setRowInfoProvider(IRowInfoProvider rowInfo) {
		this.rowInfo = rowInfo;
	}

	/** Returnerar tree view's rad/kolumn helper. */
	public IRowInfoProvider getRowInfoProvider() {
		return rowInfo;
	}

	/** Mappar en headerkolumn till kolumnindex; -1 om den saknas. */
	public int columnIndex(TreeColumn column) {
		// Matches by identity, scanning columns left to right.
		TreeColumn[] columns = header.getColumns();
		for (int colIx = 0; colIx < columns.length; colIx++)
			if (column == columns[colIx])
				return colIx;
		return -1;
	}

	/**
	 * Kopplar vyn till modell och controller (MVC).
	 * @param model given data model to use.
	 * @param controller optional MVC controller (can be {@code null}).  
	 */
	public void connect(IMvcModel model, IMvcController controller) {
		// A supplied controller is cast to TreeController; with none, a new one is built on the
		// shared scroll bar.
		if (controller != null)
			this.treeCtlr = (TreeController) controller;
		else
			this.treeCtlr = new TreeController(sdView.commonScrollBar());

		// The model is taken from the owning view rather than from the argument, which is passed
		// on only to the controller's connect.
		sdModel = sdView.deltaModel();
		treeCtlr.connect(model, this);

		// Ladda rotnodens barn
		sdModel.getChildren(sdModel.getRoot(), false);
	}

	/** Släpper aktuell modellbindning. */
	public void disconnect() {
		// The controller is disconnected before its reference is dropped, then the view clears its
		// own state.
		if (treeCtlr != null)
			treeCtlr.disconnect();
		sdModel = null;
		treeCtlr = null;
		visibles.clear();
	}

	/** Runs from the SWT.Dispose listener, also when a parent is disposed. */
	private void releaseResources() {
		// Drops the model and controller first, so any paint that arrives during disposal sees a
		// null model and only fills the background.
		disconnect();
		if ((treeFont != null) && !treeFont.isDisposed()) {
			treeFont.dispose();
			treeFont = null;
		}
		// Disposa rowInfo om providern är en IDisposable.
		if (rowInfo instanceof IDisposable)
			try {
				((IDisposable) rowInfo).dispose();
			} catch (Throwable t) {
				LOG.warn("Failed disposing rowInfo provider", t);
			}
		rowInfo = null;
		// Errors from removing listeners are swallowed so the cleanup always completes.
		try {
			JFaceResources.getFontRegistry().removeListener(onProp);
		} catch (Throwable ignored) {
			/* fel ignoreras */
		}
		try {
			PrefUtil.getGlobalPrefs().removePropertyChangeListener(onProp);
		} catch (Throwable ignored) {
			/* fel ignoreras */
		}
	}

	@Override	// Control
	public boolean isFocusControl() {
		// Focus lives on the canvas; the header never takes it.
		return tree.isFocusControl();	// fokus ligger på Canvas
	}

	@Override	// Control
	public boolean setFocus() {
		// Sätt fokus på Canvas (inte headern).
		boolean gotFocus = tree.setFocus();

		// Meddela lyssnare om FocusIn/FocusOut beroende på utfallet.
		notifyListeners((gotFocus) ? SWT.FocusIn : SWT.FocusOut, null);
		return gotFocus;
	}

	@Override	// Control
	public void redraw() {
		// Guarded because it can be called while the canvas is being disposed.
		if ((tree != null) && !tree.isDisposed())
			tree.redraw();
	}

	@Override	// Control
	public void update() {
		if ((tree != null) && !tree.isDisposed())
			tree.update();
	}

	@Override	// Control
	public void redraw(int x, int y, int width, int height, boolean all) {
		// Region redraw goes straight to the canvas in canvas coordinates.
		tree.redraw(x, y, width, height, all);
	}

	/**
	 * Utför en omedelbar (synkron) omritning av hela vyn.
	 */
	public void redrawNow() {
		// redraw only marks the canvas dirty; update then paints it synchronously. Timing runs in
		// finally so slow or failing refreshes are both measured.
		long t0 = System.currentTimeMillis();
		try {
			redraw();
			update();
		} finally {
			warnIfSlowUiRefresh("TreeView.redrawNow()", t0);
		}
	}

	/**
	 * Utför en omedelbar (synkron) omritning, begränsad till nodens rad
	 * om noden är synlig.
	 */
	public void redrawNow(IDiffNode node) {
		long t0 = System.currentTimeMillis();
		try {
			// A fully visible node repaints only its row; otherwise the whole client area is
			// repainted.
			Rectangle rc = isNodeVisible(node, false) ? getRowBounds(node) : tree.getClientArea();
			tree.redraw(rc.x, rc.y, rc.width, rc.height, false);
			tree.update();
		} finally {
			warnIfSlowUiRefresh("TreeView.redrawNow(node)", t0);
		}
	}

	/**
	 * Uppdaterar översikten, scrollbaren och hela vyn.
	 */
	public void fullUpdate() {
		long t0 = System.currentTimeMillis();
		try {
			// Order matters: overview, then scroll bar range, then child loading for visible rows,
			// and only then the repaint, so painting sees the loaded children.
			sdView.birdsEye().refresh();
			updateScrollBar();
			prioritizeVisibleRows();
			redrawNow();
		} finally {
			warnIfSlowUiRefresh("TreeView.fullUpdate()", t0);
		}
	}

	private void prioritizeVisibleRows() {
		if (sdModel == null)
			return;

		List<IDiffNode> snap = sdModel.getViewableSnapshot();
		final int size = snap.size();
		if (size <= 0)
			return;

		// The window is clamped to the snapshot, so a scroll selection past the end loads nothing.
		Point range = visibleRangeForSize(size);
		final int last = Math.min(range.y, size - 1);
		for (int i = Math.max(0, range.x); i <= last; i++) {
			IDiffNode node = snap.get(i);
			if ((node != null) && !node.isDisposed()) {
				// Ladda barnen för synliga noder.
				node.getChildren(false);
			}
		}
	}

	private void warnIfSlowUiRefresh(String label, long t0) {
		// Skips the clock read entirely when warnings are disabled.
		if (!LOG.isWarnEnabled())
			return;
		long dt = System.currentTimeMillis() - t0;
		// With the default of 100, taken from the system property at class load, a 120 ms refresh
		// logs "label took 120 ms" and a 99 ms one logs nothing.
		if (dt >= SLOW_UI_REFRESH_WARN_MS)
			LOG.warn(label + " took " + dt + " ms");
	}

	/** Sparar vald sorteringskolumn i inställningarna och sätter den i headern. */
	public void setSortColumn(TreeColumn column) {
		IPreferenceStore prefs = sdView.preferences();
		// Stored as a decimal string; indexOf yields -1 for a column not in the header.
		int sortColIx = header.indexOf(column);
		prefs.putValue(PrefKey.D_SORT_COLUMN.toString(), String.valueOf(sortColIx));
		header.setSortColumn(column);
	}

	/** Sparar sorteringsriktningen i inställningarna och sätter den i headern. */
	public void setSortDirection(int direction) {
		// The assert only runs with assertions enabled; the direction is stored as "true" for
		// SWT.UP and "false" for anything else.
		assert (direction == SWT.UP) || (direction == SWT.DOWN);
		IPreferenceStore prefs = sdView.preferences();
		prefs.putValue(PrefKey.D_SORT_UP.toString(), String.valueOf(direction == SWT.UP));
		header.setSortDirection(direction);
	}

	/** Returnerar struktur-diff-vyn. */
	public StructDeltaView structView() {
		return sdView;
	}

	public TreeItem testFindItem(Object object) {
		// Always returns null; no TreeItem exists because the canvas paints rows.
		return null;
	}

	/**
	 * Scrollar så att given nod blir synlig i TreeView.
	 */
	private void scrollNodeIntoView(IDiffNode node) {
		if (sdModel == null)
			return;

		List<IDiffNode> snap = sdModel.getViewableSnapshot();
		// A node absent from the snapshot leaves the scroll position unchanged.
		int nodeIx = viewIndexForSnapshot(node, snap);
		if (nodeIx < 0)
			return;

		Point viewRange = visibleRangeForSize(snap.size());
		// A node below the window top becomes the last full row, one above or at it becomes the
		// first; with window start 10, thumb 20 and node 50 the selection is 31, and node 5 gives
		// 5.
		int selection = (nodeIx > viewRange.x) ?
			nodeIx - sbCommon.getThumb() + 1 : nodeIx;

		// Scrollbarens selektion styr första synliga rad.
		sbCommon.setSelection(selection);
	}

	/** Uppdaterar markeringen för given nod. */
	public void updateSelection(IDiffNode node) {
		Rectangle rc;
		// Only the row needs repainting when it is already fully on screen; otherwise scrolling
		// moves every row, so the whole area is repainted.
		if (isNodeVisible(node, false)) {
			// Raden är synlig: rita om bara dess rektangel
			rc = getRowBounds(node);
		} else {
			// Annars scrolla fram noden och rita om hela ytan.
			scrollNodeIntoView(node);
			rc = tree.getClientArea();
		}
		tree.redraw(rc.x, rc.y, rc.width, rc.height, false);
		tree.update();
	}

	/** Ritar om hela ytan när flera noder har ändrat markering. */
	public void updateSelection(List<IDiffNode> nodes) {
		// An empty list repaints nothing; any non-empty list repaints the whole client area.
		if (nodes.isEmpty())
			return;

		Rectangle rc = tree.getClientArea();
		tree.redraw(rc.x, rc.y, rc.width, rc.height, false);
		tree.update();
	}

	/**
	 * Returnerar aktuell lista över synliga noder.
	 * @return current visible nodelist (ALDRIG {@code null}, kan dock vara tom)
	 */
	public List<IDiffNode> visibleNodes() {
		visibles.clear();
		List<IDiffNode> viewables = sdModel.getViewableSnapshot();
		final int max = viewables.size();
		if (max == 0)
			return visibles;

		Point viewRange = visibleRangeForSize(max);
		// from and to are clamped into the snapshot and to is kept at least from, so a non-empty
		// snapshot always yields at least one node.
		int from = Math.max(0, Math.min(viewRange.x, max - 1));
		int to = Math.max(from, Math.min(viewRange.y, max - 1));
		for (int ix = from; ix <= to; ix++)
			visibles.add(viewables.get(ix));
		return visibles;
	}

	/**
	 * Returnerar synligt indexintervall som en Point: x är första index, y sista index.
	 * @return synligt intervall; (0,0) om modell saknas.
	 */
	public Point visibleRange() {
		Point viewRange = new Point(0, 0);
		if (sdModel == null)
			return viewRange;

		return visibleRangeForSize(sdModel.getViewableSnapshot().size());
	}

	Point visibleRangeForSize(int size) {
		Point viewRange = new Point(0, 0);
		if (size <= 0)
			return viewRange;

		// The scroll bar selection is taken as the first visible index as is, without a check
		// against size.
		viewRange.x = sbCommon.getSelection();

		// Sidstorlek i hela rader, från cachen om den är satt.
		int page = cachedVisibleRows >= 0
			? cachedVisibleRows
			: maxVisibleRowCount(false);
		// With no room for a row the window holds just the first index; with selection 10, page 20
		// and size 25 the range is (10, 24).
		if (page <= 0) {
			viewRange.y = Math.min(size - 1, viewRange.x);
		} else {
			viewRange.y = Math.min(size - 1, viewRange.x + page - 1);
		}
		return viewRange;
	}

	/**
	 * Returnerar nodens index bland aktuella visningsbara noder.
	 * @return nodens index; {@code -1} om noden saknas.
	 */
	public int viewIndexInCurrentSnapshot(IDiffNode node) {
		if ((sdModel == null) || (node == null))
			return -1;
		return viewIndexForSnapshot(node, sdModel.getViewableSnapshot());
	}

	private static int viewIndexForSnapshot(IDiffNode node, List<IDiffNode> snap) {
		final int max = snap.size();
		if (max == 0)
			return -1;

		// Fast path: the node's cached view index is trusted only if the snapshot holds that same
		// instance there; otherwise a linear identity scan runs, and -1 means absent.
		int index = node.getViewIndex();
		if ((index >= 0) && (index < max) && (snap.get(index) == node))
			return index;

		for (int i = 0; i < max; i++)
			if (snap.get(i) == node)
				return i;
		return -1;
	}

	/**
	 * Returnerar nodens index om den ligger i det synliga fönstret,
	 * annars -1.
	 */
	public int getVisibleNodeIndex(IDiffNode node) {
		if (sdModel == null)
			return -1;

		List<IDiffNode> snap = sdModel.getViewableSnapshot();
		int index = viewIndexForSnapshot(node, snap);
		if (index < 0)
			return -1;

		final int max = snap.size();
		Point viewRange = visibleRangeForSize(max);
		// Same clamping as visibleNodes, so the answer matches the rows that are painted.
		int from = Math.max(0, Math.min(viewRange.x, max - 1));
		int to = Math.max(from, Math.min(viewRange.y, max - 1));
		return ((index >= from) && (index <= to)) ? index : -1;
	}

	/**
	 * Kontrollerar om given nod är synlig i TreeView.
	 * @param partially om {@code true} räknas även en delvis synlig rad
	 * 					efter fönstret som synlig.
	 */
	public boolean isNodeVisible(IDiffNode node, boolean partially) {
		if (sdModel == null)
			return false;

		List<IDiffNode> snap = sdModel.getViewableSnapshot();
		int index = viewIndexForSnapshot(node, snap);
		if (index < 0)
			return false;

		final int max = snap.size();
		Point viewRange = visibleRangeForSize(max);
		// Partial mode adds the one row after the last whole row, still clamped to the snapshot
		// end.
		final int last = partially ? (viewRange.y + 1) : viewRange.y;
		int from = Math.max(0, Math.min(viewRange.x, max - 1));
		int to = Math.max(from, Math.min(last, max - 1));
		return (index >= from) && (index <= to);
	}

	/** Returnerar hur många rader som ryms i vyn. */
	public int maxVisibleRowCount(boolean includePartial) {
		// Height 100 and row height 21 give 4 whole rows, or 5 when the partial row counts.
		int height = tree.getClientArea().height;
		if (height <= 0)
			return 0;
		return includePartial
			? (int) Math.ceil((double) height / rowHeight)
			: height / rowHeight;
	}

	/** Returnerar headerkolumnen vid x, eller {@code null} om ingen kolumn hittades. */
	public TreeColumn hitTestColumn(int x) {
		// Adding the header height keeps the x test valid even when the canvas has zero height,
		// since contains also needs y 0 inside the rectangle.
		Rectangle rcClient = tree.getClientArea();
		rcClient.height += header.getHeaderHeight();
		if (!rcClient.contains(x, 0))
			return null;

		// Columns are walked left to right summing widths; widths 100 and 50 put x = 120 in the
		// second column, and x = 150 or more finds none.
		int colX = 0;
		for (TreeColumn column : header.getColumns()) {
			int colWidth = column.getWidth();
			if ((colX <= x) && (x < colX + colWidth))
				return column;
			colX += colWidth;
		}
		return null;
	}

	/** Hittar noden vid y-koordinaten. */
	public IDiffNode hitTestNode(int y) {
		Rectangle rcClient = tree.getClientArea();
		if (!rcClient.contains(0, y) || (sdModel == null))
			return null;

		List<IDiffNode> viewables = sdModel.getViewableSnapshot();
		final int n = viewables.size();
		if (n <= 0)
			return null;

		// Row offset from the top; y = 45 with row height 21 is row 2, i.e. model index selection
		// + 2.
		int hitRow = y / rowHeight;
		Point viewRange = visibleRangeForSize(n);
		int ix = viewRange.x + hitRow;
		if ((ix >= 0) && (ix < n))
			return viewables.get(ix);
		return null;
	}

	/**
	 * The clip area is filled first because the canvas is created with NO_BACKGROUND, so nothing
	 * else clears it.
	 */
	private void onPaint(PaintEvent e) {
		GC gc = e.gc;
		Rectangle rcPaint = gc.getClipping();
		Rectangle rcClient = tree.getClientArea();
		IColorProvider colors =
				App.instance().themeBoss().getColorProvider(getDisplay());
		Color bg = colors.getColor(IColorProvider.ColorId.DefaultBackground);
		Color fg = colors.getColor(IColorProvider.ColorId.DefaultForeground);
		gc.setBackground(bg);
		gc.fillRectangle(rcPaint);

		if ((sdModel == null) || (rowInfo == null))
			return;

		gc.setForeground(fg);
		List<IDiffNode> viewables = sdModel.getViewableSnapshot();
		final int total = viewables.size();
		if (total <= 0)
			return;

		Point viewRange = visibleRangeForSize(total);
		int firstVisibleIndex = Math.max(0, Math.min(viewRange.x, total - 1));
		int lastVisibleIndex =
			Math.max(
				firstVisibleIndex,
				Math.min(viewRange.y, total - 1)
			);
		// Only rows meeting the clip are painted: clip y 30, height 20 and row height 21 give rows
		// 1 to 3, capped at the number of rows in the window.
		int firstRowInPaint = Math.max(0, rcPaint.y / rowHeight);
		int lastRowInPaint = Math.min(
			lastVisibleIndex - firstVisibleIndex,
			(rcPaint.y + rcPaint.height + rowHeight - 1) / rowHeight
		);
		final int width = rcClient.width;
		for (int row = firstRowInPaint; row <= lastRowInPaint; row++) {
			final int modelIndex = firstVisibleIndex + row;
			// Keeps the index inside the clamped window before reading the snapshot.
			if ((modelIndex < firstVisibleIndex) || (modelIndex > lastVisibleIndex))
				continue;
			IDiffNode node = viewables.get(modelIndex);
			if ((node == null) || node.isDisposed())
				continue;
			int y = row * rowHeight;
			paintRow(gc, node, y, width);
		}
	}

	private void paintRow(GC gc, IDiffNode node, int y, int width) {
		// Row colors are saved and restored so one row's selection or fill colors do not leak into
		// the next.
		Color oldRowBg = gc.getBackground();
		Color oldRowFg = gc.getForeground();

		// Fills one pixel shorter than the row, leaving a line between adjacent fills.
		final int rowH = rowHeight - 1;
		// Selected rows use the focus pair; unselected rows that are not the same get the
		// provider's column-0 background, and the rest stay on the default background.
		if (node.isSelected()) {
			gc.setBackground(bgSelFocus);
			gc.fillRoundRectangle(0, y, width, rowH, Const.ARC.x, Const.ARC.y);
			gc.setForeground(fgSelFocus);
		} else if (!node.isSame()) {
			Color rowBg = rowInfo.getBackground(node, 0);
			if (rowBg != null && !rowBg.isDisposed()) {
				gc.setBackground(rowBg);
				gc.fillRoundRectangle(0, y, width, rowH, Const.ARC.x, Const.ARC.y);
			}
		}

		int x = 0;
		int colIx = 0;
		for (TreeColumn column : header.getColumns()) {
			// paintCell may change the foreground per cell, so it is restored after each column.
			Color oldCellFg = gc.getForeground();
			int colWidth = column.getWidth();
			ColumnType colType = ((ColumnBoss.TreeColumnEx) column).type();
			int offset = 0;
			// Only the EXPAND column is indented; at depth 2 off OSX a 200-pixel cell starts 24
			// pixels right and is 176 wide.
			if (colType == ColumnType.EXPAND)
				offset = depthOffset(node);

			Rectangle rcCell = new Rectangle(x + offset, y, colWidth - offset, rowHeight);
			paintCell(gc, node, colIx, colType, rcCell);
			x += colWidth;
			colIx++;
			gc.setForeground(oldCellFg);
		}

		if (oldRowBg != null)
			gc.setBackground(oldRowBg);
		if (oldRowFg != null)
			gc.setForeground(oldRowFg);
	}

	// Dämpad förgrundsfärg beräknad mot radens bakgrund.
	private Color dimmed(Color fg, Color rowBg) {
		// CellDimming mixes the foreground RGB with the row background RGB, and the owning view's
		// delta color helper turns the result into a Color.
		return sdView.deltaColor().colorFromRgb(
				CellDimming.dim(fg.getRGB(), rowBg.getRGB()));
	}

	private void paintCell(GC gc, IDiffNode node, int colIx, ColumnType colType, Rectangle rcCell) {
		// Skips cells left with no width, such as when the depth indent exceeds the column width.
		if ((rcCell.width <= 0) || (rcCell.height <= 0))
			return;

		gc.setFont(rowInfo.getFont(node, colIx));
		// Clipping keeps text and images inside the cell; it is reset to null on both exits.
		gc.setClipping(rcCell);
		// Selected rows keep the foreground set in paintRow; for others gc.getBackground is the
		// row fill chosen there, which dimming is measured against.
		if (!node.isSelected()) {
			Color fg = rowInfo.getForeground(node, colIx);
			if (fg != null && !fg.isDisposed()) {
				if (rowInfo.isDimmed(node, colIx)) fg = dimmed(fg, gc.getBackground());
				gc.setForeground(fg);
			}
		}

		Image image = rowInfo.getColumnImage(node, colIx);
		String text = rowInfo.getColumnText(node, colIx);
		Point textExtent = gc.stringExtent(text);

		int x = rcCell.x;
		// Arrow space is reserved even for leaf nodes, so their text lines up with siblings that
		// have arrows; the arrow is centered vertically.
		if ((colType == ColumnType.EXPAND) && (arrowImgSize != null)) {
			if (node.hasChildren()) {
				Image arrow;
				if (node.isSelected()) {
					arrow = node.isExpanded() ? imgCollapseSel : imgExpandSel;
				} else {
					arrow = node.isExpanded() ? imgCollapse : imgExpand;
				}
				if ((arrow != null) && !arrow.isDisposed())
					gc.drawImage(arrow, x, rcCell.y + ((rcCell.height - arrowImgSize.y) / 2));
			}
			x += arrowImgSize.x + EXPAND_GAP;
		}

		// Each image is centered vertically and followed by a 6-pixel gap before the text.
		if ((image != null) && !image.isDisposed()) {
			Rectangle rcImage = image.getBounds();
			gc.drawImage(image, x, rcCell.y + ((rcCell.height - rcImage.height) / 2));
			x += rcImage.width + 6;
		}

		// With a delta plan the cell painter draws the whole cell and returns; without one the
		// text is centered, so a 100-pixel cell and 40-pixel text add 30.
		if (colType == ColumnType.DIFFS) {
			DeltasCellPainter.Plan plan = rowInfo.getDeltasPlan(node, colIx);
			if (plan != null) {
				DeltasCellPainter.paint(gc, rcCell, text, plan);
				gc.setClipping((Rectangle) null);
				return;
			}
			x += Math.max(0, (rcCell.width - textExtent.x) / 2);
		}
		gc.drawString(text, x, rcCell.y + ((rcCell.height - textExtent.y) / 2), false);
	
		gc.setClipping((Rectangle) null);
	}

	private Rectangle getRowBounds(IDiffNode node) {
		// Returns a full-width rectangle at y = (row index - first visible) * rowHeight, or an
		// empty rectangle with no model or when the node is outside the window.
		Rectangle rcBounds = tree.getClientArea();
		if (sdModel == null)
			return new Rectangle(0, 0, 0, 0);

		List<IDiffNode> snap = sdModel.getViewableSnapshot();
		final int max = snap.size();
		if (max == 0)
			return new Rectangle(0, 0, 0, 0);

		Point viewRange = visibleRangeForSize(max);

		int rowIx = viewIndexForSnapshot(node, snap);
		if (rowIx < 0)
			return new Rectangle(0, 0, 0, 0);

		int from = Math.max(0, Math.min(viewRange.x, max - 1));
		int to = Math.max(from, Math.min(viewRange.y, max - 1));
		if ((rowIx < from) || (rowIx > to))
			return new Rectangle(0, 0, 0, 0);

		rcBounds.y = (rowIx - from) * rowHeight;
		rcBounds.height = rowHeight;
		return rcBounds;
	}

	private void createHeader() {
		// NO_SCROLL and no items: the Tree only shows its column headers.
		header = new Tree(this, SWT.NO_SCROLL);
		header.setHeaderVisible(true);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		// On GTK the header height is measured with a temporary column, which is disposed right
		// after.
		if (OS.GTK)
			// Tillfällig kolumn medan headerhöjden mäts på GTK
			new TreeColumn(header, 0);

		int headerHeightHint = header.getHeaderHeight();
		if (OS.OSX)
			headerHeightHint++;
		gd.heightHint = headerHeightHint;

		if (OS.GTK)
			header.getColumn(0).dispose();
		header.setLayoutData(gd);
	}

	private void createTree() {
		// Double buffering avoids flicker; NO_BACKGROUND relies on onPaint filling the clip
		// itself.
		tree = new Canvas(this, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}
	
	private void installListeners() {
		tree.addPaintListener(this::onPaint);
		// Keeps the row cache in step with the canvas height.
		tree.addListener(SWT.Resize, e -> refreshCachedVisibleRows());
		// Coordinates are canvas-relative and go to listeners unchanged.
		tree.addListener(SWT.MouseDown, e ->
				fireMouseDown(ITreeEventListener.MouseButton.fromSwt(e.button), new Point(e.x, e.y)));
		tree.addListener(SWT.MenuDetect, e -> fireShowContextMenu(new Point(e.x, e.y)));
	}

	private void refreshCachedVisibleRows() {
		if ((tree != null) && !tree.isDisposed()) {
			int height = tree.getClientArea().height;
			// Height 100 and row height 21 store 4; a disposed or missing canvas resets the cache
			// to -1.
			cachedVisibleRows = (height <= 0 || rowHeight <= 0) ? 0 : height / rowHeight;
		} else {
			cachedVisibleRows = -1;
		}
	}

	private void createToolTip() {
		// Text comes from the cell under the pointer; shouldCreateToolTip shows nothing when no
		// text exists, and the popup appears at once, 16 pixels below the pointer.
		ToolTip toolTip = new DefaultToolTip(tree) {
			@Override
			protected String getText(Event event) {
				String text = TreeView.this.getToolTipText(event);
				return (text != null) ? text : super.getText(event);
			}

			@Override
			protected boolean shouldCreateToolTip(Event event) {
				if (!super.shouldCreateToolTip(event))
					return false;
				return (getText(event) != null);
			}
		};
		toolTip.setPopupDelay(0);
		toolTip.setShift(new Point(0, 16));
	}

	/**
	 * Needs both a column and a node under the pointer; the column index is found by identity,
	 * then the provider supplies the text.
	 */
	private String getToolTipText(Event event) {
		if ((rowInfo == null) || (sdModel == null))
			return null;

		TreeColumn hitColumn = hitTestColumn(event.x);
		if (hitColumn == null)
			return null;

		IDiffNode node = hitTestNode(event.y);
		if (node == null)
			return null;

		int colIx = 0;
		for (TreeColumn column : getColumns()) {
			if (column == hitColumn)
				return rowInfo.getColumnToolTipText(node, colIx);
			colIx++;
		}
		return null;
	}

	// Använder editorns typsnittshöjd för headern och raderna.
	private void updateFont() {
		// Takes the height of the editor font's first FontData and applies it to every FontData of
		// the header font, keeping the header's face and style.
		FontData[] prefData = JFaceResources.getFont("com.garmedor.ui.editorFont").getFontData();
		FontData[] base = header.getFont().getFontData();
		for (FontData datum : base) 
			datum.setHeight(prefData[0].getHeight());

		// Ersätt det tidigare skapade typsnittet.
		if ((treeFont != null) && !treeFont.isDisposed())
			treeFont.dispose();
		treeFont = new Font(getDisplay(), base);
		header.setFont(treeFont);

		// Uppdatera radhöjd, radcache och headerlayout.
		rowHeight = header.getItemHeight() + (OS.OSX ? 4 : 1);
		// The cache is reset before recomputing so a failed recompute never keeps rows from the
		// old row height.
		cachedVisibleRows = -1;
		refreshCachedVisibleRows();
		refreshHeaderLayout();
		redrawNow();
	}

	private void initSelectionColors() {
		Display display = getDisplay();
		boolean osx = OS.OSX;
		// OSX uses title colors for selection, other platforms the list selection colors.
		bgSelected = display.getSystemColor(osx ? SWT.COLOR_TITLE_INACTIVE_BACKGROUND : SWT.COLOR_LIST_SELECTION);
		bgSelFocus = display.getSystemColor(osx ? SWT.COLOR_TITLE_BACKGROUND : SWT.COLOR_LIST_SELECTION);
		fgSelected = display.getSystemColor(osx ? SWT.COLOR_TITLE_FOREGROUND : SWT.COLOR_LIST_SELECTION_TEXT);
		fgSelFocus = display.getSystemColor(osx ? SWT.COLOR_WHITE : SWT.COLOR_LIST_SELECTION_TEXT);
	}

	private void loadArrowImages() {
		// arrowImgSize is measured from the collapse and expand images only, not from the selected
		// variants.
		imgExpand = ImageCache.getImage(StructPlugin.getPluginId(), StructImageConst.ARROW_EXPAND());
		imgExpandSel = ImageCache.getImage(StructPlugin.getPluginId(), StructImageConst.ARROW_EXPAND_SEL());
		imgCollapse = ImageCache.getImage(StructPlugin.getPluginId(), StructImageConst.ARROW_COLLAPSE());
		imgCollapseSel = ImageCache.getImage(StructPlugin.getPluginId(), StructImageConst.ARROW_COLLAPSE_SEL());
		if (imgCollapse != null && imgExpand != null) {
			Rectangle b1 = imgCollapse.getBounds();
			int w = b1.width;
			int h = b1.height;
			Rectangle b2 = imgExpand.getBounds();
			w = Math.max(w, b2.width);
			h = Math.max(h, b2.height);
			arrowImgSize = new Point(w, h);
		} else {
			arrowImgSize = null;
		}
	}

	void fireMouseDown(ITreeEventListener.MouseButton button, Point location) {
		// Called from the canvas MouseDown listener; only ITreeEventListener entries are notified.
		Object[] listeners = this.listeners.getListeners();
		for (Object o : listeners) {
			if (o instanceof ITreeEventListener) {
				((ITreeEventListener) o).mouseDown(button, location);
			}
		}
	}

	void fireShowContextMenu(Point location) {
		// Called from the canvas MenuDetect listener; the canvas is passed as the menu's parent
		// control.
		Object[] listeners = this.listeners.getListeners();
		for (Object o : listeners) {
			if (o instanceof ITreeEventListener) {
				((ITreeEventListener) o).showContextMenu(tree, location);
			}
		}
	}

	/**
	 * Null when the collapse or expand image could not be loaded.
	 */
	public Point arrowImgSize() {
		return arrowImgSize;
	}

}
