/*
 * Lets the user compare the file selected in a two-way structure comparison against a second file
 * of the same type that they pick next. run() records the focused side's entry in pendingParams,
 * switches every tree to a hand cursor, attaches key, mouse and selection listeners, and puts a
 * compare/cancel context menu on each tree in place of the controller's menu. A later left-click
 * selection or the menu's compare item calls selectTarget(), which fills a second slot and opens a
 * new comparison, while Escape or the cancel item calls stopSelecting(true). stopSelecting
 * restores cursors, listeners and the controller's menu, and clears pendingParams, whose non-null
 * value marks pick mode as active.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.FileType;
import com.garmedor.ICompositeInput;
import com.garmedor.IOParamFactory;
import com.garmedor.IOParams;
import com.garmedor.Role;
import com.garmedor.structure.StructureMessages;
import com.garmedor.structure.ui.StructureMergeController;
import com.garmedor.structure.ui.StructureMergeViewer;
import com.garmedor.ui.IVCManager;
import com.norvabex.io.FileHelper;
import com.norvabex.ui.StatusLineHelper;

import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.viewers.TreeViewer;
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
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;

/**
 * Invocation of this action sets all three viewers in a 'pick-a-file' state. Next the user must select a file of the
 * same <code>FileType</code> in one of the viewers. This action then opens a comparison of the two files.
 */
@SuppressWarnings("nls")
public class CompareToAction extends StructureMergeAction {
    /**
     * Indexed by Role.index(). selectTarget returns at once while this is null, so clearing it is
     * what makes stray selection events after pick mode harmless.
     */
    IOParams[] pendingParams = null; // set to a new array when the action is
    // started, set to null when the action is exited
    boolean leftButtonDown = true;

    private final KeyListener keyListener = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            // Escape aborts pick mode and shows the canceled message.
            if (e.character == SWT.ESC) {
                stopSelecting(true);
            }
        }
    };
    private final MouseListener mouseListener = new MouseAdapter() {
        @Override
        public void mouseDown(MouseEvent e) {
            leftButtonDown = e.button == 1;
        }
    };
    private final SelectionListener selectionListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            if (leftButtonDown) {
                selectTarget();
            }
        }
    };

    public CompareToAction(StructureMergeViewer mergeViewer, ResourceBundle bundle) {
        super(mergeViewer, bundle);
        setId("com.garmedor.structure.compareTo");
    }

    /**
     * Leaves pick mode by undoing what run() set up: arrow cursors come back, pendingParams is
     * cleared, the listeners are removed and the controller's own context menu is reinstalled.
     * abort true adds a three-second canceled message; selectTarget passes false after a
     * comparison has been opened.
     */
    final void stopSelecting(boolean abort) {
        StructureMergeViewer viewer = getViewer();
        for (Role role : Role.values()) {
            Control control = viewer.getViewer(role).getControl();
            control.setCursor(viewer.getCursor(SWT.CURSOR_ARROW));
        }
        pendingParams = null;
        setListeners(false);

        // The controller's menu is switched back on before installContextMenu so it can take over
        // from the compare/cancel menus put on each tree by installMenus().
        StructureMergeController controller = viewer.getController();
        controller.setShowContextMenu(true);
        controller.installContextMenu();

        if (abort) {
            StatusLineHelper.setTimedMessage(viewer.getStatusLineManager(), StructureMessages.CompareToAction_canceled,
                                             3000);
        }
    }

    /**
     * Takes the focused tree's selected entry as the second file, but only while pick mode is
     * active and only if that entry is valid and has the first file's type; otherwise it returns
     * and pick mode continues, so the user can try another item.
     */
    final void selectTarget() {
        if (pendingParams == null) {
            return;
        }
        final StructureMergeViewer viewer = getViewer();
        // The focused tree is where the user clicked, and its slot in the selected triad holds the
        // candidate target.
        Role pendingRole = viewer.getFocusRole();
        if (pendingRole == null) {
            return; // Ignore selection when no viewer focus.
        }
        // The target goes into the first non-ancestor slot still empty, not into the focused slot,
        // so a file picked in the same tree as the first file still lands in a different slot.
        Role pendingRole2 = findUnsetRole();
        IOParams[] selectedIOParams = getSelectedTriad();
        final IOParams selected = selectedIOParams[pendingRole.index()];

        if ((selected == null) || !selected.isValid() || getFirstType() != selected.getType()) {
            return;
        }
        pendingParams[pendingRole2.index()] = selected;
        // The normalized triad replaces the working array and is what createIVC receives.
        pendingParams = IOParamFactory.getSafeTriad(pendingParams, FileType.FILE);

        StatusLineHelper.setTimedMessage(viewer.getStatusLineManager(), StructureMessages.CompareToAction_opening,
                                         3000);

        // BusyIndicator shows a busy cursor while the comparison is created. The finally block
        // leaves pick mode even if createIVC throws, and it must run after createIVC has used
        // pendingParams, because stopSelecting sets the field to null.
        BusyIndicator.showWhile(null, new Runnable() {
            public void run() {
                try {
                    ICompositeInput structure = viewer.getCompositeInput();
                    IVCManager.createIVC(pendingParams, structure.preferences(), structure.filtersId(), true, null);
                } finally {
                    stopSelecting(false);
                }
            }

        });
    }

    /**
     * Returns the first role in Role.values() order, other than ANCESTOR, whose pending slot is
     * empty, or null when all such slots are filled.
     */
    private Role findUnsetRole() {
        for (Role role : Role.values()) {
            if (role != Role.ANCESTOR && pendingParams[role.index()] == null) {
                return role;
            }
        }
        return null;
    }

    /**
     * Display file name of the first recorded non-ancestor entry, used in the status and menu
     * texts; empty when no such slot is set.
     */
    final String getFirstFileName() {
        for (Role role : Role.values()) {
            if (role != Role.ANCESTOR) {
                IOParams ioParams = pendingParams[role.index()];
                if (ioParams != null) {
                    return FileHelper.getFileName(ioParams.getDisplayUri());
                }
            }
        }
        return "";
    }

    /**
     * Type of the first recorded non-ancestor entry, which every target must match; MISSING when
     * no such slot is set.
     */
    final FileType getFirstType() {
        for (Role role : Role.values()) {
            if (role != Role.ANCESTOR) {
                IOParams ioParams = pendingParams[role.index()];
                if (ioParams != null) {
                    return ioParams.getType();
                }
            }
        }
        return FileType.MISSING;
    }

    /**
     * Returns the first selected triad of the viewer.
     */
    final IOParams[] getSelectedTriad() {
        // Assumes at least one triad is selected, since get(0) throws on an empty list.
        StructureMergeViewer viewer = getViewer();
        List<IOParams[]> selection = OpenSelectedAction.getSelectedIOParamTriads(viewer, true);
        return selection.get(0);
    }

    /**
     * Type at the role's slot, or MISSING when the role is null or the slot is empty or invalid.
     */
    final FileType getTypeAt(IOParams[] triad, Role role) {
        if (role != null) {
            IOParams ioParams = triad[role.index()];
            if (ioParams != null && ioParams.isValid()) {
                return ioParams.getType();
            }
        }
        return FileType.MISSING;
    }

    /**
     * Gives each role's tree a new menu with a compare item, a separator and a cancel item. Texts
     * and the enabled state are set in menuShown on every opening, because focus and selection
     * change while pick mode lasts.
     */
    private void installMenus() {
        final StructureMergeViewer viewer = getViewer();
        for (Role role : Role.values()) {
            Tree tree = ((TreeViewer) viewer.getViewer(role)).getTree();

            Menu contextMenu = new Menu(tree);
            final MenuItem compareItem = new MenuItem(contextMenu, SWT.PUSH);
            compareItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    selectTarget();
                }
            });

            new MenuItem(contextMenu, SWT.SEPARATOR);
            final MenuItem cancelItem = new MenuItem(contextMenu, SWT.PUSH);
            cancelItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    stopSelecting(true);
                }
            });

            contextMenu.addMenuListener(new MenuAdapter() {
                @Override
                public void menuShown(MenuEvent e) {
                    IOParams[] triad = getSelectedTriad();
                    Role pendingRole = viewer.getFocusRole();
                    // Compare is enabled only when the focused entry is valid and has the first
                    // file's type, the same test selectTarget applies, so a disabled item matches
                    // a pick that would be ignored.
                    boolean enabled = isValidAt(triad, pendingRole)
                            && getFirstType() == getTypeAt(triad, pendingRole);
                    String firstFileName = getFirstFileName();

                    compareItem.setText(NLS.bind(StructureMessages.CompareToAction_compareTo, firstFileName));
                    compareItem.setEnabled(enabled);

                    cancelItem.setText(StructureMessages.CompareToAction_cancel);
                }
            });
            tree.setMenu(contextMenu);
        }

    }

    /**
     * Adds or removes the same three listener instances on every tree; holding them in fields is
     * what lets removal find the instances that were added.
     */
    private void setListeners(boolean set) {
        StructureMergeViewer viewer = getViewer();
        for (Role role : Role.values()) {
            TreeViewer treeViewer = (TreeViewer) viewer.getViewer(role);
            Tree tree = treeViewer.getTree();
            if (set) {
                tree.addSelectionListener(selectionListener);
                tree.addMouseListener(mouseListener);
                tree.addKeyListener(keyListener);
            } else {
                tree.removeSelectionListener(selectionListener);
                tree.removeMouseListener(mouseListener);
                tree.removeKeyListener(keyListener);
            }
        }
    }

    /**
     * True only for a non-null role whose slot holds a valid entry.
     */
    final boolean isValidAt(IOParams[] triad, Role role) {
        boolean result = false;
        if (role != null) {
            IOParams ioParams = triad[role.index()];
            if (ioParams != null && ioParams.isValid()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Enters pick mode. update() enables this action only when the focused role's entry in the
     * single selected triad is valid, and run reads exactly that entry.
     */
    public void run() {
        final StructureMergeViewer viewer = getViewer();
        for (Role role : Role.values()) {
            Control control = viewer.getViewer(role).getControl();
            control.setCursor(viewer.getCursor(SWT.CURSOR_HAND));
        }

        IOParams[] selectedIOParams = getSelectedTriad();
        // A fresh array of Role.count() slots with only the focused slot filled; selectTarget
        // fills the second one.
        pendingParams = new IOParams[Role.count()];
        Role pendingRole = viewer.getFocusRole();
        pendingParams[pendingRole.index()] = selectedIOParams[pendingRole.index()];

        String firstFileName = getFirstFileName();
        String message = NLS.bind(StructureMessages.CompareToAction_select, firstFileName, pendingRole.displayName());
        StatusLineHelper.setMessage(viewer.getStatusLineManager(), message);
        setListeners(true);

        StructureMergeController controller = viewer.getController();
        // The controller's menu is switched off so the compare/cancel menus installed next stay on
        // the trees during pick mode.
        controller.setShowContextMenu(false);
        installMenus();

    }

    @Override
    public void update() {
        StructureMergeViewer viewer = getViewer();
        boolean enabled = false;
        // Enabled only for a two-way comparison with at least one non-empty tree and exactly one
        // selected triad whose entry at the focused role is valid.
        if (!viewer.isThreeWay() && !viewer.areAllTreesEmpty()) {
            List<IOParams[]> selection = OpenSelectedAction.getSelectedIOParamTriads(viewer, false);
            if (selection.size() == 1) {
                IOParams[] triad = selection.get(0);
                enabled = isValidAt(triad, viewer.getFocusRole());
            }
        }
        setEnabled(enabled);
    }

}
