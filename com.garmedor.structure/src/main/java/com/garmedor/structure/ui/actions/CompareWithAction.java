/*
 * Runs a two-step "compare with" mode on the structure view. run() stores the item selected in the
 * focused tree, sets hand cursors, adds mouse and key listeners to every role's tree and swaps the
 * focused tree's context menu for a compare/cancel menu. A left click or the compare item calls
 * compareWith(), which adds the item now selected and opens a new document view for the pair.
 * Escape, the cancel item, or the end of that open all go through cancelCompareWith, which
 * restores cursors, listeners and menus. uriInfos is the shared state: it is non-null only while
 * the mode is active.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.App;
import com.garmedor.Relation;
import com.garmedor.UriInfo;
import com.garmedor.UriInfoUtil;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.garmedor.structure.ui.StructDeltaController;
import com.garmedor.structure.ui.StructDeltaView;
import com.norvabex.io.FileType;
import com.norvabex.io.FileUtil;
import com.norvabex.jface.util.StatusLineUtil;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

@SuppressWarnings("serial")
public class CompareWithAction extends StructAction {

  /**
   * Duration passed with each timed status message.
   */
  private static final int TIMEOUT = 5000;

  /**
   * Context menu of the focused tree replaced while choosing the item to
   * compare with; restored when the mode is canceled.
   */
  private Menu oldMenu;
  /**
   * The menu built by replaceContextMenu and the tree it was set on; both are null whenever no
   * replacement is in place.
   */
  private Menu compareMenu;
  private Canvas menuTree;

  private final KeyListener onKey = new KeyAdapter() {
    @Override
    public void keyPressed(KeyEvent e) {
      if (e.character == SWT.ESC) {
        cancelCompareWith(true);
      }
    }
  };

  private final MouseListener onMouse = new MouseAdapter() {
    @Override
    public void mouseDown(MouseEvent e) {
      // Only the primary button picks an item; outside the mode compareWith returns at once.
      if (e.button == 1) {
        compareWith();
      }
    }
  };

  /**
   * Role to the item chosen so far; null outside the mode, which turns compareWith into a no-op.
   */
  private Map<Role, UriInfo> uriInfos = null;

  public CompareWithAction(StructDeltaView viewer, ResourceBundle resources) {

    super(viewer, resources);
    setId("com.garmedor.structure.compareTo");
  }

  /**
   * This undoes everything run() set up: the cursors, the selection mode, the tree listeners and
   * the suppressed tree context menu. It also puts back the context menu saved by
   * replaceContextMenu on the tree whose menu it replaced.
   */
  private void cancelCompareWith(boolean showMessage) {
    StructDeltaView sdView = structView();
    for (Role r : sdView.roles()) {
      sdView.treeView(r).tree().setCursor(sdView.getCursor(SWT.CURSOR_ARROW));
      sdView.treeView(r).controller().clearSelectionMode();
    }
    uriInfos = null;
    // Removes the listeners from every Role's tree, matching the set installListeners(true) added
    // to.
    installListeners(false);
    StructDeltaController controller = sdView.controller();
    // Turns back on the controller's tree menu that run() switched off, then installs it again.
    controller.setCanShowTreeContextMenu(true);
    controller.installContextMenu();
    if (showMessage)
      StatusLineUtil.setTimedMessage(sdView.getStatusLineManager(),
          StructMsg.CompareWithAction_canceled, TIMEOUT);

    // The focus may have moved to another tree since: the menu goes back where it was replaced.
    if (menuTree != null) {
      menuTree.setMenu(oldMenu);
      menuTree = null;
      // The isDisposed check skips a menu that was already disposed, for example together with its
      // tree.
      if (compareMenu != null && !compareMenu.isDisposed())
        compareMenu.dispose();
      compareMenu = null;
    }
  }

  private void compareWith() {
    // With no mode, no focused tree, an empty selection or a file type unlike the cached one, the
    // click is ignored and the mode stays active.
    if (uriInfos == null)
      return;

    StructDeltaView sdView = structView();
    Role focusRole = sdView.getFocusRole();
    if (focusRole == null)
      return;

    Map<Role, UriInfo> selUriInfos = getSelectedUriInfos();
    UriInfo selUriInfo = selUriInfos.get(focusRole);
    if (selUriInfo == null || selUriInfo.isEmpty())
      return;
    if (getCachedType() != selUriInfo.fileType())
      return; // cached and selection have different types

    // A second pick on the tree the first item came from goes into the first role of
    // Relation.others(focusRole, false), so the first item is not overwritten.
    if (uriInfos.containsKey(focusRole)) {
      Set<Role> otherRoles = Relation.others(focusRole, false);
      Role otherRole = otherRoles.iterator().next();
      uriInfos.put(otherRole, selUriInfo);
    } else {
      uriInfos.put(focusRole, selUriInfo);
    }

    UriInfoUtil.makeUriInfosSafe(uriInfos, FileType.FILE);

    StatusLineUtil.setTimedMessage(sdView.getStatusLineManager(),
        StructMsg.CompareWithAction_opening, TIMEOUT);
    // A null display makes BusyIndicator use the current one; the finally ends the mode, without
    // the canceled message, even if opening the view throws.
    BusyIndicator.showWhile(null, new Runnable() {
      @Override
      public void run() {
        try {
          IDeltaDoc dDoc = sdView.getInput();
          App.instance()
            .viewBoss()
            .createDocView(uriInfos,
                dDoc.preferences(), dDoc.getFiltersId(),
                false, null, true, true);
        } finally {
          cancelCompareWith(false);
        }
      }
    });
  }

  private String getCachedName() {
    // Looks only at two-way roles and returns the file name of the first cached entry, or an empty
    // name when none is cached.
    Set<Role> roles = Relation.roles(false);
    for (Role r : roles) {
      UriInfo ui = uriInfos.get(r);
      if (ui != null) {
        return FileUtil.getFileName(ui.uri());
      }
    }
    return "";
  }

  private FileType getCachedType() {
    // Stays UNKNOWN when nothing is cached, so only a selection whose type is also UNKNOWN then
    // matches.
    FileType fileType = FileType.UNKNOWN;
    StructDeltaView sdView = structView();
    Set<Role> roles = Relation.roles(sdView.isThreeWay());
    for (Role r : roles) {
      UriInfo ui = uriInfos.get(r);
      if (ui != null) {
        fileType = ui.fileType();
        break;
      }
    }
    return fileType;
  }

  private Map<Role, UriInfo> getSelectedUriInfos() {
    StructDeltaView trioView = structView();
    // Only the first selected triad is used.
    return OpenSelectedAction.getSelectedUriInfoTriads(trioView, true).get(0);
  }

  private FileType getTargetType(Map<Role, UriInfo> uriInfos, Role focusRole) {
    FileType targetType = FileType.UNKNOWN;
    if (focusRole != null) {
      UriInfo targetUriInfo = uriInfos.get(focusRole);
      if (targetUriInfo != null && !targetUriInfo.isEmpty())
        targetType = targetUriInfo.fileType();
    }
    return targetType;
  }

  private void installListeners(boolean install) {
    StructDeltaView sdView = structView();
    // Both passes walk every Role value, so removal reaches each tree the install pass touched.
    for (Role r : Role.values()) {
      Canvas tree = sdView.treeView(r).tree();
      if (install) {
        tree.addMouseListener(onMouse);
        tree.addKeyListener(onKey);
      } else {
        tree.removeMouseListener(onMouse);
        tree.removeKeyListener(onKey);
      }
    }
  }

  private boolean isTargetUriValid(Map<Role, UriInfo> uriInfos, Role focusRole) {
    boolean targetUriValid = false;
    // A null focus role, a missing entry or an empty entry all give false.
    if (focusRole != null) {
      UriInfo targetUriInfo = uriInfos.get(focusRole);
      if (targetUriInfo != null && !targetUriInfo.isEmpty())
        targetUriValid = true;
    }
    return targetUriValid;
  }

  /**
   * On invocation, the tree is monitored for selection events, so a new context
   * menu replaces the original for the duration of this event.
   */
  private void replaceContextMenu() {

    StructDeltaView sdView = structView();
    // Uses the tree that has focus now; run() read the same focus role just before calling this.
    TreeView treeView = sdView.treeView(sdView.getFocusRole());
    Canvas tree = treeView.tree();

    Menu menu = new Menu(tree);
    final MenuItem miCompareWith = new MenuItem(menu, SWT.PUSH);
    miCompareWith.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        compareWith();
      }
    });
    // Separator
    new MenuItem(menu, SWT.SEPARATOR);
    final MenuItem miCancel = new MenuItem(menu, SWT.PUSH);
    miCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        cancelCompareWith(true);
      }
    });

    // Labels and the enabled state are recomputed each time the menu opens, so they follow the
    // current selection: compare is enabled only for a non-empty focused selection of the cached
    // type.
    menu.addMenuListener(new MenuAdapter() {
      @Override
      public void menuShown(MenuEvent e) {
        Map<Role, UriInfo> uriInfos = getSelectedUriInfos();
        Role focusRole = sdView.getFocusRole();
        boolean targetUriValid = isTargetUriValid(uriInfos, focusRole);
        boolean enabled = targetUriValid
            && getCachedType() == getTargetType(uriInfos, focusRole);

        String name = getCachedName();
        miCompareWith.setText(NLS.bind(StructMsg.CompareWithAction_compareWith,
            name));
        miCompareWith.setEnabled(enabled);

        miCancel.setText(StructMsg.CompareWithAction_cancel);
      }
    });

    // Store the original context menu and replace.
    oldMenu = tree.getMenu();
    menuTree = tree;
    compareMenu = menu;
    tree.setMenu(menu);
  }

  @Override
  public void run() {
    // The focus role is used below without a null check, and getDisplayName needs it to be
    // non-null.
    setTreeCursor(SWT.CURSOR_HAND);

    Map<Role, UriInfo> selUris = getSelectedUriInfos();

    uriInfos = new EnumMap<>(Role.class);

    StructDeltaView sdView = structView();
    Role focusRole = sdView.getFocusRole();
    // The first item is cached under its own role; getCachedName reads it back for the prompt.
    uriInfos.put(focusRole, selUris.get(focusRole));

    String msg = NLS.bind(StructMsg.CompareWithAction_select, getCachedName(),
        focusRole.getDisplayName(sdView.isThreeWay()));
    StatusLineUtil.setMessage(sdView.getStatusLineManager(), msg);
    installListeners(true);
    // The controller's tree menu stays off for the whole mode and is turned back on in
    // cancelCompareWith.
    sdView.controller().setCanShowTreeContextMenu(false);
    replaceContextMenu();
  }

  private void setTreeCursor(int swtCursor) {

    StructDeltaView sdView = structView();
    for (Role role : Role.values()) {
      sdView.treeView(role)
        .tree()
        .setCursor(sdView.getCursor(swtCursor));
    }
  }

  @Override
  public void update() {

    StructDeltaView trioView = structView();
    IDeltaModel dModel = deltaModel();
    boolean enabled = false;
    // Enabled only when the model is not empty and exactly one triad is selected with a non-empty
    // entry in the focused role; two selected rows give selCount 2 and leave it disabled.
    if (!dModel.isEmpty()) {

      List<Map<Role, UriInfo>> selUris =
        OpenSelectedAction.getSelectedUriInfoTriads(trioView, false);

      int selCount = selUris.size();
      if (selCount == 1) {
        enabled = isTargetUriValid(selUris.get(0), trioView.getFocusRole());
      }
    }
    setEnabled(enabled);
  }
}
