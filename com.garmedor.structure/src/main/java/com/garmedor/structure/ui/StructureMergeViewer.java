/*
 * Shows compared structures as side-by-side trees, one per role (ancestor, first, second), and
 * keeps those trees in step. Selection events, vertical scrolling and global preference changes
 * all pass through here. A selection made in one tree is copied to the trees of the other roles. A
 * shared common scroll bar position is mapped onto each tree, and diff navigation walks the
 * visible elements of the FIRST tree. The ancestor tree takes part only in three-way comparisons.
 * updateContent resets the viewers, installs content providers and gives each viewer its
 * structure; the cached selection and viewable-element list must be dropped whenever selection or
 * content changes.
 */
package com.garmedor.structure.ui;

import com.garmedor.CompareInput;
import com.garmedor.DiffType;
import com.garmedor.IInput;
import com.garmedor.IMergeTreeNode;
import com.garmedor.IStructure;
import com.garmedor.InputType;
import com.garmedor.MissingElement;
import com.garmedor.PrefHelper;
import com.garmedor.PrefKey;
import com.garmedor.Role;
import com.garmedor.StructureException;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFolderFilter;
import com.garmedor.structure.FolderFilter$Target;
import com.garmedor.structure.IStructureInput;
import com.garmedor.structure.MergeTree;
import com.garmedor.structure.StructureMergeSelection;
import com.garmedor.structure.StructureMessages;
import com.garmedor.structure.TreeHelper;
import com.garmedor.structure.internal.t;
import com.garmedor.structure.internal.ui.a;
import com.garmedor.structure.internal.ui.an;
import com.garmedor.structure.internal.ui.ao;
import com.garmedor.structure.internal.ui.aq;
import com.garmedor.structure.internal.ui.v;
import com.garmedor.structure.internal.ui.w;
import com.garmedor.ui.DiffColor;
import com.garmedor.ui.DiffPart;
import com.garmedor.ui.IComparisonSummary;
import com.garmedor.ui.IComparisonSummaryActionProvider;
import com.garmedor.ui.MergeTreeEventHandler;
import com.garmedor.ui.MergeViewer;
import com.garmedor.ui.printing.IPrintable;
import com.garmedor.ui.printing.IPrinter;
import com.norvabex.ObjectHelper;
import com.norvabex.ui.StatusLineHelper;
import com.norvabex.util.ArrayListHelper;
import com.norvabex.util.Constants;
import com.norvabex.util.OSHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public abstract class StructureMergeViewer extends MergeViewer implements IComparisonSummaryActionProvider, IPrintable {

  public static final String STRUCTURE_FILTER = "STRUCTURE_FILTER"; //$NON-NLS-1$
  public static final String VIEWABLE_ELEMENTS = "VIEWABLE_ELEMENTS"; //$NON-NLS-1$
  /**
   * Lazily built snapshot of the FIRST tree's viewable elements, read by scrollViewerTo; null
   * means stale, and clearCachedViewableElements resets it on reset and on a CONTENT property
   * change.
   */
  private Object[] viewableElements;

  /**
   * Registered on the global preference store in the constructor and removed in handleDispose. For
   * a known session key it may raise a compare-required alert when the comparison's own store
   * disagrees with the changed store, and it pushes the folders-first setting straight into each
   * active tree's comparator.
   */
  private final IPropertyChangeListener propertyChangeListener = new IPropertyChangeListener() {
    @Override
    public void propertyChange(final PropertyChangeEvent event) {
      final Control control = getControl();
      // Events can still arrive after the viewer is disposed; touching its trees then would fail,
      // so they are dropped.
      if (control == null || control.isDisposed()) {
        return;
      }

      final String property = event.getProperty();
      final PrefKey key = PrefKey.fromString(property);
      // Properties with no matching PrefKey are ignored.
      if (key == null) {
        return;
      }
      String alertMessage = null;

      final IPreferenceStore store = getCompositeInput().preferences();

      if (key.isSession()) {
        // The alert is only considered when this comparison's stored value differs from the value
        // in the store that fired the event.
        if (!ObjectHelper.equals(
          store.getString(property), ((IPreferenceStore)event.getSource()).getString(property))) {
          if (shouldShowCompareAlert(event)) {
            alertMessage = StructureMessages.StructureMergeViewer_globalPropertyChangeNotConsumed;
          }
        }

        if (property.equals(PrefKey.D_LIST_FOLDERS_FIRST.toString())) {
          for (final Role role : Role.values()) {
            // ANCESTOR is skipped in two-way mode, where its tree is not in use.
            if (role != Role.ANCESTOR || isThreeWay()) {
              final Tree tree = getViewer(role).getTree();
              TreeColumnManager.get(tree).getViewerComparator().setListFoldersFirst((Boolean)event.getNewValue());
            }
          }
        }
      }

      if (alertMessage == null) {
        return;
      }

      final Display display = control.getDisplay();
      // The alert touches widgets, so off the UI thread it runs synchronously on the display
      // thread; the one-element array carries the message into the Runnable because alertMessage
      // is reassigned and cannot be captured directly.
      if (!Thread.currentThread().equals(display.getThread())) {
        final String[] messages = new String[] { alertMessage };
        display.syncExec(new Runnable() {
          @Override
          public void run() {
            getController().alerts().showCompareRequired(true, event, messages[0]);
          }
        });
        return;
      }

      getController().alerts().showCompareRequired(true, event, alertMessage);
    }
  };

  /**
   * True while doVerticalScroll moves the trees, so that syncViewport ignores the scroll changes
   * those moves cause instead of feeding them back.
   */
  private boolean scrolling;
  /**
   * Last redraw state pushed to the trees; setTreeRedraw compares against it to skip repeated
   * calls.
   */
  private boolean treeRedraw;
  /**
   * Wrapper around the FIRST tree's selection, built lazily by getSelection; both setSelection
   * methods clear it so a stale wrapper is never returned afterwards.
   */
  private IStructuredSelection cachedSelection;
  /**
   * Installed on each tree through installSelectionListener. While propagating, it detaches from
   * the source viewer and sets handling, so selections pushed into other viewers cannot re-enter
   * it; the finally block re-attaches it even if propagation throws.
   */
  private final ISelectionChangedListener selectionListener = new ISelectionChangedListener() {
    private boolean handling = false;

    @Override
    public void selectionChanged(final SelectionChangedEvent e) {
      if (handling) {
        return;
      }

      final TreeViewer viewer = (TreeViewer)e.getSelectionProvider();
      viewer.removeSelectionChangedListener(this);
      handling = true;
      try {
        setSelection(e);
      } finally {
        handling = false;
        viewer.addSelectionChangedListener(this);
      }
    }
  };

  /**
   * treeRedraw starts true, matching the redraw state of a new SWT control. The global listener
   * registered here is removed in handleDispose; otherwise the global store would keep calling
   * into a disposed viewer.
   */
  public StructureMergeViewer(final Composite parent) {
    super(parent, SWT.NONE);
    treeRedraw = true;
    PrefHelper.getGlobalPrefs().addPropertyChangeListener(propertyChangeListener);
  }

  /**
   * The listener also goes on every role's tree, ancestor included, so focus changes inside the
   * trees reach it as well.
   */
  @Override
  public void addFocusListener(final FocusListener listener) {
    super.addFocusListener(listener);

    for (final Role role : Role.values()) {
      final Tree tree = getViewer(role).getTree();
      tree.addFocusListener(listener);
    }
  }

  /**
   * One tree can serve several roles, as reported by its TreeColumnManager, so after a tree is
   * checked all of its roles are marked done. Example: in two-way mode ANCESTOR is preset done; if
   * the FIRST tree reports FIRST and SECOND, only that one tree is examined. The result is true
   * only when no examined tree has top-level items.
   */
  public boolean areAllTreesEmpty() {
    final boolean[] done = new boolean[Role.count()];
    if (!isThreeWay()) {
      done[Role.ANCESTOR.index()] = true;
    }

    for (int i = 0; i < done.length; i++) {
      if (!done[i]) {
        final aq viewer = getViewer(Role.fromIndex(i));
        final Tree tree = viewer.getTree();
        if (tree.getItemCount() > 0) {
          return false;
        }
        for (final Role role : TreeColumnManager.get(tree).getRoles()) {
          done[role.index()] = true;
        }
      }
    }

    return true;
  }

  /**
   * Call whenever the FIRST tree's content changes, so that getViewableElements rebuilds the list
   * on its next call.
   */
  public void clearCachedViewableElements() {
    viewableElements = null;
  }

  protected void createBirdsEye(final Composite parent) {
    birdsEye = new a(parent, this);
  }

  @Override
  protected StructureContentArea createContentArea(final Composite parent, final Role role) {
    return new StructureContentArea(parent, SWT.NONE, this, role);
  }

  @Override
  protected void createControl() {
    super.createControl();
    getController().getFilterManager().a(this);
  }

  protected Layout createControlLayout() {
    return new v(this);
  }

  @Override
  protected void createControls(final Composite parent) {
    super.createControls(parent);
    new an(this);
  }

  protected MergeTreeEventHandler createMergeTreeEventHandler() {
    return new w(this);
  }

  /**
   * Each subclass supplies the column manager; this class reaches it through
   * TreeColumnManager.get(tree) for roles, focus role, sorting and column sizes.
   */
  public abstract TreeColumnManager createTreeColumnManager();

  /**
   * Only viewers that already have a content provider are cleared, because JFace's setInput
   * requires one. Afterwards the item-limit alert is hidden, the centers are redrawn and the
   * summary is dropped, so no state from the previous comparison remains before new content loads.
   */
  private void resetViewers() {
    clearCachedViewableElements();

    for (final Role role : Role.values()) {
      final aq viewer = getViewer(role);
      if (viewer.getContentProvider() != null) {
        viewer.setInput(null);
      }
    }
    getAlerts().showTreeItemLimit(false);

    redrawCenters();

    setSummary(null);
  }

  @Override
  protected void doVerticalScroll(final int pos1, final int pos2, final int pos3, final Control control) {
    // pos1, pos2 and pos3 are the ancestor, first and second positions in common-scroll-bar units.
    // A null control marks a request that should move every tree.
    if (isSyncedVScrolling() || control == null) {
      double offsetFactor = 1.0;
      final ScrollBar scrollBar = getCommonScrollBar();
      // offsetFactor turns common-bar units into a fraction of the range. Example: maximum 110 and
      // thumb 10 give a range of 100, so pos 50 times 0.01 scrolls each tree to 50% of its own
      // range.
      final int range = scrollBar.getMaximum() - scrollBar.getThumb();
      if (range > 0) {
        offsetFactor = 1F / range;
      }

      // Set while the trees move so that their own scroll events do not re-enter through
      // syncViewport; the finally block resets it.
      scrolling = true;
      try {
        final boolean[] done = new boolean[Role.count()];
        final int[] positions = new int[done.length];
        if (!isThreeWay()) {
          done[Role.ANCESTOR.index()] = true;
        } else {
          // The ancestor position is recorded only in three-way mode; in two-way mode that slot is
          // marked done instead.
          positions[Role.ANCESTOR.index()] = pos1;
        }
        positions[Role.FIRST.index()] = pos2;
        positions[Role.SECOND.index()] = pos3;

        for (int i = 0; i < done.length; i++) {
          if (!done[i]) {
            final aq viewer = getViewer(Role.fromIndex(i));
            scrollViewerTo(viewer, positions[i], offsetFactor);
            // A tree serving several roles is scrolled once, and all of its roles are then marked
            // done.
            for (final Role role : TreeColumnManager.get(viewer.getTree()).getRoles()) {
              done[role.index()] = true;
            }
          }
        }
      } finally {
        scrolling = false;
      }
    }

    super.doVerticalScroll(pos1, pos2, pos3, control);
  }

  private void scrollViewerTo(final aq viewer, final int pos, final double offsetFactor) {
    final Tree tree = viewer.getTree();
    final ScrollBar scrollBar = tree.getVerticalBar();

    // Scales the fraction from doVerticalScroll onto this tree's own scrollable range.
    final double position = (scrollBar.getMaximum() - scrollBar.getThumb()) * offsetFactor * pos;

    // On GTK the tree's scroll bar is set directly, and a Selection event is sent so that
    // listeners react as if the user had scrolled.
    if (OSHelper.IS_GTK) {
      scrollBar.setSelection((int)Math.round(position));
      scrollBar.notifyListeners(SWT.Selection, null);
      return;
    }

    final int range = scrollBar.getMaximum() - scrollBar.getMinimum();
    TreeItem item = null;
    if (range > 0) {
      final int count;
      Object[] elements = null;
      // On Carbon the count comes from the tree itself. Elsewhere the cached viewable elements
      // give both the count and, below, the element to look up.
      if (OSHelper.IS_CARBON) {
        count = tree.getViewableCount();
      } else {
        elements = getViewableElements();
        count = elements.length;
      }
      // Maps the scroll position to an element index. Example: count 200, range 400, minimum 0 and
      // position 150 give 75, so the 76th viewable element becomes the top item. An out-of-range
      // index leaves the tree where it is.
      final int itemSelection = (int)Math.round(count / (double)range * (position - scrollBar.getMinimum()));
      if (itemSelection >= 0 && itemSelection < count) {
        // On macOS the index is used as a row; elsewhere the element at that index is mapped to
        // its tree item.
        if (OSHelper.IS_MACOSX) {
          item = tree.getItemAtRow(itemSelection); // row index
        } else {
          item = (TreeItem)viewer.testFindItem(elements[itemSelection]); // item index
        }
      }
    }

    if (item != null) {
      tree.setTopItem(item);
    }
  }

  /**
   * Finishes the progress monitor and clears its cancel flag so the next comparison does not start
   * cancelled. It then shows the done message, notifies difference listeners, marks the comparison
   * finished and refreshes the common scroll bar, since the trees' sizes may have changed.
   */
  public void endDiffUpdate() {
    final IStatusLineManager statusLineManager = getStatusLineManager();
    final IProgressMonitor progressMonitor = statusLineManager.getProgressMonitor();
    progressMonitor.done();
    progressMonitor.setCanceled(false);
    StatusLineHelper.setTimedMessage(statusLineManager, getDoneMessage());
    fireDifferencesChanged();
    final CompareInput compareInput = getCompareInput();
    compareInput.setComparisonInProgress(false);
    compareInput.fireDone();

    updateCommonScrollBar();
  }

  protected void fillContextMenu(final IMenuManager manager) {
    manager.add(new Separator("additions")); //$NON-NLS-1$
  }

  /**
   * Fires the selection and selected-diff events first. The status line shows a timed count only
   * for more than one selected element; a null or single selection clears it.
   */
  private void notifySelectionChanged() {
    final IStructuredSelection selection = getSelection();
    fireSelectionChanged(new SelectionChangedEvent(this, selection));
    fireSelectedDiffChanged();

    final IStatusLineManager statusLineManager = getController().getActionBars().getStatusLineManager();
    final int count = selection == null ? 0 : selection.size();
    if (count > 1) {
      StatusLineHelper.setTimedMessage(statusLineManager,
        NLS.bind(StructureMessages.StructureMergeViewer_selectionCount, Integer.toString(count)));
    } else {
      statusLineManager.setMessage(""); //$NON-NLS-1$
    }
  }

  public StructureAlerts getAlerts() {
    return (StructureAlerts)getController().alerts();
  }

  @Override
  public a getBirdsEye() {
    return (a)super.getBirdsEye();
  }

  /**
   * The result is 50 pixels, or 42 on macOS.
   */
  public int getCenterWidth(final int controlWidth) {
    int extraWidth = 0;
    if (OSHelper.IS_MACOSX) {
      extraWidth = 8;
    }
    return 50 - extraWidth;
  }

  /**
   * The color follows the display diff type and direction of this node in this role, mapped to an
   * RGB for the part and then to a Color through getDiffColor.
   */
  public Color getColor(final Role role, final IMergeTreeNode node, final DiffPart part) {
    final RGB rgb = DiffColor.getColor(getDisplayDiffTypeAndDirection(role, node), part, false);
    return getDiffColor().getColor(rgb);
  }

  @Override
  public StructureContentArea getContentArea(final Role role) {
    return (StructureContentArea)super.getContentArea(role);
  }

  /**
   * getModelScrollBar measures this scrollable when it chooses the bar that the common scroll bar
   * mirrors.
   */
  protected Scrollable getContentAreaScrollable(final Role role) {
    return getViewer(role).getTree();
  }

  protected byte[] getContents(final Role role, final boolean fromMemory) {
    return null;
  }

  @Override
  public StructureMergeController getController() {
    return (StructureMergeController)super.getController();
  }

  /**
   * Uses the filtered view; the overload below lets callers ignore filters.
   */
  public int getDisplayDiffTypeAndDirection(final Role role, final IMergeTreeNode node) {
    return getDisplayDiffTypeAndDirection(role, node, true);
  }

  public int getDisplayDiffTypeAndDirection(final Role role, final IMergeTreeNode node, final boolean checkFilters) {
    return DiffColor.getDisplayDiffTypeAndDirection(role, node, checkFilters);
  }

  protected abstract String getDoneMessage();

  public TreeViewer getFirstViewer() {
    return getContentArea(Role.FIRST).getViewer();
  }

  /**
   * When the content area itself has focus, the tree's column manager decides which role inside it
   * has focus, because one tree may show several roles. Otherwise the base class's role stands,
   * and a null role stays null.
   */
  @Override
  public Role getFocusRole() {
    Role role = super.getFocusRole();
    if (role != null) {
      final StructureContentArea contentArea = getContentArea(role);
      if (contentArea.isFocusControl()) {
        final aq viewer = contentArea.getViewer();
        final Tree tree = viewer.getTree();
        role = TreeColumnManager.get(tree).getFocusRole();
      }
    }

    return role;
  }

  /**
   * Returns null when no role has focus.
   */
  public TreeViewer getFocusViewer() {
    final Role role = getFocusRole();
    if (role != null) {
      return getViewer(role);
    }

    return null;
  }

  public Image getImage(final Role role, final Object element) {
    // The label provider must be a MergeLabelProvider; any other provider makes this cast throw.
    return ((MergeLabelProvider)getViewer(role).getLabelProvider()).getImage(element);
  }

  @Override
  public MergeTree getMergeTree() {
    return (MergeTree)super.getMergeTree();
  }

  /**
   * Chooses the vertical bar with the largest range among the active trees that can actually
   * scroll, meaning range minus thumb is above zero. In vertical orientation only the FIRST tree
   * is checked, and the loop stops after one pass. Example: FIRST has range 300 and thumb 50,
   * SECOND has range 500 and thumb 600; SECOND cannot scroll, so FIRST wins. A negative range
   * counts as 0. The result is null when no tree can scroll.
   */
  protected ScrollBar getModelScrollBar() {
    ScrollBar bestScrollBar = null;
    int bestRange = 0;
    boolean isVertical = isOrientation(SWT.VERTICAL);
    boolean isThreeWay = isThreeWay();
    for (final Role candidate : Role.values()) {
      final Role role = isVertical ? Role.FIRST : candidate;

      Scrollable tree = null;
      if (role != Role.ANCESTOR || isThreeWay) {
        tree = getContentAreaScrollable(role);
      }

      if (tree != null) {
        final ScrollBar scrollBar = tree.getVerticalBar();

        if (scrollBar != null) {
          int range = scrollBar.getMaximum() - scrollBar.getMinimum();
          if (range < 0) {
            range = 0;
          }
          // The strict comparison keeps the earlier role when two ranges tie.
          if (bestRange < range && range - scrollBar.getThumb() > 0) {
            bestRange = range;
            bestScrollBar = scrollBar;
          }
        }
      }

      if (isVertical) {
        break;
      }
    }
    return bestScrollBar;
  }

  @Override
  public IStructuredSelection getSelection() {
    if (cachedSelection == null) {
      final IStructuredSelection selection = (IStructuredSelection)getViewer(Role.FIRST).getSelection();
      cachedSelection = new StructureMergeSelection(selection);
    }
    return cachedSelection;
  }

  public w getStructureMergeTreeEventHandler() {
    return (w)getMergeTreeEventHandler();
  }

  @Override
  public IComparisonSummary getSummary() {
    // When the base class has no summary, the controller creates one on each call; this method
    // does not keep it.
    IComparisonSummary summary = super.getSummary();

    if (summary == null) {
      summary = getController().createComparisonSummary(true);

    }

    return summary;
  }

  @Override
  public boolean getUseCommonScrollBar() {
    // On macOS the common scroll bar is never used, whatever the base class decides.
    if (OSHelper.IS_MACOSX) {
      return false;
    }
    return super.getUseCommonScrollBar();
  }

  /**
   * Computed once from the FIRST tree and reused by scrollViewerTo until
   * clearCachedViewableElements drops it.
   */
  public Object[] getViewableElements() {
    if (viewableElements == null) {
      viewableElements = TreeHelper.getViewableElements(getViewer(Role.FIRST).getTree());
    }

    return viewableElements;
  }

  /**
   * A Role resolves directly and a Tree is matched by identity against each role's viewer; any
   * other object, including null, gives null.
   */
  public TreeViewer getViewer(final Object o) {
    if (o instanceof Role) {
      return getViewer((Role)o);
    } else if (o instanceof Tree) {
      final Tree tree = (Tree)o;
      for (final Role role : Role.values()) {
        final TreeViewer viewer = getViewer(role);
        if (viewer.getTree() == tree) {
          return viewer;
        }
      }
      return null;
    }

    return null;
  }

  public aq getViewer(final Role role) {
    return getContentArea(role).getViewer();
  }

  /**
   * Matches by identity; a viewer that belongs to no role gives null.
   */
  public Role getViewerRole(final AbstractTreeViewer viewer) {
    for (final Role role : Role.values()) {
      if (viewer == getViewer(role)) {
        return role;
      }
    }

    return null;
  }

  @Override
  protected void handleDispose(final DisposeEvent event) {
    PrefHelper.getGlobalPrefs().removePropertyChangeListener(propertyChangeListener);

    super.handleDispose(event);
  }

  @Override
  protected void handleMouseWheel(final Event event) {
    super.handleMouseWheel(event);
    if (event.doit && event.widget instanceof Tree && isCommonScrollBarVisible()) {
      final ScrollBar scrollBar = getCommonScrollBar();
      scrollBar.setSelection(scrollBar.getSelection() + scrollBar.getIncrement() * (event.count > 0 ? -1 : 1));
      scrollBar.notifyListeners(SWT.Selection, null);
      event.doit = false;
    }
  }

  /**
   * An empty element array makes findDiff start at the very first element and search forward in
   * peek mode. The selection is left unchanged, and the first element itself can count as a match.
   */
  public boolean hasDiffs(final int minDiff) {
    return findDiff(Constants.EMPTY_OBJECT_ARRAY, 1, true, minDiff);
  }

  public void installSelectionListener(final TreeViewer viewer) {
    viewer.addSelectionChangedListener(selectionListener);
  }

  /**
   * The first column whose text matches, in any tree, decides the result; a column is visible when
   * its width is above zero. If no column matches, the result is false.
   */
  public boolean isColumnVisible(final String columnText) {
    for (final Role role : Role.values()) {
      final Tree tree = getViewer(role).getTree();
      for (final TreeColumn column : tree.getColumns()) {
        if (columnText.equals(column.getText())) {
          return column.getWidth() > 0;
        }
      }
    }

    return false;
  }

  /**
   * The node's parent is passed along so the filter can judge the node in its tree position for
   * that role's viewer.
   */
  public boolean isNodeVisible(final IMergeTreeNode node, final Role role) {
    return getController().getFilterManager().b().select(getViewer(role),
                                                             node.getParent(),
                                                             node);
  }

  /**
   * Answers from the cached wrapper when there is one; otherwise it asks the FIRST tree directly
   * rather than building a wrapper.
   */
  public boolean isSelectionEmpty() {
    if (cachedSelection != null) {
      return cachedSelection.isEmpty();
    }

    final aq viewer = getViewer(Role.FIRST);
    final Tree tree = viewer.getTree();

    return tree.isSelectionEmpty();
  }

  /**
   * Passing null makes findDiff start from the current selection.
   */
  protected boolean nextDiff(final int index, final boolean peek, final int minDiff) {
    return findDiff(null, index, peek, minDiff);
  }

  // A direction of 1 searches forward, anything else backward.
  private boolean findDiff(Object[] elements, final int index, final boolean peek, final int minDiff) {
    // Walks the FIRST tree's element list. When there is a selection, the anchor is the last
    // selected element going forward or the first going backward, and it is skipped so the search
    // moves past the selection. With no selection, the search starts at the very first or last
    // element, which can itself match. Unless peek is set, the match becomes the new selection.
    final Role role = Role.FIRST;
    final aq viewer = getViewer(role);
    final Tree tree = viewer.getTree();

    if (elements == null) {
      final IStructuredSelection selection = getSelection();
      elements = selection.toArray();
    }

    final IMergeTreeNode anchor;
    boolean excludeAnchor = false;

    final Object[] sourceElements = TreeHelper.getElements(tree, false);
    // An empty tree has no differences.
    if (sourceElements.length == 0) {
      return false;
    }
    final List<Object> list = new ArrayList<Object>(sourceElements.length);
    ArrayListHelper.addAll((ArrayList)list, sourceElements);

    int start;
    if (elements.length != 0) {
      if (index == 1) {
        anchor = (IMergeTreeNode)elements[elements.length - 1];
      } else {
        anchor = (IMergeTreeNode)elements[0];
      }
      // If the anchor is not in the list, start is -1: a forward search continues from the first
      // element, and a backward search stops after testing the anchor.
      start = list.indexOf(anchor);
      excludeAnchor = true;
    } else {
      // Start at beginning (or end).
      if (index == 1) {
        start = 0;
        anchor = (IMergeTreeNode)list.get(start);
      } else {
        start = list.size() - 1;
        anchor = (IMergeTreeNode)list.get(start);
      }
      excludeAnchor = false;
    }

    final boolean pairwise = !isThreeWay();

    IMergeTreeNode element = anchor;
    while (element != null) {
      int diff = getDisplayDiffTypeAndDirection(role, element);
      if (pairwise && (diff & 3) == DiffType.DIFFERENT.value() && (diff & 0xc) == 0) {
        // In two-way mode a difference without direction bits gets all of them.
        diff |= 0x1c;
      }
      // minDiff -1 accepts any non-SAME value; otherwise every bit of minDiff must be present.
      // Example: diff 0x1d with minDiff 0x8 matches because 0x1d & 0x8 is 0x8, while diff 0x05
      // does not.
      if (diff != DiffType.SAME.value() && (minDiff == -1 || (diff & minDiff) == minDiff)) {
        // Only an anchor taken from the selection is skipped; a start element chosen for lack of a
        // selection can match.
        if (!(element == anchor && excludeAnchor)) {
          if (!peek) {
            final StructureMergeSelection selection = new StructureMergeSelection(element);
            setSelection(selection);
          }

          return true;
        }
      }

      // Steps one element in the search direction and ends the loop at either end of the list.
      if (index == 1) {
        start++;
        if (start < list.size()) {
          element = (IMergeTreeNode)list.get(start);
        } else {
          element = null;
        }
      } else {
        start--;
        if (start >= 0) {
          element = (IMergeTreeNode)list.get(start);
        } else {
          element = null;
        }
      }
    }

    return false;
  }

  public void print(final IPrinter printer, final IProgressMonitor monitor) {
    // Hands the inherited print an object built from this viewer, the printer and the monitor.
    print(new ao(this, printer, monitor));
  }

  @Override
  protected boolean propertyChange(final PropertyChangeEvent event) {
    boolean handled = true;
    final String property = event.getProperty();
    if (property.equals("CONTENT")) { //$NON-NLS-1$
      clearCachedViewableElements();
    } else {
      handled = super.propertyChange(event);
    }

    return handled;
  }

  /**
   * Redraws every role's tree except the given one; passing null redraws them all.
   */
  public void redrawTrees(final Control tree) {
    for (final Role role : Role.values()) {
      final Tree otherTree = getViewer(role).getTree();
      if (otherTree != tree) {
        otherTree.redraw();
      }
    }
  }

  @Override
  public void removeFocusListener(final FocusListener listener) {
    super.removeFocusListener(listener);

    for (final Role role : Role.values()) {
      final Tree tree = getViewer(role).getTree();
      tree.removeFocusListener(listener);
    }
  }

  /**
   * Covers only active roles, and trees without a column manager are skipped.
   */
  public void resizeColumns() {
    for (final Role role : Role.values()) {
      if (role != Role.ANCESTOR || isThreeWay()) {
        final Tree tree = getViewer(role).getTree();
        final TreeColumnManager columnManager = TreeColumnManager.get(tree);
        if (columnManager != null) {
          columnManager.resizeColumns();
        }
      }
    }
  }

  public void resizeColumns(final String columnText) {
    for (final Role role : Role.values()) {
      if (role != Role.ANCESTOR || isThreeWay()) {
        final Tree tree = getViewer(role).getTree();
        final TreeColumnManager columnManager = TreeColumnManager.get(tree);
        if (columnManager != null) {
          columnManager.resizeColumns();
        }
      }
    }
  }

  /**
   * Covers every role, ancestor included. The SWT tree's selection is set directly, and SWT sends
   * no selection event for that.
   */
  public void scrollTreesToTop() {
    for (final Role role : Role.values()) {
      final Tree tree = getViewer(role).getTree();

      if (tree.getItemCount() > 0) {
        final TreeItem item = tree.getItem(0);
        tree.showItem(item);
        tree.setSelection(item);
      }
    }
  }

  public void setColumnVisible(final String columnText, final boolean visible) {
    resizeColumns(columnText);
  }

  public void setExpanded(final Object element, final boolean expanded) {
    final w listener = getStructureMergeTreeEventHandler();
    listener.a(element, expanded);
  }

  /**
   * The cache is cleared before the FIRST viewer changes, so getSelection rebuilds the wrapper
   * from the new state; the listener on FIRST mirrors the change to the other trees.
   */
  public void setSelection(final ISelection selection, final boolean reveal) {
    cachedSelection = null;
    final aq viewer = getViewer(Role.FIRST);
    viewer.setSelection(selection, reveal);
  }

  /**
   * Copies the origin tree's selection to every tree that does not already cover one of the
   * origin's roles, since one tree may serve several roles.
   */
  protected void setSelection(final SelectionChangedEvent event) {
    final TreeViewer origin = (TreeViewer)event.getSelectionProvider();
    final Tree originTree = origin.getTree();
    final IStructuredSelection selection = (IStructuredSelection)origin.getSelection();

    final Role[] roles = TreeColumnManager.get(originTree).getRoles();

    final boolean[] done = new boolean[Role.count()];
    for (final Role role : roles) {
      done[role.index()] = true;
    }

    // a viewer will never synchronize with the viewers of the ancestor
    // tree in the two-way mode.
    if (!isThreeWay()) {
      done[Role.ANCESTOR.index()] = true;
    }

    for (int i = 0; i < done.length; i++) {
      if (!done[i]) {
        final aq viewer = getViewer(Role.fromIndex(i));

        viewer.setSelection(selection);
      }
    }

    browseManager.activateActions(true);

    // While the centers, scroll bar and birds-eye view redraw and listeners are notified,
    // getSelection returns this wrapper.
    final IStructuredSelection newSelection = cachedSelection = new StructureMergeSelection(selection);

    try {
      redrawCenters();

      updateCommonScrollBar();

      final a birdsEye = getBirdsEye();
      birdsEye.redraw();

      // Reassigned because the steps above may reset the field, and the listeners notified next
      // must see this selection. The finally block clears it so later reads come from the FIRST
      // tree again.
      cachedSelection = newSelection;

      notifySelectionChanged();
    } finally {
      cachedSelection = null;
    }
  }

  public void setTreeRedraw(final boolean treeRedraw) {
    // The same value is a no-op; otherwise only active, undisposed trees receive the new redraw
    // state.
    if (this.treeRedraw == treeRedraw) {
      return;
    }

    this.treeRedraw = treeRedraw;

    for (final Role role : Role.values()) {
      if (role != Role.ANCESTOR || isThreeWay()) {
        final Tree tree = getViewer(role).getTree();
        if (tree != null && !tree.isDisposed()) {
          tree.setRedraw(treeRedraw);
        }
      }
    }
  }

  /**
   * Runs when one tree scrolls on its own. The tree's fraction is turned into a common-bar
   * position, and every tree is scrolled to it. Example: selection 40, maximum 110 and thumb 10
   * give 0.4; a common bar with maximum 210 and thumb 10 then gets pos 80. The null control makes
   * doVerticalScroll move every tree.
   */
  public void syncViewport(final Composite source) {
    if (!isSyncedVScrolling()) {
      return;
    }

    // Ignored while doVerticalScroll is moving the trees, to avoid feedback.
    if (scrolling) {
      return;
    }

    final ScrollBar sourceScrollBar = source.getVerticalBar();
    double offsetFactor = 0.0;
    final int range = sourceScrollBar.getMaximum() - sourceScrollBar.getThumb();
    if (range > 0) {
      offsetFactor = (float)sourceScrollBar.getSelection() / range;
    }

    final ScrollBar targetScrollBar = getCommonScrollBar();
    final int pos = (int)Math.round((targetScrollBar.getMaximum() - targetScrollBar.getThumb()) * offsetFactor);
    doVerticalScroll(pos, pos, pos, null);

    targetScrollBar.setSelection(pos);
    targetScrollBar.notifyListeners(SWT.Selection, null);
  }

  /**
   * Copies the range, thumb and selection of the bar chosen by getModelScrollBar into the common
   * scroll bar.
   */
  public void updateCommonScrollBar() {
    if (!syncedVScrolling) {
      return;
    }

    final ScrollBar scrollBar = getModelScrollBar();
    final int thumb;
    // With no scrollable tree, or a thumb of zero or less, the bar is set to a 0..1 range with
    // thumb 1, leaving nothing to scroll.
    if (scrollBar == null || (thumb = scrollBar.getThumb()) <= 0) {
      commonScrollBar.setMinimum(0);
      commonScrollBar.setMaximum(1);
      commonScrollBar.setThumb(1);
      commonScrollBar.setSelection(0);
    } else {
      commonScrollBar.setMinimum(scrollBar.getMinimum());
      commonScrollBar.setMaximum(scrollBar.getMaximum());
      int increment;
      int pageIncrement;
      // On Windows the steps follow the visible row count: with more than 3 rows the step is 3 and
      // the page is rows minus 2, so 20 rows give 3 and 18; otherwise both are 1.
      if (OSHelper.IS_WIN32) {
        final Tree tree = getViewer(Role.FIRST).getTree();
        final int visibleItemCount = TreeHelper.getVisibleItemCount(tree);
        increment = visibleItemCount > 3 ? 3 : 1;
        pageIncrement = visibleItemCount > 3 ? visibleItemCount - 2 : 1;
      } else {
        increment = scrollBar.getIncrement();
        pageIncrement = scrollBar.getPageIncrement();
      }
      commonScrollBar.setIncrement(increment);
      commonScrollBar.setPageIncrement(pageIncrement);

      commonScrollBar.setThumb(thumb);
      commonScrollBar.setSelection(scrollBar.getSelection());
    }
  }

  /**
   * resetViewers runs first so that old inputs and caches are gone before the base class updates.
   * Folder filters that target FOLDER or BOTH are collected once and given to every structure.
   * Each input that has a viewer gets a fresh content provider and its structure, and
   * StructureException failures are gathered for one alert call, which hides the alert when
   * nothing failed.
   */
  @Override
  protected void updateContent() {
    resetViewers();
    super.updateContent();

    final IInput[] inputs = getInputs();

    final List<IInput> failedInputs = new LinkedList<IInput>();
    final List<StructureException> exceptions = new LinkedList<StructureException>();

    List<IFilter> filters = null;
    filters = getCompositeInput().filters().getAll();

    final List<IFolderFilter> folderFilters = new ArrayList<IFolderFilter>();
    for (final IFilter filter : filters) {
      if (filter instanceof IFolderFilter) {
        final IFolderFilter folderFilter = (IFolderFilter)filter;
        if (folderFilter.target() == FolderFilter$Target.FOLDER ||
            folderFilter.target() == FolderFilter$Target.BOTH) {
          folderFilters.add(folderFilter);
        }
      }
    }

    for (final IInput input : inputs) {
      final Role role = input.getRole();
      final aq viewer = getViewer(role);
      if (viewer != null) {
        updateContentProvider(role, true);
        Object structureElement = null;
        try {
          // The first input's type decides how every input is read: XML inputs give their
          // structure, and the others give their resource.
          if (inputs[0].getType() == InputType.XML) {
            final IStructureInput xmlInput = (IStructureInput)input;
            structureElement = xmlInput.getStructure();
          } else {
            structureElement = input.getResource();
          }
        } catch (final StructureException e) {
          failedInputs.add(input);
          exceptions.add(e);
        }

        // Set the filters on the structure.
        if (structureElement instanceof IStructure) {
          final IStructure structure = (IStructure)structureElement;
          structure.setFilters(folderFilters);
        }

        // A failed or empty input still gets a MissingElement, so its viewer shows a placeholder
        // instead of keeping no input.
        if (structureElement == null) {
          structureElement = new MissingElement();
        }
        viewer.setInput(structureElement);
      }
    }

    getAlerts().showStructureException(failedInputs.size() > 0, failedInputs, exceptions);
  }

  /**
   * mergeMode chooses the provider class. FIRST never uses it. SECOND uses it when the VERTICAL
   * orientation bit is set. ANCESTOR uses it in two-way mode or when the orientation is exactly
   * VERTICAL. Any other role throws.
   */
  private void updateContentProvider(final Role role, final boolean forceUpdate) {
    boolean mergeMode;
    if (role == Role.FIRST) {
      mergeMode = false;
    } else if (role == Role.SECOND) {
      mergeMode = (getOrientation() & SWT.VERTICAL) == SWT.VERTICAL;
    } else if (role == Role.ANCESTOR) {
      mergeMode = !isThreeWay() || getOrientation() == SWT.VERTICAL;
    } else {
      throw new IllegalArgumentException("role"); //$NON-NLS-1$
    }

    final aq viewer = getViewer(role);

    final IContentProvider contentProvider = viewer.getContentProvider();
    // Unless forced, a provider is kept when its class already matches the wanted mode.
    if (!forceUpdate && contentProvider != null &&
        (contentProvider instanceof com.garmedor.structure.internal.v) == mergeMode) {
      // Don't update the content provider if it's already the one we want.
      return;
    }

    final MergeTree mergeTree = getMergeTree();
    IContentProvider newContentProvider;
    if (mergeMode) {
      newContentProvider = new com.garmedor.structure.internal.v(mergeTree, role);
    } else {
      newContentProvider = new t(mergeTree, role);
    }

    viewer.setContentProvider(newContentProvider);
  }

  /**
   * Reconfigures every role's column manager for the current mode and orientation and resizes the
   * columns. It then re-checks the providers of SECOND and ANCESTOR without forcing, since their
   * mode depends on orientation and three-way state; FIRST's mode never changes.
   */
  @Override
  public void updateControlLayout() {
    super.updateControlLayout();

    for (final Role role : Role.values()) {
      final aq viewer = getViewer(role);
      final TreeColumnManager columnManager = TreeColumnManager.get(viewer.getTree());
      columnManager.configure(viewer, role, isThreeWay(), getOrientation());
    }

    resizeColumns();

    updateContentProvider(Role.SECOND, false);
    updateContentProvider(Role.ANCESTOR, false);
  }
}
