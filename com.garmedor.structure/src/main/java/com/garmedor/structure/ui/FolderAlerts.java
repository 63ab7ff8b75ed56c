package com.garmedor.structure.ui;

import com.garmedor.Capability;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.SyncOp;
import com.garmedor.ui.Alert;
import com.garmedor.ui.AlertAction;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.IAlert;
import com.garmedor.ui.IAlertService;
import com.garmedor.ui.UiUtil;
import com.norvabex.eclipse.util.SizeFormatter;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;

/**
 * Specialized <code>StructAlerts</code> class
 * which inserts synchronization operation information
 * into the configured <code>IAlertService</code>.
 */
public class FolderAlerts
    extends StructAlerts
{

    /** Identifier for collect info ex alert */
    private static final String COLLECT_INFO_EX = "COLLECT_INFO_EX";

    /** Identifier for no inclusion filter alert */
    private static final String NO_INC_FILTER = "NO_INC_FILTER";


    /**
     * One sub-operation of a sync op: its target, item count and total size. An item count of 0
     * means there is nothing to do.
     */
    public class SyncOpInfo {

        /** operation */
        private SyncOp op;

        /** sub-operation */
        private SyncOp subOp;

        /** sub-operation target */
        private Role dst;

        /** sub-operation file count */
        private int itemCount;

        /** sub-operation total file size */
        private long size;


        /**
         * Constructor
         * @param op sync operation
         * @param subOp sub-operation
         * @param dst sub-operation target
         * @param itemCount sub-operation child count
         * @param size sub-operation total size
         */
        public SyncOpInfo(
            SyncOp op,
            SyncOp subOp,
            Role dst,
            int itemCount,
            long size)
        {
            super();

            this.op        = op;
            this.subOp     = subOp;
            this.dst       = dst;
            this.itemCount = itemCount;
            this.size      = size;

        } // <init>( SyncOp, SyncOp, Role, int, long )


        /**
         * Return true if there is sub-operation work to do
         * (count greater than 0).
         * @return boolean true if work to do
         */
        public boolean gotSyncWork()
        {
            if ( this.itemCount > 0 ) { return true; }
            return false;
        }


        /**
         * Returns file size of all elements involved in the sub-operation.
         * @return long file size of all elements
         */
        public long totalSize()
        {
            return this.size;
        }

    } // class SyncOpInfo


    /** key of the sync information alert in the alert service */
    private String syncInfoKey;

    /** cached "Synchronize" action shown on the sync information alert */
    private AlertAction syncAlertAction;


    /**
     * Constructor
     * @param controller <code>DeltaActionController</code> instance
     */
    public FolderAlerts(DeltaActionController controller) {
        super(controller);
    }


    @Override
    protected String getIntroText() {
        return StructMsg.FolderView_introMsg;
    }


    private String getPluralSuffix(boolean plural) {
        return plural ? StructMsg.FolderAlerts_pluralSuffix : "";
    }


    private String getPrepositionInTo(boolean in) {
        return in ? StructMsg.FolderAlerts_prepositionIn : StructMsg.FolderAlerts_prepositionTo;
    }


    private String getPrepositionToFrom(boolean to) {
        return to ? StructMsg.FolderAlerts_prepositionTo : StructMsg.FolderAlerts_prepositionFrom;
    }


    public void showCollectFileInfoEx(boolean show) {
        IAlertService alertService = service();
        IAlert alert = alertService.getAlert(COLLECT_INFO_EX);

        if (alert != null) {
            if (show) {
                alert.setText(StructMsg.FolderAlerts_collectInfoEx);
            }
            else {
                alertService.removeAlert(alert.getKey());
            }
        }
        else if (show) {
            // The alert is created on the first show and updated on later ones. Hiding removes it
            // only if it exists. Every show beeps, even when the alert is already showing.
            alertService.addAlert(new Alert(
                COLLECT_INFO_EX,
                StructMsg.FolderAlerts_collectInfoEx,
                2,
                64));
        }

        if (show) {
            UiUtil.display().beep();
        }
    } // showCollectFileInfoEx(boolean)


    public void showNoInclusionFilters(boolean show) {
        IAlertService alertService = service();
        IAlert alert = alertService.getAlert(NO_INC_FILTER);

        if (alert != null) {
            if (show) {
                alert.setText(StructMsg.FolderAlerts_noIncFilters);
            }
            else {
                alertService.removeAlert(alert.getKey());
            }
        }
        else if (show) {
            alertService.addAlert(new Alert(
                NO_INC_FILTER,
                StructMsg.FolderAlerts_noIncFilters,
                2,
                64));
        }

        if (show) {
            UiUtil.display().beep();
        }
    } // showNoInclusionFilters(boolean)


    /**
     * The sync information alert's actions: the Synchronize
     * action when folder sync is presented and the action is
     * available, none otherwise.
     */
    private List<AlertAction> syncActions() {
        if (!Capability.FOLDER_SYNC.isPresented()) {
            return java.util.Collections.emptyList();
        }

        if (this.syncAlertAction == null) {
            // The action is looked up once and cached. While it is unavailable, every call looks
            // it up again and offers no action.
            IAction sync = controller().getAction("com.garmedor.structure.sync");
            if (sync == null) {
                return java.util.Collections.emptyList();
            }
            this.syncAlertAction = AlertAction.primary(sync);
        }

        return java.util.Collections.singletonList(this.syncAlertAction);
    } // syncActions()


    public void showSyncInfo(
        boolean show,
        SyncOpInfo opInfo1, SyncOpInfo opInfo2)
    {
        if (show) {
            final List<AlertAction> syncActions;

            String text;

            // The "nothing to sync" text is used only when the first info is empty and there is no
            // second one. An empty second info leads to the in-sync text instead.
            if ((opInfo1.itemCount == 0) && (opInfo2 == null)) {
                syncActions = java.util.Collections.emptyList();

                text = NLS.bind(StructMsg.FolderAlerts_nothingToSync, new Object[]{
                    opInfo1.op.getName().toLowerCase(),
                    getPrepositionInTo(opInfo1.op == SyncOp.UPDATE),
                    opInfo1.dst.getDisplayName(false)
                });
            }
            else {

                // An empty first info contributes nothing, so that the second info can be appended
                // alone.
                if (opInfo1.itemCount == 0) { text = ""; }
                else {
                    // The plural suffix is added only for more than one item: 1 item gets none, 3
                    // items get it. The preposition is "to" for COPY and "from" otherwise.
                    text = NLS.bind(StructMsg.FolderAlerts_syncOp, new Object[]{
                        opInfo1.subOp,
                        opInfo1.itemCount,
                        getPluralSuffix(opInfo1.itemCount > 1),
                        SizeFormatter.format(opInfo1.size, 2),
                        getPrepositionToFrom(opInfo1.subOp == SyncOp.COPY),
                        opInfo1.dst.getDisplayName(false)
                    });
                }

                if ((opInfo2 != null) && (opInfo2.itemCount > 0)) {
                    text += NLS.bind(StructMsg.FolderAlerts_syncOp, new Object[]{
                      opInfo2.subOp,
                      opInfo2.itemCount,
                      getPluralSuffix(opInfo2.itemCount > 1),
                      SizeFormatter.format(opInfo2.size, 2),
                      getPrepositionToFrom(opInfo2.subOp == SyncOp.COPY),
                      opInfo2.dst.getDisplayName(false)
                    });
                }

                // Trimming makes a text of only whitespace count as empty, which then shows the
                // in-sync message with no Synchronize action.
                text = text.trim();

                if (text.isEmpty()) {
                    syncActions = java.util.Collections.emptyList();
                    text = StructMsg.FolderAlerts_inSync;
                }
                else {
                    syncActions = syncActions();
                }
            }

            // The service assigns the key on the first add. Keeping it lets later calls update the
            // same alert instead of adding another.
            IAlert alert = service().getAlert(this.syncInfoKey);

            if (alert != null) {
                alert.setText(text);
            }
            else {
                alert = new Alert(null, text, 2, 64);
                this.syncInfoKey = service().addAlert(alert);
            }

            // Actions can only be set on Alert instances. Other IAlert implementations keep their
            // own.
            if (alert instanceof Alert) {
                ((Alert)alert).setActions(syncActions);
            }
        }
        else {
            // Hiding removes the alert through the stored key.
            service().removeAlert(this.syncInfoKey);
        }
    } // showSyncInfo(boolean, SyncOpInfo, SyncOpInfo)
} // class FolderAlerts
