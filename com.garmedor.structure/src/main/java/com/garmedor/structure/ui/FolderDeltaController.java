/*
 * Configures the folder comparison view. makeActions registers the folder actions by id, and the
 * fill methods look them up through getAction or the actions map to build the JFace context menu,
 * an SWT context menu, the column header menu and the toolbar. Both context menus gate most
 * entries on the view's delta model being non-empty. Both also bind the copy and move actions to
 * the current focus role at fill time, just before adding them. Cell tooltips are built from the
 * node's resource for the requested role, and alerts live in a lazily created FolderAlerts.
 */
package com.garmedor.structure.ui;

import com.garmedor.Capability;
import com.garmedor.DeltaModel;
import com.garmedor.DocType;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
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
import com.garmedor.ui.ActionStripContribution;
import com.garmedor.ui.DeltaView;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.action.IAction;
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

public class FolderDeltaController extends StructDeltaController {
  
  /**
   * Logger.  
   */
  protected static final Logger LOG = LoggerFactory.getLogger(FolderDeltaController.class);
  
  /**
   * Only the by-name and by-extension exclude actions are offered here; the by-path one registered
   * in makeActions is not. A separator is always added, even when neither action qualifies.
   */
  protected void addExcludeActions(IContributionManager manager) {
    String[] actionIds = new String[] { "com.garmedor.structure.excludeByName",
            "com.garmedor.structure.excludeByExtension" };
    for (String actionId : actionIds) {
      // The IUpdate cast on the next line requires both of these actions to implement IUpdate.
      IAction exclude = getAction(actionId);
      ((IUpdate) exclude).update();
      // update() has already run, so a disabled action is left out of the menu rather than shown
      // greyed.
      if (exclude.isEnabled()) {
        manager.add(exclude);
      }
    }
    manager.add(new Separator());
  }
  
  @Override
  public FolderAlerts alerts() {
    // The inherited alerts field is created on first use. The cast on return assumes nothing else
    // stored a different Alerts subtype there.
    if (alerts == null) {
      alerts = new FolderAlerts(this);
    }
    return (FolderAlerts) alerts;
  }
  
  /**
   * Returns true only when at least one URI failed and the first side is not a preview. In that
   * case it also needs some failed URI without a hint URI, or fewer failures than a three-way
   * view's three or a two-way view's two. For example, in a two-way view with both URIs failing
   * and both carrying hints, the loop finds no unhinted URI and 2 < 2 gives false. With one hinted
   * failure, 1 < 2 gives true.
   */
  protected boolean canShowIOErrorMessage(UriInfo[] invalidUris) {
    int count = invalidUris.length;
    if ((count > 0) && (getSubInput(Role.ONE).docType() != DocType.PREVIEW)) {
      for (int uriIx = 0; uriIx < count; uriIx++) {
        if (!invalidUris[uriIx].hasHintUri()) {
          return true;
        }
      }
      return view().isThreeWay() ? (count < 3) : (count < 2);
    }
    return false;
  }
  
  protected SummaryStatusLineGroup createSummaryPanels() {
    return new FolderSummaryStatusLineGroup(window().getShell(), getActionBars(),
            statusLineContributionSuffix());
  }
  
  @Override
  protected void disconnectIndividualGlobalActions(IActionBars actionBars) {
    super.disconnectIndividualGlobalActions(actionBars);
    // Besides the handlers the superclass disconnects, the global Delete-selected handler is reset
    // to null.
    actionBars.setGlobalActionHandler(ActionId.DELETE_SELECTED, null);
  }
  
  @Override
  protected void fillContextMenu(IMenuManager menuBoss) {
    StructDeltaView sdView = view();
    // With an empty model only the exclude actions and their separator are contributed; every
    // other group depends on this flag.
    boolean fillMenu = !sdView.deltaModel().isEmpty();
    if (fillMenu) {
      menuBoss.add(new Separator());
      menuBoss.add(getAction("com.garmedor.openSelected"));
      menuBoss.add(getAction("recompareSelected"));
      addMenu(menuBoss, "com.garmedor.structure.compareTo");
      menuBoss.add(new Separator());
      addMenu(menuBoss, "showIn");
      // The open-with entries go into a submenu that is built afresh on each fill.
      IMenuManager topMenu = new MenuManager(StructMsg.OpenWithAction_text, null);
      addMenu(topMenu, "openWith");
      addMenu(topMenu, "openWithOther");
      menuBoss.add(topMenu);
      menuBoss.add(new Separator());
    }
    
    // Exclude actions are added whether or not the model is empty; addExcludeActions filters them
    // by their enabled state.
    addExcludeActions(menuBoss);
    
    if (fillMenu) {
      addSelectActions(menuBoss, true);
      menuBoss.add(new Separator());  
      addExpandActions(menuBoss, true);
    }
    
    if (fillMenu) {
      fillCopyActions(menuBoss);
      IAction action;
      // The action is refreshed first so canAddToContextMenu judges it in its current state.
      action = getAction("com.garmedor.structure.setAsRootFolder");
      ((IUpdate)action).update();
      // Checks whether this action may be shown in the context menu:
      if (((SetAsRootFolderAction)action).canAddToContextMenu()) {
        menuBoss.add(action);
      }
      addMenu(menuBoss, "com.garmedor.structure.copySelectedPaths");
      addMenu(menuBoss, "com.garmedor.structure.setDateModified");
      addMenu(menuBoss, ActionId.DELETE_SELECTED);
      addMenu(menuBoss, "com.garmedor.structure.rename");
    }
  }
  
  /**
   * Builds the SWT counterpart of fillContextMenu. Here the exclude, select and expand groups sit
   * inside the non-empty check. On Windows an Explorer submenu replaces Open With, and
   * merge-non-conflicts appears only for three-way views. The report and summary items are
   * appended even when the model is empty.
   */
  @Override
  protected void fillContextMenuSwt(Control control, Menu menu) {
    StructDeltaView sdView = view();
    boolean fillMenu = !sdView.deltaModel().isEmpty();
    if (fillMenu) {
      addMenuItem(menu, "com.garmedor.openSelected");
      addMenuItem(menu, "recompareSelected");
      addMenuItem(menu, "com.garmedor.structure.compareTo");
      addMenuItem(menu, null);
      addMenuItem(menu, "showIn");
      
      // On Windows a native Explorer submenu is offered instead of Open With. It appears only when
      // the folder file-operations capability is offered and at least one selected node has a
      // local file or folder on the focus side.
      if (OS.WIN) {
        // Native Explorer context menu for the selected local paths.
        Set<File> paths = Capability.FOLDER_FILE_OPS.isOffered() ?
                getSelectedLocalPaths() :
                Collections.emptySet();
        if (!paths.isEmpty()) {
          MenuItem miExplorer = new MenuItem(menu, SWT.CASCADE);
          miExplorer.setText("Explorer");
          // Any failure from the native menu is logged and swallowed so the rest of the menu still
          // builds. The Explorer item then has no submenu.
          try {
            Menu subMenu = IO.fileSystem().attachContextMenu(control.getShell(), menu, paths);
            miExplorer.setMenu(subMenu);
          } catch (Throwable t) {
            LOG.warn("Couldn't show Explorer context menu.", t);
          }
        }
      }
      else {
        // Create sub menu.
        MenuItem subMI = new MenuItem(menu, SWT.CASCADE);
        subMI.setText(StructMsg.OpenWithAction_text);
        Menu subMenu = new Menu(subMI);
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
      // Destinations are bound by position: the first gets the ...0 action and every later one the
      // ...1 action. Copy actions are bound first, then move actions over the same destinations.
      Role src = sdView.getFocusRole();
      Set<Role> destinations = CopySelectedAction.getPossibleDestinations(src, sdView);
      boolean first = true;
      for (Role dst : destinations) {
        String actionId = first ? "com.garmedor.structure.copySelected0"
                : "com.garmedor.structure.copySelected1";
        first = false;
        CopySelectedAction action = (CopySelectedAction) actions.get(actionId);
        action.setRoles(src, dst);
        addMenuItem(menu, actionId);
      }
      first = true;
      for (Role dst : destinations) {
        String actionId = first ? "com.garmedor.structure.moveSelected0"
                : "com.garmedor.structure.moveSelected1";
        first = false;
        CopySelectedAction action = (CopySelectedAction) actions.get(actionId);
        action.setRoles(src, dst);
        addMenuItem(menu, actionId);
      }
      addMenuItem(menu, null);
      // Merging non-conflicting changes only applies when the view compares three sides.
      if (view().isThreeWay()) {
        addMenuItem(menu, "mergeNonConflicts");
        addMenuItem(menu, null);
      }
      IAction action = getAction("com.garmedor.structure.setAsRootFolder");
      // Checks whether this action may be shown in the context menu:
      if (((SetAsRootFolderAction)action).canAddToContextMenu()) {
        addMenuItem(menu, action.getId());
      }
      addMenuItem(menu, "com.garmedor.structure.copySelectedPaths");
      addMenuItem(menu, "com.garmedor.structure.setDateModified");
      addMenuItem(menu, ActionId.DELETE_SELECTED);
      addMenuItem(menu, "com.garmedor.structure.rename");
    }
    
    // These report entries are added even for an empty model, after a final addMenuItem(menu,
    // null) call.
    addMenuItem(menu, null);
    addMenuItem(menu, "createReportHtml");
    addMenuItem(menu, "compareSummary");
  }
  
  /**
   * Binds each copy action, then each move action, to a focus-role and destination pair from
   * getPossibleDestinations. Each action is refreshed with update() before being added, and a
   * separator closes the group. With two destinations the first pair goes to the ...0 ids and the
   * second to the ...1 ids.
   */
  private void fillCopyActions(IMenuManager manager) {
    StructDeltaView sdView = view();
    Role src = sdView.getFocusRole();
    Set<Role> destinations = CopySelectedAction.getPossibleDestinations(src, sdView);
    boolean first = true;
    for (Role dst : destinations) {
      String actionId = first ? "com.garmedor.structure.copySelected0"
              : "com.garmedor.structure.copySelected1";
      first = false;
      CopySelectedAction action = (CopySelectedAction) actions.get(actionId);
      action.setRoles(src, dst);
      action.update();
      manager.add(action);
    }
    first = true;
    for (Role role : destinations) {
      String actionId = first ? "com.garmedor.structure.moveSelected0"
              : "com.garmedor.structure.moveSelected1";
      first = false;
      CopySelectedAction action = (CopySelectedAction) actions.get(actionId);
      action.setRoles(src, role);
      action.update();
      manager.add(action);
    }
    manager.add(new Separator());
  }
  
  @Override
  protected void fillHeaderContextMenu(IContributionManager manager) {
      // Adds one toggle per optional tree column after a separator: group, owner, attributes, the
      // three dates and size.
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
    // Nothing.
  }
  
  /**
   * Expand, show, select and folder filters go into one action strip, followed by a separator and
   * the search field bound to this controller's filter. The superclass's toolbar items are added
   * after these.
   */
  @Override
  protected void fillToolBar(IToolBarManager tbBoss) {
    List<IAction> strip = new ArrayList<>();
    strip.add(getAction("expandNodes"));
    strip.add(getAction("showNodes"));
    strip.add(getAction("selectNodes"));
    strip.add(getAction("com.garmedor.structure.folderFilters"));
    // Choose-sync joins the strip only when the folder sync capability is presented.
    if (Capability.FOLDER_SYNC.isPresented()) {
      strip.add(getAction("com.garmedor.structure.chooseSync"));
    }
    tbBoss.add(new ActionStripContribution(strip));
    tbBoss.add(new Separator());
    tbBoss.add(new SearchControlContribution(filterBoss(), tbBoss));
    super.fillToolBar(tbBoss);
  }
  
  /**
   * Used for the tree column tooltip.
   */
  @Override
  public String getColumnToolTip(IDiffNode node, Role role, int colIx) {
    Object element = node.getElement(role);
    // For a null element the superclass tooltip is used instead.
    if (!DeltaModel.isNullElement(element)) {
      IResource resource = (IResource) element;
      String tooltip = null;
      // For a readable resource, the tree column gets the display URI. The date and size columns
      // return their long formatted value at once, so they never receive the resource fork suffix.
      // Any other column leaves tooltip null and the method returns null.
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
        // An unreadable resource shows its raw URI plus a no-access note, whatever the column.
        tooltip = resource.getUri() + StructMsg.FolderDiffController_noAccess;
      }
      long resForkSize = resource.resourceForkSize();
      // A positive resource fork size is appended only to the URI-based tooltips built above.
      if ((tooltip != null) && (resForkSize > 0L)) {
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
   * Collects java.io.File paths of the selected nodes' elements on the focus side, keeping only
   * local file and folder resources. The set can be empty even with a selection, and the HashSet
   * drops duplicate paths.
   */
  private Set<File> getSelectedLocalPaths() {
    StructDeltaView sdView = view();
    IStructDeltaModel sdModel = (IStructDeltaModel) sdView.deltaModel();
    List<IDiffNode> selNodes = sdModel.getSelected();
    if (selNodes.isEmpty()) return Collections.emptySet();
    Role focusRole = sdView.getFocusRole();
    assert focusRole != null;
    // If assertions are disabled and no focus role is set, the first side is used.
    if (focusRole == null) {
      focusRole = Role.ONE;
    }
    Set<File> paths = new HashSet<>();
    for (IDiffNode node : selNodes) {
      Object element = node.getElement(focusRole);
      if ((element instanceof LocalFileResource) || (element instanceof LocalFolderResource)) {
        File path = new File(((IResource) element).getPath());
        paths.add(path);
      }
      else {
        continue;
      }
    }
    return paths;
  }

  /**
   * Registers the folder-view actions after the superclass's own. Most are built with the
   * StructMsg bundle, while show-in and the two open-with actions use the UIMsg bundle. The four
   * CopySelectedAction instances cover indexes 0 and 1 with the flag both false and true; the
   * menus look them up by the copySelected and moveSelected ids and rebind their roles on each
   * fill.
   */
  @Override
  protected void makeActions() {
    super.makeActions();
    ResourceBundle bundle = StructMsg.constructedKeyBundle();
    StructDeltaView sdView = view();
    addAction(new ChooseSyncMenuAction(bundle, sdView, "com.garmedor.updateRef"));
    addAction(new ChooseSyncMenuAction(bundle, sdView, "com.garmedor.updateOne"));
    addAction(new ChooseSyncMenuAction(bundle, sdView, "com.garmedor.updateBoth"));
    addAction(new ChooseSyncMenuAction(bundle, sdView, "com.garmedor.mirrorToRef"));
    addAction(new ChooseSyncMenuAction(bundle, sdView, "com.garmedor.mirrorToOne"));
    // Unlike the five sync-mode menu actions above, each created with its own id, this one also
    // receives the workbench window and this controller.
    addAction(new ChooseSyncAction(
            sdView.getSite().getWorkbenchWindow(), bundle, sdView, this));
    addAction(new SyncAction(
            bundle, sdView, this));
    addAction(new RecompareSelectedAction(sdView, bundle));
    addAction(new CompareWithAction(sdView, bundle));
    addAction(new OpenSelectedAction(sdView, bundle));
    ResourceBundle uiBundle = UIMsg.constructedKeyBundle();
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
   * Adds the three folder-opening actions, each tied to this view.
   */
  protected void makeOpenSaveActions() {
    DeltaView view = view();
    addAction(new OpenFolderAction(view));
    addAction(new OpenLocalFolderAction(view));
    addAction(new OpenRemoteFolderAction(view));
  }
  
}
