/*
 * Abstract action controller for structure comparison views. It creates the expand, select, show,
 * goto and merge actions, lays them out as JFace or SWT menus, and manages the tree and header
 * context menus. installContextMenu hooks each role's tree either through onTree, which opens a
 * new SWT pop-up through showContextMenu, or through a shared JFace tree menu, and always gives
 * each header the JFace header menu. canShowTreeMenu gates both tree-menu paths. dispose clears
 * the struct global action handlers, unhooks onTree from live tree views, runs the superclass
 * dispose, and then disposes the filter boss if it was created. Subclasses supply the search
 * tooltip text and may fill the header menu.
 */
package com.garmedor.structure.ui;

import com.garmedor.Msg;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.INodeFilter;
import com.garmedor.script.Role;
import com.garmedor.structure.FolderActionId;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.ui.TreeFilterBoss;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.garmedor.structure.ui.actions.Expand;
import com.garmedor.structure.ui.actions.ExpandAction;
import com.garmedor.structure.ui.actions.ExpandNodesAction;
import com.garmedor.structure.ui.actions.Select;
import com.garmedor.structure.ui.actions.SelectAction;
import com.garmedor.structure.ui.actions.SelectNodesAction;
import com.garmedor.structure.ui.actions.ShowAction;
import com.garmedor.structure.ui.actions.ShowNodesAction;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.actions.GotoConflictAction;
import com.garmedor.ui.actions.GotoDeltaAction;
import com.garmedor.ui.actions.MergeNonConflictsAction;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.ui.treeview.TreeEventAdapter;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchWindow;

public abstract class StructDeltaController extends DeltaActionController {

	
	/**
	 * When false, onTree shows nothing and the JFace tree menu opens empty; set through
	 * setCanShowTreeContextMenu.
	 */
	private boolean canShowTreeMenu = true;
	/**
	 * The pop-up built by the last showContextMenu call. A newer call disposes it and takes its
	 * place, and the hide handler clears it once it is gone.
	 */
	private Menu ctxMenu;
	/**
	 * Created on demand by filterBoss(); dispose disposes it and sets it to null, so a later
	 * filterBoss() call builds a new one.
	 */
	protected TreeFilterBoss filterBoss;

	/**
	 * Routes tree view context-menu requests to showContextMenu, unless the tree menu is hidden;
	 * the given location is ignored and the menu opens at the cursor.
	 */
	protected TreeEventAdapter onTree = new TreeEventAdapter() {
		@Override
		public void showContextMenu(Control control, Point location) {
			if( canShowTreeMenu )
				StructDeltaController.this.showContextMenu(control);
		}
	};


	/**
	 * Builds a cascade item titled with the folderFilters action's text and fills its submenu with
	 * the exclude-by-path, name and extension actions.
	 */
	protected void addExcludeActionsSwt( Menu menu ) {
		MenuItem subMI = new MenuItem(menu, SWT.CASCADE);
		subMI.setText( getAction( "com.garmedor.structure.folderFilters" ).getText() );
		Menu subMenu = new Menu( subMI );
		subMI.setMenu( subMenu );
		
		addMenuItem( subMenu, "com.garmedor.structure.excludeByPath", true );
		addMenuItem( subMenu, "com.garmedor.structure.excludeByName", true );
		addMenuItem( subMenu, "com.garmedor.structure.excludeByExtension", true );
	}


	/**
	 * With context true, adds the in-selection variants; otherwise adds the whole-tree expand
	 * actions plus collapseAll. A separator follows in both cases.
	 */
	protected void addExpandActions( IContributionManager manager, boolean context ) {
		if( context == true ){
			manager.add( getAction( "com.garmedor.structure.expandDiffsInSel" ) );
			manager.add( getAction( "com.garmedor.structure.expandAllInSel" ) );
		}
		else {
			manager.add( getAction( "com.garmedor.structure.expandDiffs" ) );
			manager.add( getAction( "com.garmedor.structure.expandAll" ));
			manager.add( getAction( "com.garmedor.structure.collapseAll" ) );
		}
		manager.add( new Separator() );
	}
	
	
	/**
	 * SWT submenu holding only in-selection ids. It also holds collapseAllInSel, which
	 * addExpandActions never adds.
	 */
	protected void addExpandActionsSwt( Menu menu ) {
		MenuItem subMI = new MenuItem(menu, SWT.CASCADE);
		subMI.setText( getAction( "expandNodes" ).getText() );
		Menu subMenu = new Menu( subMI );
		subMI.setMenu( subMenu );
		
		addMenuItem( subMenu, "com.garmedor.structure.expandDiffsInSel" );
		addMenuItem( subMenu, "com.garmedor.structure.expandAllInSel" );
		addMenuItem( subMenu, "" );
		addMenuItem( subMenu, "com.garmedor.structure.collapseAllInSel" );
	}

	
	/**
	 * Same context split as addExpandActions. Only the whole-tree set adds Select All.
	 */
	protected void addSelectActions( IContributionManager manager, boolean context ) {
		if( context == true ){
			manager.add( getAction( "com.garmedor.structure.selectChangedInSel" ) );
			manager.add( getAction( "com.garmedor.structure.selectAddedInSel" ) );
			manager.add( getAction( "com.garmedor.structure.selectDeletedInSel" ) );
			manager.add( getAction( "com.garmedor.structure.selectDiffsInSel" ) );
			manager.add( getAction( "com.garmedor.structure.invertSelectionInSel" ) );
		}
		else {
			manager.add( getAction( "com.garmedor.structure.selectChanged" ) );
			manager.add( getAction( "com.garmedor.structure.selectAdded" ) );
			manager.add( getAction( "com.garmedor.structure.selectDeleted" ) );
			manager.add( getAction( "com.garmedor.structure.selectDiffs" ) );
			manager.add( getAction( FolderActionId.SELECT_ALL ) );
			manager.add( getAction( "com.garmedor.structure.invertSelection" ) );
		}
		manager.add( new Separator() );
	}


	/**
	 * Four in-selection select actions; unlike the context set of addSelectActions, there is no
	 * invert entry.
	 */
	protected void addSelectActionsSwt( Menu menu ) {
		MenuItem subMI = new MenuItem(menu, SWT.CASCADE);
		subMI.setText( getAction( "selectNodes" ).getText() );
		Menu subMenu = new Menu( subMI );
		subMI.setMenu( subMenu );
		
		addMenuItem( subMenu, "com.garmedor.structure.selectChangedInSel" );
		addMenuItem( subMenu, "com.garmedor.structure.selectAddedInSel" );
		addMenuItem( subMenu, "com.garmedor.structure.selectDeletedInSel" );
		addMenuItem( subMenu, "com.garmedor.structure.selectDiffsInSel" );
	}
	

	/**
	 * The same five show actions are added whatever the caller; each matches one node filter
	 * criterion registered in makeActions.
	 */
	protected void addShowActions( IContributionManager manager ) {
		manager.add( getAction( "showSame" ) );
		manager.add( getAction( "showAdded" ) );
		manager.add( getAction( "showDeleted" ) );
		manager.add( getAction( "showNewer" ) );
		manager.add( getAction( "showOlder" ) );

		manager.add( new Separator() );
	}


	protected void addShowActionsSwt( Menu menu ) {
		MenuItem subMI = new MenuItem(menu, SWT.CASCADE);
		subMI.setText( getAction( "showNodes" ).getText() );
		Menu subMenu = new Menu( subMI );
		subMI.setMenu( subMenu );
		
		addMenuItem( subMenu, "showSame" );
		addMenuItem( subMenu, "showAdded" );
		addMenuItem( subMenu, "showDeleted" );
		addMenuItem( subMenu, "showNewer" );
		addMenuItem( subMenu, "showOlder" );
	}
	
	
	/**
	 * Created on first call and cached in the inherited alerts field; the cast relies on that
	 * field holding a StructAlerts.
	 */
	@Override
	public StructAlerts alerts() {
		if( alerts == null )
			alerts = new StructAlerts( this );
		return (StructAlerts)alerts;
	}


	/**
	 * Besides what the superclass clears, drops the three submenu handlers and the Select All
	 * handler.
	 */
	@Override
	protected void disconnectIndividualGlobalActions( IActionBars actionBars ) {
		super.disconnectIndividualGlobalActions( actionBars );
		
		actionBars.setGlobalActionHandler( "expandNodes", null );
		actionBars.setGlobalActionHandler( "selectNodes", null );
		actionBars.setGlobalActionHandler( "showNodes", null );
		actionBars.setGlobalActionHandler( FolderActionId.SELECT_ALL, null );
	}

	
	@Override
	public void dispose() {
		clearStructGlobalActionHandlers();
		
		// remove the treeview event listener from all tree views
		StructDeltaView sdView = view();
		// Roles with no content area and tree views that are already disposed are skipped, so
		// dispose can run after the widgets are gone.
		for( Role role : sdView.roles() ){
			StructContentArea area = sdView.contentArea( role );
			if( area != null ){
				TreeView treeView = area.treeView();
				if( treeView != null && treeView.isDisposed() == false ){
					treeView.removeTreeEventListener( onTree );
				}
			}
		}
		
		// The filter boss is released only after the superclass has disposed its own parts.
		super.dispose();

		if(filterBoss != null) {
			filterBoss.dispose();
			filterBoss = null;
		}
	}


	/**
	 * Clears the same four handlers as disconnectIndividualGlobalActions, but does nothing when no
	 * action bars are available.
	 */
	private void clearStructGlobalActionHandlers() {
		IActionBars actionBars = getActionBars();
		if( actionBars != null ){
			actionBars.setGlobalActionHandler( "expandNodes", null );
			actionBars.setGlobalActionHandler( "selectNodes", null );
			actionBars.setGlobalActionHandler( "showNodes", null );
			actionBars.setGlobalActionHandler( FolderActionId.SELECT_ALL, null );
		}
	}


	/**
	 * Hook for filling the header context menu; does nothing by default.
	 */
	protected void fillHeaderContextMenu( IContributionManager manager ) {
	}

	@Override
	protected void fillMenuBar(IMenuManager manager) {
		// Header entries come first, then a separator. Because of finally, the superclass still
		// fills the menu bar if the header hook throws, and the exception then propagates.
		try{
			fillHeaderContextMenu( manager );
			manager.add( new Separator() );
		}
		finally {
			super.fillMenuBar(manager);
		}
	}

	
	/**
	 * Built lazily with the subclass's search tooltip text.
	 */
	public TreeFilterBoss filterBoss() {
		if (filterBoss == null)
			filterBoss = new TreeFilterBoss(getSearchToolTipText());
		return filterBoss;
	}


	/**
	 * Null means no tooltip; subclasses can override this per node, role and column index.
	 */
	public String getColumnToolTip( IDiffNode node, Role role, int colIx ){
		// no tooltip per default
		return null;
	}

	
	protected abstract String getSearchToolTipText();


	public void installContextMenu(){
		MenuManager treeMenu = new MenuManager( "#TreeMenu" );
		MenuManager headerMenu = new MenuManager( "#HeaderMenu" );
		
		// Each menu empties itself before every show, so the listeners below rebuild its contents
		// each time it opens.
		treeMenu.setRemoveAllWhenShown( true );
		headerMenu.setRemoveAllWhenShown( true );
		
		StructDeltaView sdView = view();
		
		treeMenu.addMenuListener( new IMenuListener() {
			public void menuAboutToShow( IMenuManager manager ) {
				// When disabled, the JFace tree menu opens empty.
				if( canShowTreeMenu == true )
					fillContextMenu( manager );
			}
		} );
		
		headerMenu.addMenuListener( new IMenuListener() {
			public void menuAboutToShow( IMenuManager manager ) {
				fillHeaderContextMenu( manager );
			}
		} );

		for( Role role : sdView.roles() ){
			TreeView treeView = sdView.treeView( role );
			// onTree is set when the controller is constructed, so the JFace tree menu is
			// installed only if onTree has since been set to null.
			if( onTree != null ){
				treeView.addTreeEventListener( onTree );
			}
			else {
				Control tree = treeView.tree();
				// install context menu for each tree
				tree.setMenu( treeMenu.createContextMenu(tree) );
			}

			Control header = treeView.header();
			// install context menu for each header
			header.setMenu( headerMenu.createContextMenu( header ) );
		}
	}


	@Override
	protected void makeActions() {

		StructDeltaView sdView = view();
		// The superclass actions are created first; the struct actions are then added next to
		// them.
		super.makeActions();

		ResourceBundle bundle = StructMsg.constructedKeyBundle();

		// structure specific actions
		IWorkbenchWindow window = window();

		addAction( new ExpandNodesAction( bundle, window ) );
		addAction( new ExpandAction( sdView, bundle, Expand.ALL ) );
		addAction( new ExpandAction( sdView, bundle, Expand.ALL_IN_SEL ) );
		addAction( new ExpandAction( sdView, bundle, Expand.DIFFS ) );
		addAction( new ExpandAction( sdView, bundle, Expand.DIFFS_IN_SEL ) );
		addAction( new ExpandAction( sdView, bundle, Expand.COLLAPSE_ALL ) );
		addAction( new ExpandAction( sdView, bundle, Expand.COLLAPSE_ALL_IN_SEL ) );

		addAction( new SelectNodesAction( bundle, window ) );
		addAction( new SelectAction( sdView, bundle, Select.ADDED ) );
		addAction( new SelectAction( sdView, bundle, Select.ADDED_IN_SEL ) );
		addAction( new SelectAction( sdView, bundle, Select.ALL ) );
		addAction( new SelectAction( sdView, bundle, Select.DELETED ) );
		addAction( new SelectAction( sdView, bundle, Select.DELETED_IN_SEL ) );
		addAction( new SelectAction( sdView, bundle, Select.CHANGED ) );
		addAction( new SelectAction( sdView, bundle, Select.CHANGED_IN_SEL ) );
		addAction( new SelectAction( sdView, bundle, Select.DIFFS ) );
		addAction( new SelectAction( sdView, bundle, Select.DIFFS_IN_SEL ) );
		addAction( new SelectAction( sdView, bundle, Select.INVERTED ) );
		addAction( new SelectAction( sdView, bundle, Select.INVERTED_IN_SEL ) );

		addAction( new ShowNodesAction( bundle, window ) );
		addAction( new ShowAction( sdView, bundle, INodeFilter.Criterion.SAME ) );
		addAction( new ShowAction( sdView, bundle, INodeFilter.Criterion.ADDED ) );
		addAction( new ShowAction( sdView, bundle, INodeFilter.Criterion.DELETED ) );
		addAction( new ShowAction( sdView, bundle, INodeFilter.Criterion.NEWER ) );
		addAction( new ShowAction( sdView, bundle, INodeFilter.Criterion.OLDER ) );

		addAction( new GotoDeltaAction( bundle, Goto.NEXT, sdView, false ));
		addAction( new GotoDeltaAction( bundle, Goto.PREVIOUS, sdView, false ));
		addAction( new GotoConflictAction( bundle, Goto.NEXT, sdView, false ));
		addAction( new GotoConflictAction( bundle, Goto.PREVIOUS, sdView, false ));
		
		// The merge actions take their texts from the general Msg bundle rather than StructMsg.
		ResourceBundle dwBundle = Msg.constructedKeyBundle();
		addAction( new MergeNonConflictsAction( dwBundle, sdView, false ));

		// The goto and merge actions are registered a second time with true as the last argument,
		// next to the false ones above.
		addAction( new GotoDeltaAction( bundle, Goto.NEXT, sdView, true ));
		addAction( new GotoDeltaAction( bundle, Goto.PREVIOUS, sdView, true ));
		addAction( new GotoConflictAction( bundle, Goto.NEXT, sdView, true ));
		addAction( new GotoConflictAction( bundle, Goto.PREVIOUS, sdView, true ));

		addAction( new MergeNonConflictsAction( dwBundle, sdView, true ));
		
		// Runs only after every goto action above has been added.
		initializeGotoDiffButtons();
	}

	
	/**
	 * Gates the tree context menu: the JFace one built in installContextMenu and the one onTree
	 * shows.
	 */
	public void setCanShowTreeContextMenu( boolean show ) {
		canShowTreeMenu = show;
	}


	/**
	 * Shows the context menu at the cursor location.
	 */
	public void showContextMenu( Control control ) {
		Shell shell = control.getShell();

		// Disposes any earlier pop-up still held, so this controller keeps at most one.
		if( ctxMenu != null ) {
			ctxMenu.dispose( );
			ctxMenu = null;
		}

		ctxMenu = new Menu( shell, SWT.POP_UP );
		// Keeps this exact instance, so the deferred task disposes it and clears ctxMenu only if
		// no newer menu has replaced it.
		final Menu menu = ctxMenu;
		fillContextMenuSwt( control, ctxMenu );
		
		// Opens at the current cursor position, whatever location the tree event carried.
		ctxMenu.setLocation( shell.getDisplay().getCursorLocation() );
		ctxMenu.addMenuListener(new MenuAdapter() {
		   public void menuHidden(MenuEvent e) {
		   	// dispose the menu asynchronously
		   	UiExecutor.instance().asyncExec( shell.getDisplay(), new Runnable() {
					@Override
					public void run() {
						if( menu.isDisposed() == false )
							menu.dispose();
						if( ctxMenu == menu )
							ctxMenu = null;
					}
				} );
		   }
		});
		ctxMenu.setVisible(true);
	}

	
	@Override
	public StructDeltaView view() {
		return (StructDeltaView)super.view();
	}

}
