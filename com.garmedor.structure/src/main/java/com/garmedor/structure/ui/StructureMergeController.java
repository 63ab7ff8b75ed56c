/*
 * Builds the toolbar, menu bar and context-menu actions for a structure merge viewer, on top of
 * the generic MergeController. makeActions registers the expand, select and show actions, and the
 * addExpandActions, addSelectActions and addShowActions helpers later look them up by string id
 * through getAction. connectSummaryPanels attaches or detaches the filter manager's search field
 * and three global action handlers as the panel becomes active or inactive. installContextMenu
 * shares one menu manager across every role's tree. A menu-detect listener records whether the
 * click hit the tree header, which decides between header items and the normal context menu.
 * Merging non-conflicting changes is delegated to the viewer's MergeTree.
 */
package com.garmedor.structure.ui;

import com.garmedor.CompareInput;
import com.garmedor.DiffType;
import com.garmedor.IMergeTree;
import com.garmedor.IMergeTreeNode;
import com.garmedor.MergeException;
import com.garmedor.Role;
import com.garmedor.StructureException;
import com.garmedor.structure.FolderActionIds;
import com.garmedor.structure.MergeTree;
import com.garmedor.structure.StructureMessages;
import com.garmedor.structure.internal.ui.FilterManager;
import com.garmedor.structure.internal.ui.StructureMergeTreeEventHandler;
import com.garmedor.structure.ui.actions.CollapseAllAction;
import com.garmedor.structure.ui.actions.ExpandAction;
import com.garmedor.structure.ui.actions.ExpandNodesAction;
import com.garmedor.structure.ui.actions.ExpandNodesEnum;
import com.garmedor.structure.ui.actions.SelectAction;
import com.garmedor.structure.ui.actions.SelectNodeType;
import com.garmedor.structure.ui.actions.SelectNodesAction;
import com.garmedor.structure.ui.actions.ShowAction;
import com.garmedor.structure.ui.actions.ShowNodesAction;
import com.garmedor.ui.GarmeDorUI;
import com.garmedor.ui.IComparisonSummary;
import com.garmedor.ui.MergeController;
import com.garmedor.ui.actions.SearchContributionItem;

import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;

/**
 * Control panel for a structure merge input. Installs the actions, sets up
 * toolbar and such.
 * 
 */
public abstract class StructureMergeController extends MergeController
        {

    protected MultiDrillDownAdapter drillAdapter;
    /**
     * Created lazily by getFilterManager and released and nulled in dispose, so code reading the
     * field directly must allow for null.
     */
    protected FilterManager filterManager;

    /**
     * Read each time the context menu is about to show; when false and the click was not on the
     * header, the rebuilt menu stays empty.
     */
    boolean showContextMenu = true;

    /**
     * Rewritten by the menu-detect listener on every menu request, and checked before
     * showContextMenu, so header clicks always get the header menu.
     */
    boolean showHeaderContextMenu = false;

    public StructureMergeController(Viewer tp)
            {
        super(tp);
    }

    protected void addExpandActions(IContributionManager mgr, boolean treeWide)
            {
        // The whole-tree expand and collapse entries appear only when treeWide is true; the two
        // selection-scoped expand entries are always added.
        if (treeWide) {
            mgr.add(getAction("com.garmedor.structure.expandDiffs")); //$NON-NLS-1$
            mgr.add(getAction("com.garmedor.structure.expandAll")); //$NON-NLS-1$
        }
        mgr.add(getAction("com.garmedor.structure.expandDiffsInSelection")); //$NON-NLS-1$
        mgr.add(getAction("com.garmedor.structure.expandAllInSelection")); //$NON-NLS-1$

        if (treeWide) {
            mgr.add(getAction("com.garmedor.structure.collapseAll")); //$NON-NLS-1$
        }
        mgr.add(new Separator());
    }

    protected void addSelectActions(IContributionManager mgr)
            {
        mgr.add(getAction("com.garmedor.structure.selectDifferent")); //$NON-NLS-1$
        mgr.add(getAction("com.garmedor.structure.selectAdded")); //$NON-NLS-1$
        mgr.add(getAction("com.garmedor.structure.selectDeleted")); //$NON-NLS-1$
        mgr.add(getAction("com.garmedor.structure.selectDiffs")); //$NON-NLS-1$
        mgr.add(getAction("com.garmedor.structure.invertSelection")); //$NON-NLS-1$
        mgr.add(new Separator());

    }

    protected void addShowActions(IContributionManager mgr)
            {
        mgr.add(getAction("showSame")); //$NON-NLS-1$
        mgr.add(getAction("showDifferent")); //$NON-NLS-1$
        mgr.add(getAction("showAdded")); //$NON-NLS-1$
        mgr.add(getAction("showDeleted")); //$NON-NLS-1$
        mgr.add(new Separator());
    }

    public boolean canMergeNonConflicting()
            {
        // Yields false when the viewer has no merge tree yet, instead of failing.
        MergeTree eventHandler = getViewer().getMergeTree();
        if (eventHandler != null && eventHandler.canMergeNonConflicting()) {
            return true;
        }
        return false;
    }

    @Override
    public void connectSummaryPanels(boolean active, boolean hard)
            {

        // The search toolbar may be absent, so both branches below require it to be non-null
        // before touching the search field.
        @SuppressWarnings("restriction")
        IToolBarManager searchToolBarMgr = GarmeDorUI
                .getSearchToolBarManager(getViewer().getSite()
                        .getWorkbenchWindow());
        if (active) {
            // On activation the search field is connected from a timer on the display thread after
            // 10 ms, so it runs after this method, including the super call, has finished.
            PlatformUI.getWorkbench().getDisplay()
                    .timerExec(10, new Runnable()
                            {

                                @Override
                                public void run()
                                        {
                                    // Checked again inside the timer because the filter manager
                                    // may have been disposed and nulled during the delay.
                                    if (filterManager != null
                                            && searchToolBarMgr != null) {
                                        SearchContributionItem searchItem = (SearchContributionItem) searchToolBarMgr
                                                .find("searchContributionItem"); //$NON-NLS-1$
                                        Text ti = searchItem.getTextControl();
                                        filterManager.connectSearchControl(
                                                searchToolBarMgr, ti, true);
                                    }
                                }
                            });
        } else if (filterManager != null && searchToolBarMgr != null) {
            SearchContributionItem searchItem = (SearchContributionItem) searchToolBarMgr
                    .find("searchContributionItem"); //$NON-NLS-1$
            Text ti = searchItem.getTextControl();
            filterManager.connectSearchControl(searchToolBarMgr, ti, false);
        }

        // Each action found is registered as the global handler on activation. On deactivation the
        // handler is cleared only if it is still this controller's action, so a handler installed
        // by another controller is left alone. Ids with no action are skipped.
        for (String id : new String[] { "expandNodes", "selectNodes", "showNodes" }) { //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
            IAction a = getAction(id);
            if (a != null) {
                if (active) {
                    actionBars.setGlobalActionHandler(id, a);
                } else {
                    if (actionBars.getGlobalActionHandler(id) == a)
                    {
                        actionBars.setGlobalActionHandler(id, null);
                    }
                }
            }
        }

        // The status line message comes from the tree event handler and is set only while a
        // comparison is still in progress.
        CompareInput input = (CompareInput) getInput();
        if (input.isComparisonInProgress()) {
            StructureMergeTreeEventHandler tree = getViewer()
                    .getStructureMergeTreeEventHandler();
            getActionBars().getStatusLineManager()
                    .setMessage(tree.getStatusMessage());
        }

        // The superclass is connected last, after the search field and global handlers are set up.
        super.connectSummaryPanels(active, hard);

    }

    public abstract IComparisonSummary createComparisonSummary(boolean flag);

    /**
     * Creates a new merge tree.
     */
    public IMergeTree createMergeTree()
            {
        // Each call returns a new tree bound to this controller.
        return new MergeTree(this);
    }

    @Override
    protected void disconnectIndividualGlobalActions(IActionBars actionBars)
            {
        super.disconnectIndividualGlobalActions(actionBars);
        // SELECT_ALL is cleared in addition to whatever the superclass clears.
        actionBars.setGlobalActionHandler(FolderActionIds.SELECT_ALL, null);
    }

    @Override
    public void dispose()
            {
        // The filter manager is disposed after the superclass. Nulling it means a later
        // getFilterManager call builds a fresh one.
        super.dispose();

        if (filterManager != null) {
            filterManager.dispose();
            filterManager = null;
        }
    }

    protected void fillHeaderContextMenu(IContributionManager mgr)
            {}

    @Override
    protected void fillMenuBar(IMenuManager root)
            {
        // Header items come first, then a separator. The finally block makes sure the inherited
        // menu-bar items are still added if the header fill throws.
        try {
            fillHeaderContextMenu(root);
            root.add(new Separator());
        } finally {
            super.fillMenuBar(root);
        }
    }

    @Override
    protected void fillToolBar(IToolBarManager tbm)
            {
        super.fillToolBar(tbm);
    }

    public String getColumnToolTip(IMergeTreeNode node, Role role, int colno)
    {
        // The default gives no tool tip for any node, role or column.
        return null;
    }

    public FilterManager getFilterManager()
            {
        // Built on first use with the subclass's search tool tip; later calls return the same
        // instance until dispose.
        if (filterManager == null) {
            filterManager = new FilterManager(getSearchToolTipText());
        }
        return filterManager;
    }

    protected abstract String getSearchToolTipText();

    @Override
    public StructureMergeViewer getViewer()
            {
        return (StructureMergeViewer) super.getViewer();
    }

    public void installContextMenu()
            {
        MenuManager menuManager = new MenuManager("#ContextMenu"); //$NON-NLS-1$
        // The menu is emptied before each showing, and the listener refills it, so its contents
        // follow the current value of the two flags.
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(new IMenuListener()
            {
                @Override
                public void menuAboutToShow(IMenuManager manager)
                        {
                    if (showHeaderContextMenu) {
                        // menuManager is the same instance passed in as manager, because the
                        // listener is registered on it.
                        fillHeaderContextMenu(menuManager);
                    } else if (showContextMenu) {
                        fillContextMenu(manager);
                    }
                }
            });
        StructureMergeViewer tp = getViewer();
        // Every role's control gets its own SWT menu, but all are created from the one manager, so
        // they share contents and flags.
        for (Role role : Role.values()) {
            Control control = ((Viewer) tp.getViewer(role)).getControl();
            control.addMenuDetectListener(new MenuDetectListener()
                {

                    // remembers whether the menu was requested over the tree header
                    public void menuDetected(MenuDetectEvent event)
                            {
                        // Event coordinates are display-relative, so they are mapped into the
                        // control's coordinates before being compared with its client area.
                        Point hitLoc = control
                                .getDisplay()
                                .map(null, control,
                                        new Point(event.x, event.y));
                        // The cast requires every role viewer's control to be a Tree.
                        Tree tree = (Tree) control;
                        Rectangle clientArea = tree.getClientArea();
                        // With clientArea.y 0 and a header height of 20, a click at y 5 counts as
                        // the header, while y 20 falls in the body.
                        showHeaderContextMenu = clientArea.y <= hitLoc.y &&
                                hitLoc.y < (clientArea.y + tree
                                        .getHeaderHeight());

                    }
                });
            control.setMenu(menuManager.createContextMenu(control));
        }
    }

    /**
     * Creates the actions used in the viewers pop-up menu.
     */
    @Override
    protected void makeActions()
            {

        // creates the actions that get installed in both the drop down menu and
        // the context menu
        StructureMergeViewer tp = getViewer();

        // The superclass actions are created first; the structure actions below are added after
        // them.
        super.makeActions();

        // A single bundle supplies the labels of all the actions created here.
        ResourceBundle bundle = StructureMessages
                .getBundleForConstructedKeys();
        IAction a;

        // expand
        addAction(new ExpandNodesAction(bundle, window));

        // The four ExpandAction variants differ only in which nodes they expand: differing nodes
        // or all nodes, either within the selection or across the whole tree.
        addAction(new ExpandAction(tp, bundle, ExpandNodesEnum.SELECTED_DIFFS));

        addAction(new ExpandAction(tp, bundle, ExpandNodesEnum.ALL_SELECTED));

        addAction(new ExpandAction(tp, bundle, ExpandNodesEnum.DIFFS));

        addAction(new ExpandAction(tp, bundle, ExpandNodesEnum.ALL));

        addAction(new CollapseAllAction(tp, bundle));

        // select
        addAction(new SelectNodesAction(bundle, window));

        // The SelectAction variants cover different, added, deleted, diffs, all and inverted; the
        // ALL variant is registered here but is not placed by addSelectActions.
        addAction(new SelectAction(tp, bundle, SelectNodeType.DIFFERENT));

        addAction(new SelectAction(tp, bundle, SelectNodeType.ADDED));
        addAction(new SelectAction(tp, bundle, SelectNodeType.DELETED));

        addAction(new SelectAction(tp, bundle, SelectNodeType.DIFFS));
        addAction(new SelectAction(tp, bundle, SelectNodeType.ALL));

        addAction(new SelectAction(tp, bundle, SelectNodeType.INVERTED));

        // show
        addAction(new ShowNodesAction(bundle, window));

        // The same variable is reused for each of the four ShowAction instances, one per DiffType,
        // each added as soon as it is built.
        a = new ShowAction(tp, bundle, DiffType.SAME);
        addAction(a);

        a = new ShowAction(tp, bundle, DiffType.DIFFERENT);
        addAction(a);

        a = new ShowAction(tp, bundle, DiffType.ADDED);
        addAction(a);

        a = new ShowAction(tp, bundle, DiffType.DELETED);
        addAction(a);
    }

    public void mergeNonConflicting(IProgressMonitor progress)
            {
        // Any StructureException from the tree is rethrown wrapped in a MergeException, so callers
        // deal with a single exception type.
        MergeTree eventHandler = getViewer().getMergeTree();
        try {
            eventHandler.mergeNonConflicting(progress);
        } catch (StructureException e) {
            throw new MergeException(e);
        }
    }

    public void setShowContextMenu(boolean showContextMenu)
            {
        // Takes effect the next time the menu opens, because the menu listener reads the field on
        // each showing.
        this.showContextMenu = showContextMenu;
    }
}
