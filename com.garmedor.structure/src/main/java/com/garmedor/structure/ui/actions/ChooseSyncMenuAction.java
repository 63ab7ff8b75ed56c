/*
 * A radio-style menu item that, when checked and run, turns its action id into a sync operation, a
 * direction and sub-operations. It then collects the affected nodes from the view's delta model
 * and publishes a sync preview, a folder alert and a timed status message. The accessors (source,
 * destination, syncOp, syncNodes, syncOpInfo1/2, totalWork) report the values left by the last
 * run; before any run they hold null or zero. A fresh SyncModel is built for each run and dropped
 * at its end, while the node sets and alert infos stay until the next run. update() disables the
 * item for three-way comparisons and for inputs with a snapshot.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.script.Role;
import com.garmedor.structure.Sync2WayOp;
import com.garmedor.structure.internal.StructPlugin;
import com.garmedor.structure.internal.SyncOp;
import com.garmedor.structure.internal.ui.SyncModel;
import com.garmedor.structure.internal.ui.SyncPreview;
import com.garmedor.structure.ui.FolderAlerts;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.actions.ResourceAction;
import com.norvabex.jface.util.StatusLineUtil;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.texteditor.IUpdate;

public class ChooseSyncMenuAction extends ResourceAction implements IUpdate {

  /**
   * Static because it must run inside the super constructor call, before any field exists. Each of
   * the five known ids maps to the resource prefix of its Sync2WayOp; any other id leaves the
   * prefix empty and trips the assertion when assertions are on.
   */
  private static String getPrefix(String actId) {
    String prefix = "";
    if (actId.equals("com.garmedor.updateRef"))
      prefix = Sync2WayOp.UPDATE_REF.actionPrefix();
    else if (actId.equals("com.garmedor.updateOne"))
      prefix = Sync2WayOp.UPDATE_ONE.actionPrefix();
    else if (actId.equals("com.garmedor.updateBoth"))
      prefix = Sync2WayOp.UPDATE_BOTH.actionPrefix();
    else if (actId.equals("com.garmedor.mirrorToRef"))
      prefix = Sync2WayOp.MIRROR_TO_REF.actionPrefix();
    else if (actId.equals("com.garmedor.mirrorToOne"))
      prefix = Sync2WayOp.MIRROR_TO_ONE.actionPrefix();
    else
      assert (false);

    return prefix;
  }

  private Role dst, src;
  private SyncOp op, subOp1, subOp2;

  private FolderAlerts.SyncOpInfo opInfo1, opInfo2;

  private StructDeltaView sdView;

  private SyncModel syncModel;

  private SyncModel.SyncNodes syncNodes;

  private int totalWork;

  public ChooseSyncMenuAction(ResourceBundle resources, StructDeltaView sdView,
      String bundleKey) {

    // Radio style gives the item the checked state that run() tests; the bundle key doubles as the
    // id that run() switches on.
    super(StructPlugin.getPluginId(), resources, getPrefix(bundleKey),
        IAction.AS_RADIO_BUTTON);

    setId(bundleKey);
    this.sdView = sdView;
  }

  public Role destination() {
    return dst;
  }

  /**
   * Cleanup routine.
   *
   * @see org.eclipse.jface.action.Action#dispose()
   */
  @Override
  public void dispose() {
  }

  /**
   * Prepares the sync info of the current operation shown by the folder
   * alerts.
   */
  private void initilizeSyncInfo() {
    // Reset first, so an operation without a second part leaves opInfo2 null.
    opInfo1 = opInfo2 = null;
    FolderAlerts alerts = (FolderAlerts) sdView.getAlerts();

    switch (op) {
      case MIRROR: // Mirror sub-ops are dependent on direction
      {

        // Mirror copies the nodes newer on either side plus the added ones, all sized on src; for
        // example, 2 newerIn0, 1 newerIn1 and 3 added give 6 affected nodes.
        int affectedNodes = syncNodes.newerIn0.size()
          + syncNodes.newerIn1.size() + syncNodes.added.size();
        long totalFileSize =
          syncModel.totalSize(syncNodes.newerIn0, src)
            + syncModel.totalSize(syncNodes.newerIn1, src);
        totalFileSize += syncModel.totalSize(syncNodes.added, src);
        opInfo1 =
          alerts.new SyncOpInfo(op, subOp1, dst, affectedNodes, totalFileSize);
        // Deletions get a second info only when there are some; their size is measured on dst, the
        // side subOp2 DELETE works on.
        if (syncNodes.toDelete.size() > 0) {
          affectedNodes = syncNodes.toDelete.size();
          totalFileSize = syncModel.totalSize(syncNodes.toDelete, dst);
          opInfo2 =
            alerts.new SyncOpInfo(op, subOp2, dst, affectedNodes, totalFileSize);
        }
        break;
      }
      case UPDATE: // Update sub-ops are dependent on direction
      {
        // run() sets both roles to null only for updateBoth.
        boolean bothDirections = src == null && dst == null;
        int affectedNodes = syncNodes.newerIn1.size() + syncNodes.added.size();
        // For updateBoth the first part runs from ONE to REF; for a one-way update the sizes come
        // from src and the target is dst.
        Role r = bothDirections ? Role.ONE : src;
        long totalFileSize = syncModel.totalSize(syncNodes.newerIn1, r);
        totalFileSize += syncModel.totalSize(syncNodes.added, r);
        opInfo1 =
          alerts.new SyncOpInfo(op, subOp1, bothDirections ? Role.REF
                                                           : dst, affectedNodes,
                                totalFileSize);
        if (bothDirections) {
          // The second part of updateBoth runs the other way, REF to ONE, counting newerIn0 and
          // deleted nodes sized on REF; since bothDirections is true here, the ternary below
          // always yields Role.ONE.
          affectedNodes = syncNodes.newerIn0.size() + syncNodes.deleted.size();
          r = Role.REF;
          totalFileSize = syncModel.totalSize(syncNodes.newerIn0, r);
          totalFileSize += syncModel.totalSize(syncNodes.deleted, r);
          opInfo2 =
            alerts.new SyncOpInfo(op, subOp2, bothDirections ? Role.ONE
                                                             : src, affectedNodes,
                                  totalFileSize);
        }
        break;
      }
      default:
        assert (false);
        break;
    }
  }

  /**
   * Method declared on IAction.
   */

  @Override
  public void run() {
    // Only the checked item does any work; a call on an unchecked item returns with nothing
    // changed.
    if (!isChecked())
      return;

    String actId = getId();
    if (actId.equals("com.garmedor.updateRef")) {
      op = SyncOp.UPDATE;
      subOp1 = SyncOp.COPY;
      src = Role.ONE;
      dst = Role.REF;
    } else if (actId.equals("com.garmedor.updateOne")) {
      op = SyncOp.UPDATE;
      subOp1 = SyncOp.COPY;
      src = Role.REF;
      dst = Role.ONE;
    } else if (actId.equals("com.garmedor.updateBoth")) {
      op = SyncOp.UPDATE;
      subOp1 = SyncOp.COPY;
      subOp2 = SyncOp.COPY;
      src = null; // both directions
      dst = null;
    } else if (actId.equals("com.garmedor.mirrorToRef")) {
      op = SyncOp.MIRROR;
      subOp1 = SyncOp.COPY;
      subOp2 = SyncOp.DELETE;
      src = Role.ONE;
      dst = Role.REF;
    } else if (actId.equals("com.garmedor.mirrorToOne")) {
      op = SyncOp.MIRROR;
      subOp1 = SyncOp.COPY;
      subOp2 = SyncOp.DELETE;
      src = Role.REF;
      dst = Role.ONE;
    } else {
      assert (false) : "Invalid Update/Mirror action ID.";
    }

    // Latest set of sync data (nodes + GUI).
    syncModel = new SyncModel(sdView.deltaModel());
    syncNodes = syncModel.new SyncNodes();
    totalWork = syncModel.collectNodes(op, src, dst, syncNodes);
    sdView.setSyncPreview(SyncPreview.of(op, src, dst, syncNodes));
    // The alert reads op, src, dst, syncNodes and syncModel, so it must come before syncModel is
    // cleared below.
    showSyncAlert();
    StatusLineUtil.setTimedMessage(sdView.getStatusLineManager(),
        getDescription());

    syncModel = null; // use only for current action
  }

  private void showSyncAlert() {
    initilizeSyncInfo();
    FolderAlerts alerts = (FolderAlerts) sdView.getAlerts();
    alerts.showSyncInfo(true, opInfo1, opInfo2);
  }

  public Role source() {
    return src;
  }

  /**
   * Returns the list of affected nodes to be used for sync operations.
   */
  public SyncModel.SyncNodes syncNodes(boolean clone) {
    // true gives the caller its own copy; false hands out the shared set, which the next run
    // replaces.
    return clone ? syncNodes.clone() : syncNodes;
  }

  /**
   * Returns the current sync operation.
   */
  public SyncOp syncOp() {
    return op;
  }

  public FolderAlerts.SyncOpInfo syncOpInfo1() {
    return opInfo1;
  }

  public FolderAlerts.SyncOpInfo syncOpInfo2() {
    return opInfo2;
  }

  public int totalWork() {
    return totalWork;
  }

  @Override
  public void update() {
    // Sync is enabled only for two-way comparisons without a snapshot.
    boolean enabled = !sdView.isThreeWay();
    // The snapshot is checked only for a two-way view.
    if (enabled)
      enabled = !sdView.getInput().hasSnapshot();

    setEnabled(enabled);
  }
}
