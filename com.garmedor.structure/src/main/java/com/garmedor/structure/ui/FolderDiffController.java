/*
 * Builds the folder-comparison controller's actions, menus, toolbar, status panels and cell
 * tooltips on top of StructDiffController. makeActions registers every action under an id, and the
 * fill methods later fetch those actions by id through getAction or the actions map, so
 * registration has to happen before any menu is built. The context menu is built twice over: once
 * through JFace contribution managers and once directly as SWT menu items. Both builders show most
 * entries only when the view's delta model is not empty. The copy and move entries are shared
 * action instances that get their source and destination roles reassigned each time a menu is
 * built.
 */
package com.garmedor.structure.ui;

import com.garmedor.DiffModel;
import com.garmedor.DocType;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDiffModel;
import com.garmedor.internal.resources.local.LocalFileResource;
import com.garmedor.internal.resources.local.LocalFolderResource;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.ui.FolderSummaryStatusLineGroup;
import com.garmedor.structure.ui.actions.ChooseSyncAction;
import com.garmedor.structure.ui.actions.ChooseSyncMenuAction;
import com.garmedor.structure.ui.actions.CompareWithAction;
import com.garmedor.structure.ui.actions.CopySelectedAction;
import com.garmedor.structure.ui.actions.CopySelectedPathsAction;
import com.garmedor.structure.ui.actions.DeleteSelectedAction;
import com.garmedor.structure.ui.actions.ExcludeAction;
import com.garmedor.structure.ui.actions.FolderFiltersAction;
import com.garmedor.structure.ui.actions.OpenFolderAction;
import com.garmedor.structure.ui.actions.OpenLocalFolderAction;
import com.garmedor.structure.ui.actions.OpenRemoteFolderAction;
import com.garmedor.structure.ui.actions.OpenSelectedAction;
import com.garmedor.structure.ui.actions.OpenWithAction;
import com.garmedor.structure.ui.actions.OpenWithOtherAction;
import com.garmedor.structure.ui.actions.RecompareSelectedAction;
import com.garmedor.structure.ui.actions.RenameAction;
import com.garmedor.structure.ui.actions.SetAsRootFolderAction;
import com.garmedor.structure.ui.actions.SetDateModifiedAction;
import com.garmedor.structure.ui.actions.ShowInAction;
import com.garmedor.structure.ui.actions.SyncAction;
import com.garmedor.structure.ui.actions.ToggleTreeColumnAction;
import com.garmedor.ui.DiffView;
import com.garmedor.ui.SummaryStatusLineGroup;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.actions.ActionId;
import com.garmedor.ui.actions.CreateReportJsonAction;
import com.norvabex.eclipse.util.SizeFormatter;
import com.norvabex.eclipse.util.TimeFormatter;
import com.norvabex.io.IO;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.texteditor.IUpdate;

public class FolderDiffController extends StructDiffController {

	/**
	 * Shared logger; in this class it reports only a failure to attach the Explorer submenu in
	 * fillContextMenuSwt.
	 */
	protected static final Logger	LOG	= LoggerFactory.getLogger(FolderDiffController.class);

	/**
	 * Adds the enabled menu items to exclude specific folders and files from the diff model.
	 */
	protected void addExcludeActions(IContributionManager manager) {
		// Only exclusion by name and by extension is offered here, even though makeActions also
		// registers an exclude-by-path action.
		final String[] actionIds = {"com.garmedor.structure.excludeByName", "com.garmedor.structure.excludeByExtension"};
		for (String actionId : actionIds) {
			final IAction exclude = getAction(actionId);
			((IUpdate)exclude).update();
			// The update call just above runs before isEnabled so that enablement reflects the
			// current selection. The cast assumes each of these actions implements IUpdate. The
			// separator below is added even when neither action is enabled.
			if (exclude.isEnabled()) {
				manager.add(exclude);
			}
		}
		manager.add(new Separator());
	}

	/**
	 * Creates the alerts object lazily on first use and then reuses it. The downcast holds only
	 * while the alerts field is assigned nowhere but here.
	 */
	@Override
	public FolderAlerts alerts() {
		if (alerts == null) {
			alerts = new FolderAlerts(this);
		}
		return (FolderAlerts)alerts;
	}

	/**
	 * Returns false when no URI is invalid or when the first side is a preview document. Otherwise
	 * it returns true as soon as any invalid URI lacks a hint URI. If every invalid URI has a
	 * hint, it returns true only when not all sides failed. For example, a three-way view with 2
	 * hinted failures gives 2 < 3, so true; with all 3 failed, false. A two-way view passes only
	 * with exactly 1 failure.
	 */
	protected boolean canShowIOErrorMessage(UriInfo[] invalidUris) {
		final int count = invalidUris.length;
		if (count > 0 && getSubInput(Role.ONE).docType() != DocType.PREVIEW) {
			for (int uriIx = 0; uriIx < count; uriIx++) {
				if (!invalidUris[uriIx].hasHintUri()) {
					return true;
				}
			}
			return view().isThreeWay() ? count < 3 : count < 2;
		}
		return false;
	}

	protected SummaryStatusLineGroup createSummaryPanels() {
		return new FolderSummaryStatusLineGroup(window().getShell(), getActionBars(), statusLineContributionSuffix());
	}

	/**
	 * Also clears the global Delete handler, so the workbench Delete command no longer reaches
	 * this controller's delete action after disconnection.
	 */
	@Override
	protected void disconnectIndividualGlobalActions(IActionBars actionBars) {
		super.disconnectIndividualGlobalActions(actionBars);
		actionBars.setGlobalActionHandler(ActionId.DELETE_SELECTED, null);
	}

	@Override
	protected void fillContextMenu(IMenuManager menuBoss) {
		final StructDiffView sdView = view();
		boolean fillMenu = !sdView.deltaModel().isEmpty(); 
		if (fillMenu) {
			menuBoss.add(new Separator());
			menuBoss.add(getAction("com.garmedor.openSelected"));
			menuBoss.add(getAction("recompareSelected"));
			addMenu(menuBoss, "com.garmedor.structure.compareTo");
			menuBoss.add(new Separator());
			addMenu(menuBoss, "showIn");
			final IMenuManager topMenu = new MenuManager(StructMsg.OpenWithAction_text, null);
			addMenu(topMenu, "openWith");
			addMenu(topMenu, "openWithOther");
			menuBoss.add(topMenu);
			menuBoss.add(new Separator());
		}
		addExcludeActions(menuBoss);
		if (fillMenu) {
			addSelectActions(menuBoss, true);
			menuBoss.add(new Separator());
			addExpandActions(menuBoss, true);
		}
		// The setAsRootFolder action is updated before canAddToContextMenu is asked, so the check
		// sees the current selection.
		if (fillMenu) {
			fillCopyActions(menuBoss);
			IAction action = getAction("com.garmedor.structure.setAsRootFolder");
			((IUpdate)action).update();
			if (((SetAsRootFolderAction)action).canAddToContextMenu()) {
				menuBoss.add(action);
			}
			addMenu(menuBoss, "com.garmedor.structure.copySelectedPaths");
			addMenu(menuBoss, "com.garmedor.structure.setDateModified");
			addMenu(menuBoss, ActionId.DELETE_SELECTED);
			addMenu(menuBoss, "com.garmedor.structure.rename");
		}
	}

	@Override
	protected void fillContextMenuSwt(Control control, Menu menu) {
		final StructDiffView sdView = view();
		boolean fillMenu = !sdView.deltaModel().isEmpty(); 
		if (fillMenu) {
			addMenuItem(menu, "com.garmedor.openSelected");
			addMenuItem(menu, "recompareSelected");
			addMenuItem(menu, "com.garmedor.structure.compareTo");
			addMenuItem(menu, null);
			addMenuItem(menu, "showIn");
			if (OS.WIN) {
				// The Explorer cascade appears only when the focused side of the selection has at
				// least one local path.
				Set<File> paths = getSelectedLocalPaths();
				if (!paths.isEmpty()) {
					MenuItem miExplorer = new MenuItem(menu, SWT.CASCADE);
					miExplorer.setText("Explorer");
					try {
						Menu subMenu = IO.fileSystem().attachContextMenu(control.getShell(), menu, paths);
						miExplorer.setMenu(subMenu);
					} catch (Throwable t) {
						LOG.warn("Couldn't show Explorer context menu.", t);
					}
				}
			} else {
				final MenuItem subMI = new MenuItem(menu, SWT.CASCADE);
				subMI.setText(StructMsg.OpenWithAction_text);
				final Menu subMenu = new Menu(subMI);
				subMI.setMenu(subMenu);
				addMenuItem(subMenu, "openWith");
				addMenuItem(subMenu, "openWithOther");
			}
			addMenuItem(menu, null);
			addExcludeActionsSwt(menu);
			addMenuItem(menu, null);
			addSelectActionsSwt(menu);
			addMenuItem(menu, null);
			addExpandActionsSwt(menu);
			addMenuItem(menu, null);
			final Role src = sdView.getFocusRole();
			// The first destination uses the slot-0 action id and every later destination the
			// slot-1 id, matching the two instances of each kind created in makeActions. Roles are
			// set on the shared instance just before its item is added.
			final Set<Role> destinations = CopySelectedAction.getPossibleDestinations(src, sdView);
			boolean first = true;
			for (Role dst : destinations) {
				final String actionId = first ? "com.garmedor.structure.copySelected0" : "com.garmedor.structure.copySelected1";
				first = false;
				final CopySelectedAction action = (CopySelectedAction)actions.get(actionId);
				action.setRoles(src, dst);
				addMenuItem(menu, actionId);
			}
			first = true;
			for (Role dst : destinations) {
				final String actionId = first ? "com.garmedor.structure.moveSelected0" : "com.garmedor.structure.moveSelected1";
				first = false;
				final CopySelectedAction action = (CopySelectedAction)actions.get(actionId);
				action.setRoles(src, dst);
				addMenuItem(menu, actionId);
			}
			addMenuItem(menu, null);
			// Merging non-conflicting changes is offered only in three-way comparisons.
			if (view().isThreeWay()) {
				addMenuItem(menu, "mergeNonConflicts");
				addMenuItem(menu, null);
			}
			IAction action = getAction("com.garmedor.structure.setAsRootFolder");
			if (((SetAsRootFolderAction)action).canAddToContextMenu()) {
				addMenuItem(menu, action.getId());
			}
			addMenuItem(menu, "com.garmedor.structure.copySelectedPaths");
			addMenuItem(menu, "com.garmedor.structure.setDateModified");
			addMenuItem(menu, ActionId.DELETE_SELECTED);
			addMenuItem(menu, "com.garmedor.structure.rename");
		}
		addMenuItem(menu, null);
		addMenuItem(menu, "createReportHtml");
		addMenuItem(menu, "compareSummary");
	}

	/**
	 * Adds one copy action and then one move action per possible destination of the focused side.
	 * Each action is given its roles and then updated, so its enablement and text reflect the new
	 * pair before it is added. The actions are the same instances the SWT builder reconfigures, so
	 * whichever builder ran last determines their roles.
	 */
	private void fillCopyActions(IMenuManager manager) {
		final StructDiffView sdView = view();
		final Role src = sdView.getFocusRole();
		final Set<Role> destinations = CopySelectedAction.getPossibleDestinations(src, sdView);
		boolean first = true;
		for (Role dst : destinations) {
			final String actionId = first ? "com.garmedor.structure.copySelected0" : "com.garmedor.structure.copySelected1";
			first = false;
			final CopySelectedAction action = (CopySelectedAction)actions.get(actionId);
			action.setRoles(src, dst);
			action.update();
			manager.add(action);
		}
		first = true;
		for (Role role : destinations) {
			final String actionId = first ? "com.garmedor.structure.moveSelected0" : "com.garmedor.structure.moveSelected1";
			first = false;
			final CopySelectedAction action = (CopySelectedAction)actions.get(actionId);
			action.setRoles(src, role);
			action.update();
			manager.add(action);
		}
		manager.add(new Separator());
	}

	@Override
	protected void fillHeaderContextMenu(IContributionManager manager) {
		manager.add(new Separator());
		manager.add(getAction("toggleGroup"));
		manager.add(getAction("toggleOwner"));
		manager.add(getAction("toggleAttributes"));
		manager.add(getAction("toggleDateOpened"));
		manager.add(getAction("toggleDateCreated"));
		manager.add(getAction("toggleDateModified"));
		manager.add(getAction("toggleSize"));
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBoss) {
		menuBoss.add(getAction("com.garmedor.openSelected"));
		menuBoss.add(getAction("recompareSelected"));
		menuBoss.add(getAction("com.garmedor.structure.compareTo"));
		menuBoss.add(new Separator());
		IMenuManager topMenu = new MenuManager("Header", null);
		super.fillMenuBar(topMenu);
		menuBoss.add(topMenu);
		menuBoss.add(new Separator());
		topMenu = new MenuManager(getAction("showNodes").getText(), null);
		addShowActions(topMenu);
		menuBoss.add(topMenu);
		menuBoss.add(new Separator());
		topMenu = new MenuManager(getAction("selectNodes").getText(), null);
		addSelectActions(topMenu, false);
		menuBoss.add(topMenu);
		menuBoss.add(new Separator());
		topMenu = new MenuManager(getAction("expandNodes").getText(), null);
		addExpandActions(topMenu, false);
		menuBoss.add(topMenu);
		menuBoss.add(new Separator());
		menuBoss.add(getAction(ActionId.DELETE_SELECTED));
		menuBoss.add(getAction("com.garmedor.structure.rename"));
		menuBoss.add(new Separator());
		menuBoss.add(getAction("createReportHtml"));
		menuBoss.add(getAction("compareSummary"));
	}

	@Override
	protected void fillToolBar(IToolBarManager tbBoss) {
		ActionContributionItem actionCI = new ActionContributionItem(getAction("expandNodes"));
		actionCI.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		tbBoss.add(actionCI);

		actionCI = new ActionContributionItem(getAction("showNodes"));
		actionCI.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		tbBoss.add(actionCI);

		actionCI = new ActionContributionItem(getAction("selectNodes"));
		actionCI.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		tbBoss.add(actionCI);

		actionCI = new ActionContributionItem(getAction("com.garmedor.structure.folderFilters"));
		actionCI.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		tbBoss.add(actionCI);

		actionCI = new ActionContributionItem(getAction("com.garmedor.structure.chooseSync"));
		actionCI.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		tbBoss.add(actionCI);

		actionCI = new ActionContributionItem(getAction("com.garmedor.structure.sync"));
		actionCI.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		tbBoss.add(actionCI);

		tbBoss.add(new Separator());
		tbBoss.add(new SearchControlContribution(filterBoss(), tbBoss));

		super.fillToolBar(tbBoss);
	}

	@Override
	public String getColumnToolTip(IDiffNode node, Role role, int colIx) {
		Object element = node.getElement(role);
		if (!DiffModel.isNullElement(element)) {
			final IResource resource = (IResource)element;
			String tooltip = null;
			if (resource.file().isReadable()) {
				if (colIx == ColumnType.EXPAND.toInt()) {
					tooltip = resource.getDisplayUri();
				} else if (colIx == ColumnType.DATE_CREATED.toInt()) {
					return TimeFormatter.formatLong(resource.createdTime());
				} else if (colIx == ColumnType.DATE_OPENED.toInt()) {
					return TimeFormatter.formatLong(resource.lastOpenedTime());
				} else if (colIx == ColumnType.DATE_MODIFIED.toInt()) {
					return TimeFormatter.formatLong(resource.getLastModifiedTime());
				} else if (colIx == ColumnType.SIZE.toInt()) {
					return SizeFormatter.formatLong(resource.getSize());
				}
			} else {
				tooltip = resource.getUri() + StructMsg.FolderDiffController_noAccess;
			}
			final long resForkSize = resource.resourceForkSize();
			// The resource fork size is appended only when positive and a tooltip exists.
			if (resForkSize > 0 && tooltip != null) {
				tooltip += StructMsg.FolderDiffController_resForkSize + SizeFormatter.format(resForkSize, 2); 
			}
			return tooltip;
		}
		return super.getColumnToolTip(node, role, colIx);
	}

	protected String getIntroMessageText() {
		return StructMsg.FolderView_introMsg;
	}

	protected String getResourceTypeDisplayName() {
		return StructMsg.FolderDiffController_folder;
	}

	@Override
	protected String getSearchToolTipText() {
		return StructMsg.FolderDiffController_search;
	}

	/**
	 * Collects the file-system paths of the selected nodes on the focused side. Only local file
	 * and folder resources contribute. The HashSet drops duplicate paths, and an empty selection
	 * returns an immutable empty set.
	 */
	private Set<File> getSelectedLocalPaths() {
		final StructDiffView sdView = view();
		IStructDiffModel sdModel = sdView.deltaModel();
		List<IDiffNode> selNodes = sdModel.getSelected();
		if (selNodes.isEmpty()) {
			return Collections.emptySet();
		}
		Role focusRole = sdView.getFocusRole();
		assert focusRole != null;
		// When assertions are disabled and no side has focus, the first side is used instead.
		if (focusRole == null) {
			focusRole = Role.ONE;
		}
		Set<File> paths = new HashSet<>();
		for (IDiffNode node : selNodes) {
			Object element = node.getElement(focusRole);
			if (element instanceof LocalFileResource || element instanceof LocalFolderResource) {
				File path = new File(((IResource)element).getPath());
				paths.add(path);
			}
		}
		return paths;
	}

	@Override
	protected void makeActions() {
		super.makeActions();
		final ResourceBundle bundle = StructMsg.constructedKeyBundle();
		final StructDiffView sdView = view();
		// Each ChooseSyncMenuAction is created with one sync-mode id.
		addAction(new ChooseSyncMenuAction(bundle, sdView, "com.garmedor.updateRef"));
		addAction(new ChooseSyncMenuAction(bundle, sdView, "com.garmedor.updateOne"));
		addAction(new ChooseSyncMenuAction(bundle, sdView, "com.garmedor.updateBoth"));
		addAction(new ChooseSyncMenuAction(bundle, sdView, "com.garmedor.mirrorToRef"));
		addAction(new ChooseSyncMenuAction(bundle, sdView, "com.garmedor.mirrorToOne"));
		addAction(new ChooseSyncAction(sdView.getSite().getWorkbenchWindow(), bundle, sdView, this));
		addAction(new SyncAction(bundle, sdView, this));
		addAction(new RecompareSelectedAction(sdView, bundle));
		addAction(new CompareWithAction(sdView, bundle));
		addAction(new OpenSelectedAction(sdView, bundle));
		final ResourceBundle uiBundle = UIMsg.constructedKeyBundle();
		addAction(new ShowInAction(sdView, uiBundle));
		addAction(new OpenWithAction(sdView, uiBundle));
		addAction(new OpenWithOtherAction(sdView, uiBundle));
		addAction(new ToggleTreeColumnAction(sdView, bundle, ColumnType.SIZE));
		addAction(new ToggleTreeColumnAction(sdView, bundle, ColumnType.ATTRIBUTES));
		addAction(new ToggleTreeColumnAction(sdView, bundle, ColumnType.DATE_MODIFIED));
		addAction(new ToggleTreeColumnAction(sdView, bundle, ColumnType.DATE_CREATED));
		addAction(new ToggleTreeColumnAction(sdView, bundle, ColumnType.DATE_OPENED));
		addAction(new ToggleTreeColumnAction(sdView, bundle, ColumnType.OWNER));
		addAction(new ToggleTreeColumnAction(sdView, bundle, ColumnType.GROUP));
		// Four instances: slots 0 and 1, each created once with the flag false and once with true.
		// The menu builders look them up as copySelected0/1 and moveSelected0/1 and assign their
		// roles later.
		addAction(new CopySelectedAction(sdView, bundle, 0, false));
		addAction(new CopySelectedAction(sdView, bundle, 1, false));
		addAction(new CopySelectedAction(sdView, bundle, 0, true));
		addAction(new CopySelectedAction(sdView, bundle, 1, true));
		addAction(new CopySelectedPathsAction(sdView, bundle));
		addAction(new SetDateModifiedAction(sdView, bundle));
		addAction(new DeleteSelectedAction(sdView, bundle));
		addAction(new RenameAction(sdView, bundle));
		addAction(new ExcludeAction(sdView, bundle, "com.garmedor.structure.excludeByExtension"));
		addAction(new ExcludeAction(sdView, bundle, "com.garmedor.structure.excludeByName"));
		addAction(new ExcludeAction(sdView, bundle, "com.garmedor.structure.excludeByPath"));
		addAction(new FolderFiltersAction(sdView.getSite().getWorkbenchWindow(), bundle));
		addAction(new SetAsRootFolderAction(sdView, bundle));
		addAction(new CreateReportJsonAction(bundle, sdView));
	}

	/**
	 * Registers three folder-opening actions for the view, kept separate from makeActions.
	 */
	protected void makeOpenSaveActions() {
		final DiffView view = view();
		addAction(new OpenFolderAction(view));
		addAction(new OpenLocalFolderAction(view));
		addAction(new OpenRemoteFolderAction(view));
	}

}
