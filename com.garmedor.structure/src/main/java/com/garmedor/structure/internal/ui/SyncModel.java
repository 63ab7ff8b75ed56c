/*
 * Drives file synchronization between the roles of a structural comparison model. It gathers the
 * diff nodes an operation will touch, asks the user before existing destination resources are
 * overwritten, and then runs the copy, move, delete, mirror or update work as an operation
 * submitted to the sync orchestrator. A caller fills a SyncNodes holder through collectNodes or
 * getNodes, prunes it with confirmNodes, and passes it to sync together with a byte total. A
 * single registered listener supplies the progress monitor, the dialog parent and the exception
 * handler, and receives the synchronizing and done callbacks. After every run the affected nodes
 * are recompared on the UI thread.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.IStructElement;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IExceptionHandler;
import com.garmedor.interfaces.IReplaceable;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.interfaces.SyncBatchResult;
import com.garmedor.internal.resources.local.LocalFolderResource;
import com.garmedor.resources.IResource;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.structure.DiffNode;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.SyncOp;
import com.garmedor.structure.internal.sync.AffectedWorkSnapshot;
import com.garmedor.structure.internal.sync.CompareSessionId;
import com.garmedor.structure.internal.sync.ISyncOperation;
import com.garmedor.structure.internal.sync.ISyncOperationRequest;
import com.garmedor.structure.internal.sync.NodeRef;
import com.garmedor.structure.internal.sync.RootPairIdentity;
import com.garmedor.structure.internal.sync.SyncOrchestrator;
import com.garmedor.structure.ui.actions.ElementWorkbenchAdapter;
import com.garmedor.structure.ui.actions.Select;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.FileType;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.ArrayListUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

public class SyncModel extends EventManager implements IMvcModel
{
    private static final Logger LOG = LoggerFactory.getLogger(SyncModel.class);

    /**
     * Mutable holder for the node sets of one sync run, grouped by why each node is included. Any
     * set may be null when the chosen operation does not fill it, and the confirmation step
     * removes entries from these sets in place.
     */
    public class SyncNodes
    {
        /**
         * Filled by collectNodes from sdModel.getNewer; which role pair each of the two newer sets
         * stands for depends on the operation, as set out in collectNodes.
         */
        public Set<IDiffNode> newerIn1;
        public Set<IDiffNode> newerIn0;
        /**
         * Copied to the destination by mirror and update after the newer sets.
         */
        public Set<IDiffNode> added;
        /**
         * Used only by the two-way update, which copies it from REF to ONE.
         */
        public Set<IDiffNode> deleted;
        /**
         * Used only by mirror, whose destination elements are deleted before any copying.
         */
        public Set<IDiffNode> toDelete;
        /**
         * The explicit selection from getNodes, which copy and move sync and every confirmation
         * pass checks.
         */
        public Set<IDiffNode> nodes;
        /**
         * Element adapters removed by the DELETE operation.
         */
        public Set<ElementWorkbenchAdapter> elements;

        /**
         * Empties the same set objects in place, leaving null sets null, so isEmpty reports true
         * afterwards.
         */
        public void clear()
        {
            if (newerIn1 != null)
                newerIn1.clear();
            if (newerIn0 != null)
                newerIn0.clear();
            if (added != null)
                added.clear();
            if (deleted != null)
                deleted.clear();
            if (toDelete != null)
                toDelete.clear();
            if (nodes != null)
                nodes.clear();
            if (elements != null)
                elements.clear();
        }

        /**
         * Copies each non-null set into a fresh LinkedHashSet, keeping iteration order. The nodes
         * and adapters inside are shared with the original, and a null set stays null in the copy.
         */
        @Override
        public SyncNodes clone()
        {
            SyncNodes copy = new SyncNodes();
            if (newerIn1 != null)
                copy.newerIn1 = new LinkedHashSet<>(newerIn1);
            if (newerIn0 != null)
                copy.newerIn0 = new LinkedHashSet<>(newerIn0);
            if (added != null)
                copy.added = new LinkedHashSet<>(added);
            if (deleted != null)
                copy.deleted = new LinkedHashSet<>(deleted);
            if (toDelete != null)
                copy.toDelete = new LinkedHashSet<>(toDelete);
            if (nodes != null)
                copy.nodes = new LinkedHashSet<>(nodes);
            if (elements != null)
                copy.elements = new LinkedHashSet<>(elements);
            return copy;
        }

        /**
         * True when every set is null or empty; a holder whose only content is one adapter in
         * elements is not empty.
         */
        public boolean isEmpty()
        {
            if (newerIn1 != null && newerIn1.size() > 0)
                return false;
            if (newerIn0 != null && newerIn0.size() > 0)
                return false;
            if (added != null && added.size() > 0)
                return false;
            if (deleted != null && deleted.size() > 0)
                return false;
            if (toDelete != null && toDelete.size() > 0)
                return false;
            if (nodes != null && nodes.size() > 0)
                return false;
            if (elements != null && elements.size() > 0)
                return false;

            return true;
        }
    }

    /**
     * Services and callbacks the model needs from its listener during a sync: the progress
     * monitor, the control used as dialog parent, and the disposal state checked before the final
     * done call on the UI thread.
     */
    public interface ISyncModelEventListener extends IExceptionHandler
    {
        void synchronizing();
        void done();
        ISyncProgressMonitor monitor();
        Control getControl();
        String getErrorLabel();
        boolean isDisposed();
        /** Binds the listener to the operation doing the sync; called from the operation's thread. */
        void attachOperation(ISyncOperation op);
    }

    /**
     * Base implementation whose callbacks do nothing and whose queries return null or false;
     * subclasses override what they need.
     */
    public class SyncModelEventAdapter implements ISyncModelEventListener
    {
        @Override
        public void synchronizing()
        {
        }

        @Override
        public void done()
        {
        }

        @Override
        public ISyncProgressMonitor monitor()
        {
            return null;
        }

        @Override
        public Control getControl()
        {
            return null;
        }

        @Override
        public String getErrorLabel()
        {
            return null;
        }

        /**
         * Returning false reports the exception as not handled.
         */
        @Override
        public boolean handleException(Throwable ex)
        {
            return false;
        }

        @Override
        public boolean isDisposed()
        {
            return false;
        }

        @Override
        public void attachOperation(ISyncOperation op)
        {
        }
    }

    /**
     * The comparison model that supplies root elements, delta sets and newer-node queries, and
     * performs the actual sync and recompare.
     */
    private IStructDeltaModel sdModel;

    public SyncModel(IStructDeltaModel sdModel)
    {
        this.sdModel = sdModel;
    }

    @Override
    public void setName(String name)
    {
    }

    @Override
    public String getName()
    {
        return null;
    }

    /**
     * The assertion allows only one registered listener, because getListener and every sync step
     * read just the first one.
     */
    public void addListener(ISyncModelEventListener listener)
    {
        assert getListeners().length == 0;
        addListenerObject(listener);
    }

    public void removeListener(SyncModelEventAdapter listener)
    {
        removeListenerObject(listener);
    }

    /**
     * Returns the single listener, or null when none is registered; sync and the confirmation
     * dialogs need one to be present.
     */
    public ISyncModelEventListener getListener()
    {
        Object[] listeners = getListeners();
        assert listeners.length <= 1;
        return listeners.length > 0 ? (ISyncModelEventListener)listeners[0] : null;
    }

    @Override
    public void dispose()
    {
    }

    /**
     * Captures the session id, the root pair and a snapshot of the affected work on the calling
     * thread. It then submits a request whose execute runs the chosen operation later, and returns
     * the submitted operation. totalSize feeds the progress total and, for copy and move, the
     * space check. The node sets themselves are read only when execute runs.
     */
    public ISyncOperation sync(SyncOp syncOp, Role src, Role dst, SyncNodes nodes, long totalSize)
    {
        // Collects the nodes touched by every step so that done can recompare them even when a
        // later step fails or is skipped.
        Set<IDiffNode> affected = new HashSet<>();
        // The work runs as an operation of the orchestrator, with the operation's monitor.
        final CompareSessionId sid = CompareSessionId.of(sdModel.deltaDoc());
        final Collection<NodeRef> work = AffectedWorkSnapshot.fromSyncNodes(sid, syncOp, src, dst, nodes);
        final RootPairIdentity rootPair = RootPairIdentity.of(sdModel.deltaDoc());
        return SyncOrchestrator.INSTANCE.submit(new ISyncOperationRequest()
        {
            @Override
            public CompareSessionId compareSessionId()
            {
                return sid;
            }

            @Override
            public SyncOp op()
            {
                return syncOp;
            }

            @Override
            public String displayName()
            {
                return syncOp.getName();
            }

            @Override
            public Collection<NodeRef> affectedWork()
            {
                return work;
            }

            @Override
            public RootPairIdentity rootPairIdentity()
            {
                return rootPair;
            }

            // Runs on the thread the orchestrator gives the operation. Every early break in the
            // switch still reaches finally, so done always runs with whatever was collected.
            @Override
            public void execute(ISyncOperation operation)
            {
                try
                {
                    // A listener must be registered by now; it is bound to this operation before
                    // synchronizing is signalled.
                    final ISyncModelEventListener onSync = getListener();
                    onSync.attachOperation(operation);
                    onSync.synchronizing();

                    // Progress goes to the operation's own monitor, while done later closes the
                    // listener's monitor.
                    ISyncProgressMonitor spm = operation.monitor();

                    // Single-action sets passed to sdModel.sync select whether entries are copied
                    // or moved.
                    Set<IDiffNode.SyncAction> copy = EnumSet.of(IDiffNode.SyncAction.COPY);
                    Set<IDiffNode.SyncAction> move = EnumSet.of(IDiffNode.SyncAction.MOVE);

                    int totalItems;
                    Map<Role, IStructElement> rootEls = sdModel.getRootElements();

                    switch (syncOp)
                    {
                    case COPY:
                    case MOVE:
                        // A space shortfall ends the run before the task starts; hasEnoughSpace
                        // has already reported it through the listener.
                        if (!hasEnoughSpace(rootEls.get(dst), totalSize))
                            break;

                        // Progress items count the leaves beneath the selected nodes, while the
                        // byte total comes from the caller.
                        totalItems = totalCount(nodes.nodes);
                        spm.beginTask(syncOp.progressText(), totalSize, totalItems);

                        // COPY and MOVE sync only nodes.nodes, the selection gathered by getNodes.
                        affected.addAll(sdModel.sync(nodes.nodes, src, dst, syncOp == SyncOp.COPY ? copy : move, spm, onSync).affected());
                        break;
                    case DELETE:
                        // Delete progress counts adapters, one per element, instead of leaf nodes.
                        spm.beginTask(SyncOp.DELETE.progressText(), totalSize, nodes.elements.size());
                        affected.addAll(delete(nodes.elements, spm, onSync).affected());
                        break;
                    case MIRROR:
                        // Mirror first removes the toDelete entries from the destination role
                        // under a task sized from their destination sizes; a cancel during
                        // deletion stops before anything is copied.
                        if (!nodes.toDelete.isEmpty())
                        {
                            long deleteSize = totalSize(nodes.toDelete, dst);
                            totalItems = nodes.toDelete.size();
                            spm.beginTask(SyncOp.DELETE.progressText(), deleteSize, totalItems);

                            affected.addAll(delete(getElementAdapters(nodes.toDelete, dst), spm, onSync).affected());

                            if (spm.isCanceled())
                                break;
                        }

                        // Space is checked for each newer set on its own, using source-side sizes,
                        // before the copy task starts.
                        if (!hasEnoughSpace(rootEls.get(dst), totalSize(nodes.newerIn0, src)))
                            break;
                        if (!hasEnoughSpace(rootEls.get(dst), totalSize(nodes.newerIn1, src)))
                            break;

                        totalItems = totalCount(nodes.newerIn0);
                        totalItems += totalCount(nodes.newerIn1);
                        totalItems += totalCount(nodes.added);
                        // The copy phase starts a new task with the caller's total, after the
                        // delete task if one ran.
                        spm.beginTask(SyncOp.COPY.progressText(), totalSize, totalItems);

                        // Both newer sets are copied from src to dst; cancellation is checked only
                        // after both, before the added set.
                        affected.addAll(sdModel.sync(nodes.newerIn0, src, dst, copy, spm, onSync).affected());
                        affected.addAll(sdModel.sync(nodes.newerIn1, src, dst, copy, spm, onSync).affected());
                        if (spm.isCanceled())
                            break;
                        if (!hasEnoughSpace(rootEls.get(dst), totalSize(nodes.added, src)))
                            break;
                        affected.addAll(sdModel.sync(nodes.added, src, dst, copy, spm, onSync).affected());
                        break;
                    case UPDATE:
                        // With no roles given, update runs both ways: newerIn1 and added go from
                        // ONE to REF, then newerIn0 and deleted go from REF to ONE. Each step is
                        // preceded by a space check on its target root and followed by a cancel
                        // check.
                        if (src == null && dst == null)
                        {
                            totalItems = totalCount(nodes.newerIn1);
                            totalItems += totalCount(nodes.added);
                            totalItems += totalCount(nodes.newerIn0);
                            totalItems += totalCount(nodes.deleted);

                            spm.beginTask(SyncOp.COPY.progressText(), totalSize, totalItems);

                            if (!hasEnoughSpace(rootEls.get(Role.REF), totalSize(nodes.newerIn1, Role.ONE)))
                                break;
                            affected.addAll(sdModel.sync(nodes.newerIn1, Role.ONE, Role.REF, copy, spm, onSync).affected());
                            if (spm.isCanceled())
                                break;
                            if (!hasEnoughSpace(rootEls.get(Role.REF), totalSize(nodes.added, Role.ONE)))
                                break;
                            affected.addAll(sdModel.sync(nodes.added, Role.ONE, Role.REF, copy, spm, onSync).affected());
                            if (spm.isCanceled())
                                break;
                            if (!hasEnoughSpace(rootEls.get(Role.ONE), totalSize(nodes.newerIn0, Role.REF)))
                                break;
                            affected.addAll(sdModel.sync(nodes.newerIn0, Role.REF, Role.ONE, copy, spm, onSync).affected());
                            if (spm.isCanceled())
                                break;
                            if (!hasEnoughSpace(rootEls.get(Role.ONE), totalSize(nodes.deleted, Role.REF)))
                                break;
                            affected.addAll(sdModel.sync(nodes.deleted, Role.REF, Role.ONE, copy, spm, onSync).affected());
                        }
                        else
                        {
                            // With explicit roles, only newerIn1 and added are copied from src to
                            // dst.
                            totalItems = totalCount(nodes.newerIn1);
                            totalItems += totalCount(nodes.added);

                            spm.beginTask(SyncOp.COPY.progressText(), totalSize, totalItems);

                            if (!hasEnoughSpace(rootEls.get(dst), totalSize(nodes.newerIn1, src)))
                                break;
                            affected.addAll(sdModel.sync(nodes.newerIn1, src, dst, copy, spm, onSync).affected());
                            if (spm.isCanceled())
                                break;
                            if (!hasEnoughSpace(rootEls.get(dst), totalSize(nodes.added, src)))
                                break;
                            affected.addAll(sdModel.sync(nodes.added, src, dst, copy, spm, onSync).affected());
                        }
                        break;
                    default:
                        break;
                    }
                }
                catch (Throwable ex)
                {
                    // Failures are logged and not rethrown, so execute returns normally and
                    // finally still runs.
                    LOG.error("Error syncing: ", ex);
                }
                finally
                {
                    // Runs after success, a break, a cancel or a failure alike.
                    done(affected);
                }
            }
       });
    }

    /**
     * Closes the listener's monitor on the current thread and only logs any error from it. It then
     * hands two steps to the UI thread: the listener's done call, skipped when the listener is
     * disposed, and the recompare of the affected nodes, which runs in every case.
     */
    private void done(final Set<IDiffNode> affected)
    {
        final ISyncModelEventListener onSync = getListener();

        try
        {
            onSync.monitor().done();
        }
        catch (Throwable ex)
        {
            LOG.error(null, ex);
        }

        UiExecutor.instance().execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (!onSync.isDisposed())
                    onSync.done();

                sdModel.recompare(affected, false);
            }
        });
    }

    /**
     * Wraps each node's element for the given role in an adapter and skips nodes that have no
     * element there; mirror uses this to turn toDelete into the destination elements passed to
     * delete. The LinkedHashSet keeps the node order.
     */
    public Set<ElementWorkbenchAdapter> getElementAdapters(Set<IDiffNode> nodes, Role role)
    {
        Set<ElementWorkbenchAdapter> elements = new LinkedHashSet<>();
        for (IDiffNode node : nodes)
        {
            IStructElement element = node.getElement(role);
            if (element != null)
                elements.add(new ElementWorkbenchAdapter(element, node, null));
        }
        return elements;
    }

    public int getResourceCount(FileType resourceType, Select syncType)
    {
        assert (syncType == Select.CHANGED || syncType == Select.ADDED || syncType == Select.DELETED);
        return 0;
    }

    /**
     * Replaces nodes.nodes with a fresh set holding the selected nodes that have a real element in
     * the source role, and returns the set's size. An empty selection leaves an empty set, not
     * null, and returns 0.
     */
    public int getNodes(List<IDiffNode> selection, Role srcRole, Role dstRole, SyncNodes nodes)
    {
        nodes.nodes = new LinkedHashSet<>(selection.size());

        if (selection.isEmpty())
            return 0;

        for (IDiffNode node : selection)
        {
            IStructElement sel = node.getElement(srcRole);
            if (!StructDeltaModel.isNullElement(sel))
                nodes.nodes.add(node);
        }

        sdModel.removeDescendants(new HashSet<>(nodes.nodes));

        return nodes.nodes.size();
    }

    /**
     * Returns an array aligned index for index with the selection, holding each adapter's parent
     * node, with null where the adapter has no node or the node has no parent. Each parent found
     * has deep updates disabled, and they stay disabled when this returns. The cast requires every
     * parent to be a DiffNode.
     */
    public IDiffNode[] getSourceNodes(ElementWorkbenchAdapter selection[], Role srcRole)
    {
        IDiffNode[] nodes = new IDiffNode[selection.length];
        int selectionIx = 0;
        for (ElementWorkbenchAdapter elementWorkbenchAdapter : selection)
        {
            IDiffNode node = elementWorkbenchAdapter.node;
            if (node != null)
            {
                node = node.getParent();
                if (node != null)
                {
                    DiffNode dNode = (DiffNode) node;
                    dNode.deepEnableUpdate(false);
                    nodes[selectionIx] = node;
                }
            }
            selectionIx++;
        }
        return nodes;
    }

    /**
     * Fills syncNodes for MIRROR and UPDATE and returns the sum of the top-level set sizes, not
     * leaf counts. COPY, MOVE and DELETE leave the holder untouched and return 0.
     */
    public int collectNodes(SyncOp syncOp, Role src, Role dst, SyncNodes syncNodes)
    {
        int totalCount = 0;
        switch (syncOp)
        {
        case COPY:
            break;
        case MOVE:
            break;
        case DELETE:
            break;
        case MIRROR:
        {
            // When the roles are ONE and REF, both branches give newerIn0 = getNewer(null, REF,
            // ONE) and newerIn1 = getNewer(null, ONE, REF), so each set keeps its meaning
            // whichever way the mirror runs.
            if (src == Role.REF)
            {
                syncNodes.newerIn0 = sdModel.getNewer(null, src, dst);
                syncNodes.newerIn1 = sdModel.getNewer(null, dst, src);
            }
            else
            {
                syncNodes.newerIn0 = sdModel.getNewer(null, dst, src);
                syncNodes.newerIn1 = sdModel.getNewer(null, src, dst);
            }
            // The delta kinds swap with the direction: mirroring from ONE copies ADDED deltas and
            // deletes DELETED ones, while from any other source the two kinds trade places.
            Delta.Kind kind = src == Role.ONE ? Delta.Kind.ADDED : Delta.Kind.DELETED;
            syncNodes.added = sdModel.getDeltasOfKind(kind);
            kind = src == Role.ONE ? Delta.Kind.DELETED : Delta.Kind.ADDED;
            syncNodes.toDelete = sdModel.getDeltasOfKind(kind);

            totalCount = syncNodes.newerIn0.size() + syncNodes.newerIn1.size() + syncNodes.added.size() + syncNodes.toDelete.size();
            break;
        }
        case UPDATE:
            // The two-way update collects all four sets from fixed roles, and sync copies each in
            // its matching direction.
            if (src == null && dst == null)
            {
                syncNodes.newerIn1 = sdModel.getNewer(null, Role.ONE, Role.REF);
                syncNodes.added = sdModel.getDeltasOfKind(Delta.Kind.ADDED);
                syncNodes.newerIn0 = sdModel.getNewer(null, Role.REF, Role.ONE);
                syncNodes.deleted = sdModel.getDeltasOfKind(Delta.Kind.DELETED);

                totalCount = syncNodes.newerIn1.size() + syncNodes.newerIn0.size() + syncNodes.added.size() + syncNodes.deleted.size();
            }
            else
            {
                syncNodes.newerIn1 = sdModel.getNewer(null, src, dst);

                // Same kind choice as mirror: ADDED deltas when the source is ONE, DELETED ones
                // otherwise.
                Delta.Kind kind = src == Role.ONE ? Delta.Kind.ADDED : Delta.Kind.DELETED;
                syncNodes.added = sdModel.getDeltasOfKind(kind);
                totalCount = syncNodes.newerIn1.size() + syncNodes.added.size();
            }
            break;
        default:
            break;
        }
        return totalCount;
    }

    /**
     * Removes the nodes the user declines from the holder's sets before a sync. finalConfirm
     * starts true and is shared by every pass, so a settled replace-all answer carries over. Only
     * COPY, DELETE, MIRROR and UPDATE are confirmed here.
     */
    public void confirmNodes(SyncOp syncOp, SyncNodes nodes, Role srcRole, Role dstRole, ConfirmReplaceDialog.Choice[] choice, IReplaceable replaceable)
    {
        boolean[] finalConfirm = { true };

        switch (syncOp)
        {
        case COPY:
        case DELETE:
        case MIRROR:
            confirmNodes(nodes, srcRole, dstRole, choice, replaceable, finalConfirm);
            break;
        case UPDATE:
            // The two-way update confirms each direction separately. newerIn0 is hidden while ONE
            // to REF is checked, and newerIn1 while REF to ONE is checked. Each set is restored
            // right afterwards because sync still needs it, and nodes.nodes is checked in both
            // passes.
            if (srcRole == null && dstRole == null)
            {
                Set<IDiffNode> diffs = nodes.newerIn0;
                nodes.newerIn0 = null;
                confirmNodes(nodes, Role.ONE, Role.REF, choice, replaceable, finalConfirm);
                nodes.newerIn0 = diffs;
                diffs = nodes.newerIn1;
                nodes.newerIn1 = null;
                confirmNodes(nodes, Role.REF, Role.ONE, choice, replaceable, finalConfirm);
                nodes.newerIn1 = diffs;
            }
            else
            {
                confirmNodes(nodes, srcRole, dstRole, choice, replaceable, finalConfirm);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Sets are confirmed in the order newerIn1, newerIn0, nodes, and a false result from one set
     * skips the rest.
     */
    public void confirmNodes(SyncNodes allNodes, Role srcRole, Role dstRole, ConfirmReplaceDialog.Choice[] choice, IReplaceable replaceable, boolean[] finalConfirm)
    {
        // Worked out once over all three sets against the destination role, so every prompt in
        // this pass offers the same buttons.
        boolean multiConflicts = isMultiFileOwerwrite(allNodes, dstRole);

        // confirm newerIn1 first
        if (!confirmNodes(allNodes, allNodes.newerIn1, srcRole, dstRole, multiConflicts, choice, replaceable, finalConfirm))
            return;

        // then newerIn0
        if (!confirmNodes(allNodes, allNodes.newerIn0, srcRole, dstRole, multiConflicts, choice, replaceable, finalConfirm))
            return;

        // then the selected nodes
        if (!confirmNodes(allNodes, allNodes.nodes, srcRole, dstRole, multiConflicts, choice, replaceable, finalConfirm))
            return;
    }

    /**
     * Returns false to stop further confirmation and true to go on. Once replace-all has turned
     * finalConfirm off, every later set returns false at once and keeps all its nodes, and a null
     * set counts as confirmed. Only nodes with a real destination element are asked about. A
     * don't-replace answer removes the node through the iterator, and a cancel clears the non-null
     * sets of allNodes.
     */
    public boolean confirmNodes(SyncNodes allNodes, Set<IDiffNode> nodes, Role src, Role dst, boolean multiConflicts, ConfirmReplaceDialog.Choice[] choice, IReplaceable replaceable, boolean[] finalConfirm)
    {
        if (choice[0] == ConfirmReplaceDialog.Choice.REPLACE_ALL || choice[0] == ConfirmReplaceDialog.Choice.CANCEL)
            if (!finalConfirm[0])
                return false;

        if (nodes == null)
            return true;

        Iterator<IDiffNode> nodeIt = nodes.iterator();
        while (nodeIt.hasNext())
        {
            IDiffNode node = nodeIt.next();
            if (!StructDeltaModel.isNullElement(node.getElement(dst)))
            {
                confirmOverwrite(node, src, dst, multiConflicts, choice, replaceable, finalConfirm);

                if (!finalConfirm[0])
                    return false;

                if (choice[0] == ConfirmReplaceDialog.Choice.DONT_REPLACE)
                    nodeIt.remove();
                else if (choice[0] == ConfirmReplaceDialog.Choice.CANCEL)
                {
                    allNodes.clear();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stores the user's overwrite answer in choice[0]; both elements are cast to IResource. A
     * dialog is skipped when there is no page state, or when the destination is not newer and the
     * page state asks for no confirmation. In that case a carried-over DONT_REPLACE becomes
     * REPLACE, so this node is kept.
     */
    private void confirmOverwrite(final IDiffNode node, final Role srcRole, final Role dstRole, final boolean multiConflict, final ConfirmReplaceDialog.Choice[] choice, IReplaceable pageState, boolean[] finalConfirm)
    {
        IResource srcResource = (IResource) node.getElement(srcRole);
        IResource dstResource = (IResource) node.getElement(dstRole);

        // A destination modified at 2000 against a source at 1000 gives newer = true, and equal
        // times give false.
        final boolean newer = dstResource.getLastModifiedTime() > srcResource.getLastModifiedTime();

        if (pageState == null || !newer && !pageState.shouldConfirm())
        {
            if (choice[0] == ConfirmReplaceDialog.Choice.DONT_REPLACE)
                choice[0] = ConfirmReplaceDialog.Choice.REPLACE;
            return;
        }

        final String title;
        if (dstResource.getType() == FileType.FILE)
            title = StructMsg.ResourceMessage_confirmFileReplace;
        else
            title = StructMsg.ResourceMessage_confirmFolderReplace;
        final String headline = NLS.bind(dstResource.getType() == FileType.FILE ? StructMsg.ResourceMessage_fileReplaceQuestion
                : StructMsg.ResourceMessage_folderReplaceQuestion, dstResource.getName());
        final Control control = getListener().getControl();
        // UiExecutor.call blocks until the dialog closes and returns its answer, while a disposed
        // control keeps the previous choice. Afterwards a REPLACE_ALL answer turns finalConfirm
        // off unless the destination is newer and the page state asks for confirmation, so such
        // nodes are still prompted.
        choice[0] = (ConfirmReplaceDialog.Choice) UiExecutor.instance().call(() -> 
        {
            if (control.isDisposed())
                return choice[0];

            String message = constructOverwriteMessage(node, srcRole, dstRole, multiConflict, newer);

            List<ConfirmReplaceDialog.Choice> choices = new ArrayList<>(ConfirmReplaceDialog.Choice.values().length);

            // Replace-all is offered only when some set has two or more destination resources;
            // REPLACE is the default button.
            if (multiConflict)
            {
                choices.add(ConfirmReplaceDialog.Choice.REPLACE);
                choices.add(ConfirmReplaceDialog.Choice.REPLACE_ALL);
                choices.add(ConfirmReplaceDialog.Choice.DONT_REPLACE);
                choices.add(ConfirmReplaceDialog.Choice.CANCEL);
            }
            else
            {
                choices.add(ConfirmReplaceDialog.Choice.REPLACE);
                choices.add(ConfirmReplaceDialog.Choice.DONT_REPLACE);
                choices.add(ConfirmReplaceDialog.Choice.CANCEL);
            }
            ConfirmReplaceDialog dialog = new ConfirmReplaceDialog(control.getShell(), title, headline, message, SWT.ICON_WARNING,
                    choices, ConfirmReplaceDialog.Choice.REPLACE);
            dialog.create();
            int code = dialog.open();
            return ConfirmReplaceDialog.Choice.fromId(code);
        });

        // after "replace all", further nodes are not confirmed again
        if (finalConfirm[0] && choice[0] == ConfirmReplaceDialog.Choice.REPLACE_ALL)
            if (!pageState.shouldConfirm() && newer || !newer)
                finalConfirm[0] = false;
    }

    /**
     * Builds the overwrite message from fragments. The read-only label appears only when the
     * destination is not writable, the newer or older label only when the two sides differ, and
     * the comma only when both appear. Example: a writable, older, non-identical destination gets
     * ResourceMessage_an, ResourceMessage_older, and empty comma and read-only parts. File
     * messages also name the source role, while folder messages leave it out.
     */
    private String constructOverwriteMessage(IDiffNode dNode, Role srcRole, Role dstRole, boolean multiConflict, boolean newer)
    {
        String message;

        IResource dstResource = (IResource) dNode.getElement(dstRole);

        boolean same = dNode.isSame();
        String strReadOnly = dstResource.isWritable() ? "" : StructMsg.ResourceMessage_readOnly;
        String strA = newer || same ? StructMsg.ResourceMessage_a : StructMsg.ResourceMessage_an;
        String strNewer = same ? "" : newer ? StructMsg.ResourceMessage_newer : StructMsg.ResourceMessage_older;
        String comma = !strReadOnly.isEmpty() && !strNewer.isEmpty() ? StructMsg.ResourceMessage_comma : "";

        // Role display names depend on whether the comparison is three-way.
        boolean threeWay = sdModel.isThreeWay();
        if (dstResource.getType() == FileType.FILE)
        {
            message = NLS.bind(StructMsg.ResourceMessage_fileReplace, new Object[] 
            { 
                strA, strNewer, comma, strReadOnly, dstResource.getName(), dstRole.getDisplayName(threeWay), srcRole.getDisplayName(threeWay) 
            });
        }
        else
        {
            message = NLS.bind(StructMsg.ResourceMessage_folderReplace, new Object[] 
            { 
                strA, strNewer, comma, strReadOnly, dstResource.getName(), dstRole.getDisplayName(threeWay) 
            });
        }

        return message;
    }

    /**
     * Only local folder roots are checked, and any other destination root counts as having room.
     * Usable space must exceed the need: 500 usable bytes for 500 needed fails. The shortfall is
     * reported to the listener as an IOException and is not thrown.
     */
    private boolean hasEnoughSpace(IStructElement dstRoot, long neededSpace)
    {
        if (dstRoot instanceof LocalFolderResource)
        {
            long usableSpace = ((LocalFolderResource)dstRoot).getUsableSpace();
            if (usableSpace <= neededSpace)
            {
                getListener().handleException(new IOException("No space left on device"));
                return false;
            }
        }
        return true;
    }

    /**
     * Counts nodes whose destination element has a known type and stops at the second. A null set,
     * or a set with only one such node, gives false.
     */
    private boolean hasMultiDestinationResources(Set<IDiffNode> nodes, Role dstRole)
    {
        if (nodes == null)
            return false;

        int conflictCount = 0;
        for (IDiffNode node : nodes)
        {
            IStructElement element = node.getElement(dstRole);
            if (element != null)
            {
                if (((IResource) element).getType() != FileType.UNKNOWN)
                {
                    conflictCount++;
                    if (conflictCount >= 2)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * True only if a single one of newerIn1, newerIn0 or nodes holds two such nodes; one in
     * newerIn1 and one in nodes does not count.
     */
    private boolean isMultiFileOwerwrite(SyncNodes allNodes, Role dstRole)
    {
        if (hasMultiDestinationResources(allNodes.newerIn1, dstRole))
            return true;
        if (hasMultiDestinationResources(allNodes.newerIn0, dstRole))
            return true;
        if (hasMultiDestinationResources(allNodes.nodes, dstRole))
            return true;
        return false;
    }

    /**
     * Hands the caller's set itself to removeDescendants, so any change made there persists. It
     * then walks each node's subtree and counts only leaves. Example: a node with one leaf child
     * and one child holding two leaves counts 3, and a childless node counts 1.
     */
    public int totalCount(Set<IDiffNode> nodes)
    {
        sdModel.removeDescendants(nodes);

        int nodeCount = 0;
        for (IDiffNode node : nodes)
        {
            // A fresh stack for each root; pushing and popping at the end gives depth-first order.
            ArrayList<IDiffNode> allNodes = new ArrayList<>();
            allNodes.add(node);

            int allNodeCount;
            while ((allNodeCount = allNodes.size()) > 0)
            {
                IDiffNode lastNode = allNodes.remove(allNodeCount - 1);
                IDiffNode[] children = lastNode.getChildren(false);
                if (children.length > 0)
                    ArrayListUtil.addAll(allNodes, children);
                else
                    nodeCount++;
            }
        }
        return nodeCount;
    }

    /**
     * Passes the caller's set to removeDescendants, then sums the size of each node's element in
     * the given role without descending into children; nodes with no element there add nothing.
     */
    public long totalSize(Set<IDiffNode> nodes, Role role)
    {
        sdModel.removeDescendants(nodes);

        long totalSize = 0;
        for (IDiffNode node : nodes)
        {
            IResource resource = (IResource) node.getElement(role);
            if (resource != null)
                totalSize += resource.getSize();
        }
        return totalSize;
    }

    /**
     * Removes each adapter's element from its node and returns the touched parents plus one
     * failure for each element that threw; a failure does not stop the loop. A null handler falls
     * back to the listener.
     */
    public SyncBatchResult delete(Set<ElementWorkbenchAdapter> elements, ISyncProgressMonitor spm, IExceptionHandler exHandler)
    {
        int count = elements.size();
        // More than ten elements selects bulk mode: each parent has updates disabled and is
        // returned in changes, and removeElement gets false as its third flag. With ten or fewer,
        // changes is the immutable empty set.
        boolean bulkUpdate = count > 10;
        Set<IDiffNode> changes = bulkUpdate ? new HashSet<IDiffNode>(count) : Collections.emptySet();
        List<SyncBatchResult.ItemFailure> failures = new ArrayList<>();

        if (exHandler == null)
            exHandler = getListener();

        for (ElementWorkbenchAdapter element : elements)
        {
            try
            {
                IDiffNode node = element.node;
                IDiffNode parent = node.getParent();
                if (bulkUpdate && parent != null)
                {
                    parent.enableUpdate(false);
                    changes.add(parent);
                }
                node.removeElement(element.element, true, !bulkUpdate, spm);
            }
            catch (Throwable ex)
            {
                // Each failure keeps the node and its canonical path, and is also passed to the
                // handler and logged.
                failures.add(SyncBatchResult.ItemFailure.forNode(element.node, AffectedWorkSnapshot.canonicalPath(element.node), ex));
                if (null != exHandler)
                    exHandler.handleException(ex);
                LOG.error("Error deleting resource", ex);
            }
        }
        return new SyncBatchResult(changes, failures);
    }
}
