package com.garmedor.structure;

import com.garmedor.App;
import com.garmedor.Capability;
import com.garmedor.DeltaModel;
import com.garmedor.DeltaModelEvent;
import com.garmedor.DiffMethodUtil;
import com.garmedor.EncodingUtil;
import com.garmedor.IStructElement;
import com.garmedor.MergeException;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.ScriptBoss;
import com.garmedor.StructException;
import com.garmedor.SyncOpInfo;
import com.garmedor.differencer.Differencer;
import com.garmedor.differencer.range.ITextDeltaProvider;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModelVisitor;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IExceptionHandler;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.SyncBatchResult;
import com.garmedor.reports.IFilterInfoReporter;
import com.garmedor.resources.FolderResource;
import com.garmedor.resources.IPersistableResource;
import com.garmedor.resources.IResource;
import com.garmedor.script.Comparison;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.structure.internal.BulkPublishGate;
import com.garmedor.structure.internal.DiffNodeTreeUtil;
import com.garmedor.structure.internal.DiffNodeWorker;
import com.garmedor.structure.internal.IDiffNodeImpl;
import com.garmedor.structure.internal.StructFilterReporter;
import com.garmedor.structure.internal.StructPlugin;
import com.garmedor.structure.internal.SyncOp;
import com.garmedor.structure.internal.sync.AffectedWorkSnapshot;
import com.garmedor.structure.internal.sync.CompareSessionId;
import com.garmedor.structure.internal.sync.ISyncOperation;
import com.garmedor.structure.internal.sync.ISyncOperationRequest;
import com.garmedor.structure.internal.sync.NodeRef;
import com.garmedor.structure.internal.sync.RootPairIdentity;
import com.garmedor.structure.internal.sync.SyncAudit;
import com.garmedor.structure.internal.sync.SyncBatchFailedException;
import com.garmedor.structure.internal.sync.SyncOperationLifecycle;
import com.garmedor.structure.internal.sync.SyncOperationRejectedException;
import com.garmedor.structure.internal.sync.SyncOperationState;
import com.garmedor.structure.internal.sync.SyncOrchestrator;
import com.garmedor.structure.internal.ui.NodeFilters;
import com.garmedor.structure.internal.ui.SyncModel;
import com.garmedor.structure.internal.ui.dialogs.SyncNonConflictsDialog;
import com.garmedor.structure.ui.actions.ElementWorkbenchAdapter;
import com.garmedor.text.TextDeltaModel;
import com.garmedor.ui.IDeltaListener;
import com.garmedor.ui.IDeltaNotifier;
import com.garmedor.ui.UiUtil;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.interfaces.IPredicate;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.IFile;
import com.norvabex.io.NullSyncProgressMonitor;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.Checker;
import com.norvabex.util.CollectionUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.w3c.dom.Node;

/**
 * The core model class to do all the processing of delta files. Used by the
 * viewer and content provider.
 *
 */
public abstract class StructDeltaModel extends DeltaModel implements IStructDeltaModelImpl, IFilterInfoReporter,
        IDeltaNotifier {

    /** UI event: structure list rebuilt (sibling orders changed); not delta/element state. */
    public static final Object SORT_ORDER_UI_REFRESH = new Object();

    /**
     * After a splice, segments are coalesced down toward 32. Above 64 the incremental publish
     * gives up. Merging copies rows, so a merged segment may hold at most 8192 of them.
     */
    private static final int VIEWABLE_MAX_SEGMENTS = 32;
    private static final int VIEWABLE_HARD_CAP_SEGMENTS = 64;
    private static final int VIEWABLE_MERGE_SIZE_THRESHOLD = 8192;

    protected final Object modelLock = new Object();

    /** Transitions true when {@link #dispose()} runs so workers and async jobs can no-op early. */
    protected volatile boolean modelDisposed;

    private static int INIT_CAPACITY = 2048;

    private static int INIT_CAPACITY_VIEWABLE = 512;

    private static SegmentedViewableList emptySegmentedViewable() {
        return new SegmentedViewableList(Collections.emptyList());
    }

    private static final Logger LOG = LoggerFactory.getLogger(StructDeltaModel.class);

    private static List<IDiffNode> immutableSubList(List<IDiffNode> list, int from, int to) {
        return Collections.unmodifiableList(list.subList(from, to));
    }

    private static boolean canMergeViewableSegments(ViewableSegment left, ViewableSegment right) {
        // Only runs that touch in global index order can merge; a gap would fail the start-index
        // check of SegmentedViewableList.
        if (left.startIndex + left.size() != right.startIndex) {
            return false;
        }
        if (left.size() + right.size() > VIEWABLE_MERGE_SIZE_THRESHOLD) {
            return false;
        }
        return true;
    }

    private static ViewableSegment mergeViewableSegments(ViewableSegment left, ViewableSegment right) {
        ArrayList<IDiffNode> merged = new ArrayList<>(left.size() + right.size());
        merged.addAll(left.nodes);
        merged.addAll(right.nodes);
        return new ViewableSegment(Collections.unmodifiableList(merged), left.startIndex);
    }

    /**
     * Left-to-right merge when short runs are adjacent and combined size stays within
     * {@link #VIEWABLE_MERGE_SIZE_THRESHOLD}. Returns a new list (does not mutate input).
     */
    private static ArrayList<ViewableSegment> coalesceViewableSegments(List<ViewableSegment> segs) {
        if (segs.size() <= 1) {
            return new ArrayList<>(segs);
        }
        ArrayList<ViewableSegment> out = new ArrayList<>(segs.size());
        ViewableSegment cur = segs.get(0);
        // Example with threshold 8192: adjacent runs of 3000, 4000 and 2000 rows merge the first
        // two into 7000. Adding 2000 would give 9000, so the third stays separate.
        for (int i = 1; i < segs.size(); i++) {
            ViewableSegment next = segs.get(i);
            if (canMergeViewableSegments(cur, next)) {
                cur = mergeViewableSegments(cur, next);
            } else {
                out.add(cur);
                cur = next;
            }
        }
        out.add(cur);
        return out;
    }

    /**
     * Recursively applies expansion to all nodes.
     * 
     * @param root
     *            The top node to start.
     * @param expanded
     *            If true, expand.
     */
    public static void setExpanded(final IDiffNode root, boolean expanded) {
        // Iterative with an explicit stack, so deep trees don't grow the call stack. Every node
        // must be a DiffNode, or the cast fails. Visit order does not matter here.
        final List<IDiffNode> nodes = new ArrayList<IDiffNode>();
        nodes.add(root);

        int nodeCount;
        while ((nodeCount = nodes.size()) > 0) {
            final DiffNode node = (DiffNode) nodes.remove(nodeCount - 1);
            node.setExpanded(expanded);
            IDiffNode[] children = node.getChildren(false);
            if (children.length > 0) {
                nodes.addAll(Arrays.asList(children));
            }
        }
    }

    /** Current document the model was built from. */
    private final IDeltaDoc dDoc;
    private Differencer differencer;
    private volatile List<IDiffNode> filtered = Collections.emptyList();
    /** View-only filters. */
    private final NodeFilters viewFilters = new NodeFilters(this);
    private volatile IDiffNode oldSelected = null;
    private final Map<Role, IStructElement> rootElements = new ConcurrentHashMap<Role, IStructElement>();
    private IDiffNodeImpl rootNode;
    private final SelectionBoss selectBoss = new SelectionBossWithLock();
    private SyncModel syncer = new SyncModel(this);
    private final Map<Role, IStructElement> umRoots = Collections.unmodifiableMap(rootElements);

    private int updateCounter;
    private EnumSet<Update> updates = EnumSet.noneOf(Update.class);
    private EnumSet<CacheUpdate> cacheUpdates = EnumSet.noneOf(CacheUpdate.class);
    /**
     * Published atomically; replaced by {@link #publishViewableCacheNow}, {@link #replaceViewableCache} and
     * {@link #tryPublishIncrementalViewable}.
     */
    private volatile SegmentedViewableList viewable = emptySegmentedViewable();

    /** Guards against scheduling more than one viewable cache job at a time. */
    private final AtomicBoolean viewableRefreshJobScheduled = new AtomicBoolean();

    /**
     * Bumped under {@link #modelLock} when the viewable snapshot changes. Async viewable rebuilds must not
     * overwrite a newer synchronous publish (e.g. {@link #publishViewableCacheNow()}).
     */
    private long viewablePublishGeneration;

    private enum ViewableChildrenRefreshOutcome {
        INCREMENTAL_PUBLISHED, INCREMENTAL_FALLBACK_TO_FULL, FULL_SCHEDULED, SKIPPED_UI_UPDATE_BATCH
    }

    private static final int MAX_PENDING_BULK_PARENTS = 256;

    private int bulkChildrenUpdateDepth;
    private final Set<IDiffNode> bulkPendingParents =
            Collections.newSetFromMap(new IdentityHashMap<IDiffNode, Boolean>());
    private boolean bulkRefreshAllViewable;
    /** Set when a filter-affecting change was queued in the current bulk window. */
    private boolean bulkFilterAffectingInWindow;
    private long lastBulkPublishNanos;
    private long bulkPublishIntervalNs = BulkPublishGate.initialIntervalNs();
    private boolean bulkPublishInProgress;

    /** Guards throttle for {@link #FOLDER_SIZE_COLUMN_UI_REFRESH}. */
    private final Object folderSizeColumnRefreshLock = new Object();

    private long lastFolderSizeColumnRefreshNanos;

    private static final long FOLDER_SIZE_COLUMN_REFRESH_MIN_NS = 2_000_000_000L;

    /** UI event payload: aggregated folder size/time columns may have changed. */
    public static final Object FOLDER_SIZE_COLUMN_UI_REFRESH = new Object();

    private DiffNodeWorker worker;

    /**
     * Volatile, so getViewableCount can read it without modelLock.
     */
    private volatile int viewableCount = 0;

    /**
     * The constructor.
     * 
     * @param dDoc
     *            The structure delta document to compare.
     */
    public StructDeltaModel(IDeltaDoc dDoc) {
        super(dDoc);
        this.dDoc = dDoc;
        setSummary(createSummary());
    }

    /**
     * Add a <code>DeltaListener</code> to this <code>DeltaModel</code>. The listener
     * must not be <code>null</code>.
     * 
     * @param listener The listener to add
     * @exception NullPointerException If listener is <code>null</code>
     */
    public void addDeltaListener(IDeltaListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        addListenerObject(listener);
    }

    /**
     * Optional display ordering for the viewable traversal snapshot. When non-null, children of each
     * expanded node are visited in this comparison order (DFS preorder). Default {@code null} leaves
     * {@link IDiffNode#getChildren(boolean)} tree order.
     */
    protected Comparator<IDiffNode> viewableChildOrder() {
        return null;
    }

    private static void orderChildrenForViewableTraversal(IDiffNode[] children,
            Comparator<IDiffNode> order) {
        if (order == null || children.length <= 1) {
            return;
        }
        Arrays.sort(children, order);
    }

    private List<IDiffNode> buildList(IDiffNode topNode, boolean buildViewable) {
        final List<IDiffNode> children = new ArrayList<IDiffNode>(INIT_CAPACITY);
        final Comparator<IDiffNode> viewOrder = buildViewable ? viewableChildOrder() : null;

        // A null topNode means the whole tree from the root.
        if (topNode == null) {
            topNode = rootNodeImpl();
        }

        // For the phantom root only its children are seeded, so the root itself never appears in a
        // list. Any other topNode is seeded itself and comes first in the result.
        if (topNode.getParent() == null) {
            IDiffNode[] _children = topNode.getChildren(false);
            orderChildrenForViewableTraversal(_children, viewOrder);
            // Children are pushed in reverse so the first child is popped first, giving DFS
            // preorder. Example: children [a, b, c] are pushed c, b, a and popped a, b, c.
            for (int childIx = _children.length - 1; childIx >= 0; childIx--) {
                children.add(_children[childIx]);
            }
        } else {
            children.add(topNode);
        }

        IDiffNode node = null;
        List<IDiffNode> outList = null;
        while (true) {
            // The children of the node popped in the previous pass are pushed before the next pop,
            // so a node's subtree directly follows it. For the viewable list only expanded nodes
            // contribute children. Excluded nodes are left out of the result, but their children
            // are still visited.
            if (node != null && (!buildViewable || node.isExpanded())) {
                IDiffNode[] _children = node.getChildren(false);
                orderChildrenForViewableTraversal(_children, viewOrder);
                for (int childIx = _children.length - 1; childIx >= 0; childIx--) {
                    children.add(_children[childIx]);
                }
            }

            if (children.isEmpty()) {
                break;
            }

            node = children.remove(children.size() - 1);
            if (!node.isExcluded()) {
                if (buildViewable) {
                    // A node that viewFilters matches is hidden from the view.
                    if (!viewFilters.matches(node)) {
                        if (outList == null) {
                            outList = new ArrayList<IDiffNode>(INIT_CAPACITY_VIEWABLE);
                        }
                        outList.add(node);
                    }
                } else {
                    if (outList == null) {
                        outList = new ArrayList<IDiffNode>(INIT_CAPACITY);
                    }
                    outList.add(node);
                }
            }
        }

        // The result is unmodifiable; with nothing to list, the shared empty list is returned.
        return (outList != null) ? Collections.unmodifiableList(outList) : Collections.<IDiffNode> emptyList();
    }

    /**
     * Indicates if there are non-conflicts to be merged, does not consider if
     * these can really be merged.
     * 
     * @return If there are non-conflicts to be merged.
     */
    public boolean canMergeNonConflicts() {
        // Only a three-way comparison whose root differs has anything to merge.
        return (isThreeWay() && !getRoot().isSame()) ? true : false;
    }

    /**
     * Indicates if the model can be updated.
     * 
     * @return True if it can.
     */
    protected boolean canUpdate() {
        final boolean canUpdate;

        synchronized (modelLock) {
            canUpdate = (updateCounter == 0);
        }

        return canUpdate;
    }

    /**
     * Creates an IDiffNode.
     * 
     * @param elements
     *            Map with elements of the node.
     * @return The created node.
     */
    public IDiffNodeImpl createNode(Map<Role, IStructElement> elements) {
        return new DiffNode(this, elements);
    }

    /**
     * Internal method for creating and returning the worker. The notifications from
     * the worker are intercepted, so the current listeners can be notified.
     * 
     * @param node
     *            The node to pass to the worker.
     * @return The worker.
     */
    private DiffNodeWorker createWorker(IDiffNode node) {
        final DiffNodeWorker worker = new DiffNodeWorker() {
            private volatile boolean summarized;

            @Override
            protected void jobAboutToRun(Job job) {
                // summarized makes the summary get rebuilt once at the end of a run: in
                // jobRunEnding when that runs, otherwise in jobDone.
                summarized = false;
                // A model that is disposed or has no document gets no summary and fires no event.
                if (StructDeltaModel.this.modelDisposed || StructDeltaModel.this.deltaDoc() == null) {
                    return;
                }
                StructDeltaModel.this.setSummary(StructDeltaModel.this.createSummary());
                StructDeltaModel.this.fireUiEvent(DeltaModelEvent.Type.BEGIN_COMPARE, job);
            }

            @Override
            protected void jobRunEnding(IStatus result) {
                if (StructDeltaModel.this.modelDisposed || StructDeltaModel.this.deltaDoc() == null) {
                    return;
                }
                StructDeltaModel.this.setSummary(StructDeltaModel.this.createSummary());
                summarized = true;
                // The folder sizes are known only now, so the nodes are sorted again with them.
                StructDeltaModel.this.getRoot().sort();
                for (IDiffNode node : StructDeltaModel.this.getAllDeltas()) {
                    node.sort();
                }
                StructDeltaModel.this.notifySortOrderChanged();
            }

            @Override
            protected void jobDone(IStatus result) {
                if (StructDeltaModel.this.modelDisposed || StructDeltaModel.this.deltaDoc() == null) {
                    return;
                }
                if (!summarized) {
                    StructDeltaModel.this.setSummary(StructDeltaModel.this.createSummary());
                }
                summarized = false;
                if (LOG.isInfoEnabled()) {
                    UUID dDocId = StructDeltaModel.this.dDoc != null ? StructDeltaModel.this.dDoc.getId() : null;
                    Object histRef = StructDeltaModel.this.dDoc != null ? StructDeltaModel.this.dDoc.getHistoryEntry() : null;
                    LOG.info("[cmp-op] struct-compare-engine-finished dDoc=" + dDocId + " historyEntry=" + histRef + " thread="
                            + Thread.currentThread().getName());
                }
                StructDeltaModel.this.fireUiEvent(DeltaModelEvent.Type.END_COMPARE, result);
            }

            @Override
            protected boolean shouldStop(IProgressMonitor pm) {
                // No need to continue when canceled or disposed.
                return StructDeltaModel.this.modelDisposed || pm.isCanceled();
            }

        };

        return worker;
    }

    /**
     * Deletes all selected elements. Runs as an Eclipse job function.
     * 
     * Model and Document structure should remain valid while the delete is running.
     * 
     * @param nodes
     *            The nodes to delete.
     * @param roles
     *            The roles to delete.
     * @param spm
     *            The progress monitor.
     * @param exHandler
     *            The exception handler.
     * @throws IOException
     *             For various reasons the delete can fail, the most common being
     *             caused by a read-only target.
     */
    public void delete(final Set<IDiffNode> nodes, final Set<Role> roles, final ISyncProgressMonitor spm,
            final IExceptionHandler exHandler) throws IOException {
        // Checked before anything is submitted.
        Capability.FOLDER_FILE_OPS.checkExecutableIO();

        final IDeltaDoc doc = requireDoc();
        final CompareSessionId sidValue = CompareSessionId.of(doc);
        if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
            LOG.info("[sync-phase] delete substrate=script roles=" + roles + " sid="
                    + CompareSessionId.formatForLog(sidValue));
        }
        // Filled by execute and read by the done listener below to recompare what changed.
        final Set<IDiffNode> affected = new LinkedHashSet<IDiffNode>();
        final AtomicReference<Throwable> capturedFailure = new AtomicReference<Throwable>();
        // Node references are captured now, before any deletion changes the tree.
        final Collection<NodeRef> affectedWorkSnapshot = AffectedWorkSnapshot.fromDiffNodes(
                sidValue, nodes);
        final RootPairIdentity rootPairIdentity = RootPairIdentity.of(doc);

        final ISyncOperationRequest request = new ISyncOperationRequest() {
            @Override
            public CompareSessionId compareSessionId() {
                return sidValue;
            }

            @Override
            public SyncOp op() {
                return SyncOp.DELETE;
            }

            @Override
            public String displayName() {
                return "Delete";
            }

            @Override
            public Collection<NodeRef> affectedWork() {
                return affectedWorkSnapshot;
            }

            @Override
            public RootPairIdentity rootPairIdentity() {
                return rootPairIdentity;
            }

            @Override
            public void execute(ISyncOperation operation) throws Throwable {
                // Item failures are collected across all roles and reported together at the end. A
                // cancel, on either the operation or the monitor, drops them instead.
                final List<SyncBatchResult.ItemFailure> failures =
                        new ArrayList<SyncBatchResult.ItemFailure>();
                try {
                    if (StructDeltaModel.this.modelDisposed) {
                        operation.requestCancel();
                        return;
                    }
                    for (Role role : roles) {
                        final Set<ElementWorkbenchAdapter> elements =
                                StructDeltaModel.this.syncer.getElementAdapters(nodes, role);
                        final SyncBatchResult deleted = StructDeltaModel.this.syncer.delete(elements, spm, exHandler);
                        affected.addAll(deleted.affected());
                        failures.addAll(deleted.failures());
                        // A cancel on the monitor stops after the current role; roles already
                        // processed keep their entries in affected.
                        if (spm != null && spm.isCanceled()) {
                            break;
                        }
                    }
                    if (!failures.isEmpty() && !operation.cancelRequested()
                            && (spm == null || !spm.isCanceled())) {
                        throw new SyncBatchFailedException(failures);
                    }
                } catch (final OperationCanceledException cancel) {
                    operation.requestCancel();
                } catch (final Throwable t) {
                    // Kept so the job can attach the cause to its error status, and rethrown so
                    // the operation fails.
                    capturedFailure.set(t);
                    throw t;
                } finally {
                    // A monitor cancel is copied onto the operation even when execute returns
                    // normally.
                    if (spm != null && spm.isCanceled() && !operation.cancelRequested()) {
                        operation.requestCancel();
                    }
                }
            }
        };

        // The request's execute is left to the orchestrator. The job below only waits for the
        // terminal state and maps it to an IStatus.
        final ISyncOperation operation = SyncOrchestrator.INSTANCE.submit(request);

        final StructJob job = new StructJob("Delete", doc.getId()) {
            @Override
            protected IStatus run(IProgressMonitor pm) {
                if (StructDeltaModel.this.modelDisposed) {
                    operation.requestCancel();
                    return Status.CANCEL_STATUS;
                }
                try {
                    SyncOperationLifecycle.awaitTerminal(operation, 0L);
                } catch (InterruptedException e) {
                    // The interrupt status is restored and the operation is cancelled.
                    Thread.currentThread().interrupt();
                    operation.requestCancel();
                    return Status.CANCEL_STATUS;
                }
                final SyncOperationState terminal = operation.state();
                switch (terminal) {
                case CANCELLED:
                    return Status.CANCEL_STATUS;
                case FAILED:
                    return new Status(IStatus.ERROR, StructPlugin.getPluginId(), "Delete failed",
                            capturedFailure.get());
                case DONE:
                    return Status.OK_STATUS;
                default:
                    return new Status(IStatus.ERROR, StructPlugin.getPluginId(),
                            "Delete ended in unexpected state " + terminal);
                }
            }
        };
        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                if (StructDeltaModel.this.modelDisposed) {
                    return;
                }
                // Cancelled and failed deletes are recompared too, since some items may already be
                // gone by the time of the cancel or the failure.
                if (!affected.isEmpty()) {
                    StructDeltaModel.this.recompare(affected, false);
                }
            }
        });

        job.schedule();

        // Off the UI thread the caller waits for the job. On the UI thread it returns at once, and
        // the recompare happens later in the done listener.
        if (!UiExecutor.instance().isUiThread()) {
            try {
                job.join();
            } catch (final InterruptedException ex) {
                LOG.warn("Delete job interrupted.", ex);
            }
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("delete job.join skipped on UI thread \u2014 completion is asynchronous");
        }
    }

    /**
     * Returns the number of nodes in the list built from the given node.
     * 
     * @param topNode The node to start from
     * @param viewable If viewable only is used.
     * @return The count
     */
    public int descendantCount(IDiffNode topNode, boolean viewable) {
        return getNodes(topNode, viewable).size();
    }

    /**
     * Returns a differencer to produce delta info based on the configured compare
     * methods and filter.
     * 
     * @return The <code>Differencer</code>
     */
    public Differencer differencer() {
        synchronized (modelLock) {
            // Created lazily under modelLock, so concurrent callers share one instance until
            // disposeRoot.
            if (differencer == null) {
                IPreferenceStore prefs = dDoc.preferences();
                Set<Comparison.Method> method = DiffMethodUtil.fromInt(prefs
                        .getInt(PrefKey.D_COMP_METHOD.toString()));
                method = DiffMethodUtil.prune(method, prefs);
                differencer = new Differencer(method, prefs, dDoc.filters());
            }

            return differencer;
        }
    }

    /**
     * Disposes all data.
     */
    public void dispose() {
        // Set before any teardown, so workers and jobs that check it stop early.
        modelDisposed = true;
        disposeRoot();

        synchronized (modelLock) {
            bulkChildrenUpdateDepth = 0;
            bulkPendingParents.clear();
            bulkRefreshAllViewable = false;
            bulkFilterAffectingInWindow = false;
        }

        filtered = Collections.emptyList();
        viewable = emptySegmentedViewable();
        viewableCount = 0;
        selectBoss.clearCache();

        // Root elements are disposed in reverse of the map's iteration order.
        final LinkedList<IStructElement> list = new LinkedList<IStructElement>(rootElements.values());
        final Iterator<IStructElement> descendIt = list.descendingIterator();
        while (descendIt.hasNext()) {
            IStructElement elStruct = descendIt.next();
            elStruct.dispose();
        }

        rootElements.clear();
        oldSelected = null;

        // super.dispose runs last, after all local state is cleared.
        super.dispose();
    }

    /**
     * Disposes only the root data. Call this when there is a possibility that the
     * underlying files have changed, too.
     */
    private void disposeRoot() {
        synchronized (modelLock) {
            if (worker != null) {
                worker.cancel();
                worker = null;
            }
            if (rootNode != null) {
                rootNode.dispose();
                rootNode = null;
            }
            // The next call to differencer() rebuilds it from the current preferences and filters.
            differencer = null;
        }
    }

    /**
     * Enables or disables refresh of the UI.
     * 
     * @param enable
     *            True to enable, false to disable.
     */
    public void enableUpdate(boolean enable) {
        boolean fireExpanded = false;
        boolean fireSelected = false;

        synchronized (modelLock) {

            // Calls nest as a counter, so each disable must be matched by one enable. Pending
            // EXPANDED and SELECTED events fire only when the count is back at exactly zero, after
            // the lock is released, so listener code never runs while modelLock is held.
            if (enable) {
                updateCounter--;
            } else {
                updateCounter++;
            }

            if (updateCounter == 0) {
                fireExpanded = updates.remove(Update.EXPANDED);
                fireSelected = updates.remove(Update.SELECTED);
            }
        }

        if (fireExpanded) {
            // A deferred expansion change also invalidates the viewable list: it is published
            // first, so that listeners handling the event read the rows it adds or removes.
            publishViewableCacheNow();
            fireUiEvent(DeltaModelEvent.Type.EXPANDED_CHANGED, this);
        }

        if (fireSelected) {
            fireUiEvent(DeltaModelEvent.Type.SELECTED_CHANGED, selectBoss.getRawList());
        }

    }

    /**
     * This method fully recollects and recompares the two or three delta
     * containers, it just starts up the worker process.
     */
    public void fullRecompare() {
        // disposeRoot cancels the worker and drops the root and the differencer. The getChildren
        // call then recreates the root and a new worker, unless the model is empty.
        disposeRoot();

        // Force a recompare by trying to get the children.
        getChildren(null, false);
    }

    /**
     * Returns all deltas of the model's tree.
     * 
     * @return The list of delta's.
     */
    public List<IDiffNode> getAllDeltas() {
        return getNodes(getRoot(), false);
    }

    /**
     * Convenience method that uses the root if its argument is <code>null</code>.
     * If the filters have changed, that is if {@link Update#FILTERED} has been set,
     * a new list is returned, otherwise always the same. Excluded nodes are skipped;
     * view filters are not applied.
     * 
     * @param topNode
     *            The node to start getting the children from or the root node if
     *            <code>null</code>.
     * @return The list with children.
     */
    public List<IDiffNode> getChildren(IDiffNode topNode) {
        // A non-null topNode invalidates the filtered cache on every call, so a subtree list is
        // always rebuilt. The root list comes from the cache while it is valid.
        if (topNode == null) {
            topNode = getRoot();
        } else {
            update(EnumSet.of(Update.FILTERED));
        }

        return getNodes(topNode, false);
    }

    public IDiffNode[] getChildren(IDiffNode node, boolean wait) {
        // An empty model returns before rootNodeImpl, so no root node or worker is created.
        if (isEmpty()) {
            return IDiffNode.NO_CHILDREN;
        }

        if (node == null) {
            node = rootNodeImpl();
        }

        return node.getChildren(wait);
    }

    /**
     * Get all deltas with specified kind.
     * 
     * @param kind The query kind.
     * @return The set of filter delta's.
     */
    public Set<IDiffNode> getDeltasOfKind(Delta.Kind kind) {
        List<IDiffNode> all = getAllDeltas();
        Set<IDiffNode> deltas = new LinkedHashSet<IDiffNode>();
        for (IDiffNode delta : all) {
            if (delta.isOverallKind(kind)) {
                deltas.add(delta);
            }
        }

        return deltas;
    }

    /**
     * Get all deltas with specified kind.
     * 
     * @param nodes The nodes to query.
     * @param kind The query kind.
     * @return The set of filter delta's.
     */
    public Set<IDiffNode> getDeltasOfKind(Set<IDiffNode> nodes, Delta.Kind kind) {
        if (nodes.isEmpty()) {
            return Collections.emptySet();
        }

        final Set<IDiffNode> matches = new LinkedHashSet<IDiffNode>();
        for (IDiffNode node : nodes) {
            if (node.isOverallKind(kind)) {
                matches.add(node);
            }
        }

        return matches;
    }

    /**
     * Get all deltas with specified kinds for relation. Ignores conflicts.
     * 
     * @param nodes The nodes to query.
     * @param kinds The query kinds.
     * @param relation The relation to match.
     * @return The set of filter delta's.
     */
    public Set<IDiffNode> getDeltasOfKindsForRelation(Set<IDiffNode> nodes, Set<Delta.Kind> kinds,
        Relation relation) {
        if (kinds == null) {
            throw new NullPointerException("kinds");
        }

        Set<IDiffNode> deltas = new LinkedHashSet<IDiffNode>();
        for (IDiffNode delta : nodes) {
            // Conflicts and pseudo-conflicts are never included, whatever their kind.
            if (delta.isConflict() || delta.isPseudoConflict()) {
                continue;
            }
            Delta.Kind kind = ((com.garmedor.Delta) delta).getKind(relation);
            if (kinds.contains(kind)) {
                deltas.add(delta);
            }
        }

        return deltas;
    }

    /**
     * Get all deltas with specified overall kind.
     * 
     * @param delta The query delta.
     * @return The set of filtered delta's.
     */
    public Set<IDiffNode> getDeltasOfOverallKind(final com.garmedor.Delta delta) {
        final List<IDiffNode> all = getAllDeltas();

        Set<IDiffNode> nodes = new LinkedHashSet<IDiffNode>();
        for (IDiffNode node : all) {
            if (((com.garmedor.Delta) node).isOverallKind(delta)) {
                nodes.add(node);
            }
        }

        return nodes;
    }

    /**
     * Get delta's newer than src.
     * 
     * @param nodes
     *            Nodes to check, or if <code>null</code> or empty, use all deltas
     *            for the document.
     * @param src
     *            The source.
     * @param dst
     *            The destination.
     * @return The newer set of delta's.
     */
    public Set<IDiffNode> getNewer(Set<IDiffNode> nodes, Role src, Role dst) {
        if (nodes == null || nodes.isEmpty()) {
            // Set of all deltas.
            nodes = new LinkedHashSet<IDiffNode>(getAllDeltas());
        }

        final Set<IDiffNode> matches = new LinkedHashSet<IDiffNode>();
        for (IDiffNode node : nodes) {
            // A null src or dst yields an empty set.
            if (src != null && dst != null && node.isChanged() && node.isSourceNewer(src, dst)) {
                matches.add(node);
            }
        }

        return matches;
    }

    /**
     * Refreshes and returns the viewable list. If the viewable cache has been
     * invalidated a new list is built, otherwise the cached one is returned.
     * Respects the view filters.
     * 
     * Convenience method that uses the root if its argument is <code>null</code>.
     * 
     * @param topNode
     *            The node to start getting the children from.
     * @return The list with children.
     */
    private List<IDiffNode> refreshViewableCacheIfDirty(IDiffNode topNode) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("-> Get viewable");
        }

        // The VIEWABLE flag and the generation are taken together under the lock. That lets the
        // full-tree publish below detect a newer synchronous publish made while buildList ran
        // outside the lock.
        long genBefore = 0L;
        boolean isFullTree = (topNode == null || topNode.getParent() == null);
        synchronized (modelLock) {
            // With the flag clear, the published list is returned for the full tree; a subtree is
            // always built and leaves the flag to the full tree.
            if (isFullTree && !cacheUpdates.remove(CacheUpdate.VIEWABLE)) {
                return viewable;
            }
            genBefore = viewablePublishGeneration;
        }

        boolean toLog = LOG.isInfoEnabled();
        long start = 0;
        if (toLog) {
            start = System.nanoTime();
        }

        // buildList runs without modelLock, so the tree walk does not block other model calls.
        List<IDiffNode> list = buildList(topNode, true);
        // Only a build from the root is published; a subtree build is returned to the caller and
        // not cached.
        if (isFullTree) {
            synchronized (modelLock) {
                // If the generation moved, the newer publish wins and this build is dropped. The
                // VIEWABLE flag was already removed above and is not raised again here.
                if (viewablePublishGeneration == genBefore) {
                    replaceViewableCache(list);
                    if (toLog) {
                        long delta = (System.nanoTime() - start);
                        LOG.info("<- Update viewable=true viewable size=" + viewable.size()
                                + " filtered size=" + filtered.size() + " for "
                                + String.format("%.3f", (delta / 1e6f)) + " ms");
                    }
                } else if (toLog) {
                    LOG.info("<- Discarded bg viewable build (generation advanced by publishViewableCacheNow)");
                }
            }
        } else if (toLog) {
            long delta = (System.nanoTime() - start);
            LOG.info("<- Subtree build viewable=true size=" + list.size() + " for "
                    + String.format("%.3f", (delta / 1e6f)) + " ms");
        }

        return list;
    }

    /** From async viewable job: rebuild full preorder and refresh node metadata. */
    private void rebuildViewableCacheInternal() {
        refreshViewableCacheIfDirty(rootNodeImpl());
    }

    private List<IDiffNode> getNodes(IDiffNode topNode, boolean getViewable) {

        if (getViewable) {
            return refreshViewableCacheIfDirty(topNode);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("-> Get filtered");
        }

        boolean isFullTree = (topNode == null || topNode.getParent() == null);
        synchronized (modelLock) {
            // Only the full tree is cached; a subtree is always built.
            if (isFullTree && !cacheUpdates.remove(CacheUpdate.FILTERED)) {
                return filtered;
            }
        }

        boolean toLog = LOG.isInfoEnabled();
        long start = 0;
        if (toLog) {
            start = System.nanoTime();
        }

        List<IDiffNode> list = buildList(topNode, false);

        if (isFullTree) {
            // Only a full-tree build replaces the cached filtered list.
            synchronized (modelLock) {
                filtered = list;
                if (toLog) {
                    long delta = (System.nanoTime() - start);
                    LOG.info("<- Update viewable=false viewable size=" + viewable.size()
                            + " filtered size=" + filtered.size() + " for "
                            + String.format("%.3f", (delta / 1e6f)) + " ms");
                }
            }
        } else if (toLog) {
            long delta = (System.nanoTime() - start);
            LOG.info("<- Subtree build viewable=false size=" + list.size() + " for "
                    + String.format("%.3f", (delta / 1e6f)) + " ms");
        }

        return list;
    }

    /**
     * Clears old viewable node state, publishes a new single-segment snapshot, and refreshes node metadata.
     * Caller must hold {@link #modelLock}.
     */
    private void replaceViewableCache(List<IDiffNode> newList) {
        // Every row of the old list is reset first. Nodes no longer viewable keep index -1 and
        // span 0, which tryPrepareIncrementalViewablePlan rejects.
        SegmentedViewableList prev = viewable;
        for (IDiffNode n : prev) {
            if (n instanceof DiffNode dn) {
                dn.setViewIndexForModel(-1);
                dn.setViewableSubtreeSpanForModel(0);
            }
        }
        List<IDiffNode> flat = newList.isEmpty() ? Collections.emptyList() : newList;
        ViewableSegment only = new ViewableSegment(flat, 0);
        viewable = new SegmentedViewableList(Collections.singletonList(only));
        viewableCount = flat.size();
        // A row with span n covers itself and the next n - 1 rows;
        // tryPrepareIncrementalViewablePlan uses this to find a parent's subtree range.
        int[] spans = ViewablePreorderMath.computeSubtreeSpans(flat);
        for (int i = 0; i < flat.size(); i++) {
            IDiffNode n = flat.get(i);
            if (n instanceof DiffNode dn) {
                dn.setViewIndexForModel(i);
                dn.setViewableSubtreeSpanForModel(spans[i]);
            }
        }
        // The generation bump makes a background build that started earlier discard its result.
        viewablePublishGeneration++;
    }

    /**
     * Snapshot and bounds for {@link #tryPublishIncrementalViewable(IncrementalViewablePlan, List)}, prepared
     * under {@link #modelLock}.
     */
    private static final class IncrementalViewablePlan {
        final SegmentedViewableList curSnapshot;
        final int ip;
        final int oldEndExclusive;
        final long generation;
        final IDiffNode parent;

        IncrementalViewablePlan(SegmentedViewableList curSnapshot, int ip, int oldEndExclusive,
                long generation, IDiffNode parent) {
            this.curSnapshot = curSnapshot;
            this.ip = ip;
            this.oldEndExclusive = oldEndExclusive;
            this.generation = generation;
            this.parent = parent;
        }
    }

    /**
     * Captures segmented viewable snapshot under {@link #modelLock} for
     * {@link #tryPublishIncrementalViewable(IncrementalViewablePlan, List)}.
     */
    private IncrementalViewablePlan tryPrepareIncrementalViewablePlan(IDiffNode parent) {
        // Captured under modelLock. Returns null whenever the parent's current row and span can't
        // be trusted, which makes the caller schedule a full rebuild instead.
        SegmentedViewableList cur = viewable;
        if (cur.isEmpty()) {
            return null;
        }
        if (!(parent instanceof DiffNode)) {
            return null;
        }
        DiffNode parentDn = (DiffNode) parent;
        int ip = parentDn.getViewIndex();
        // The node's stored view index must still point at the node itself. A parent that is not
        // in the list has index -1 or a stale value.
        if (ip < 0 || ip >= cur.size() || cur.get(ip) != parent) {
            return null;
        }
        int span = parentDn.getViewableSubtreeSpan();
        if (span < 1) {
            return null;
        }
        // oldEnd is exclusive. Example: a parent at row 10 with span 4 covers rows 10..13, and
        // oldEnd is 14.
        int oldEnd = ip + span;
        if (oldEnd > cur.size()) {
            return null;
        }
        // If the row at oldEnd is still a descendant, the stored span is too short.
        if (oldEnd < cur.size() && ViewablePreorderMath.isStrictDescendant(parent, cur.get(oldEnd))) {
            return null;
        }
        // With a span above 1, the last covered row must be a descendant, otherwise the span is
        // too long. A span of exactly 1 has nothing to check here.
        if (oldEnd > ip + 1 && !ViewablePreorderMath.isStrictDescendant(parent, cur.get(oldEnd - 1))) {
            return null;
        }
        return new IncrementalViewablePlan(cur, ip, oldEnd, viewablePublishGeneration, parent);
    }

    /**
     * Replaces the parent's old subtree range in the published viewable list with {@code newMiddle}. Caller must
     * hold {@link #modelLock}. Returns false when the snapshot changed since the plan was prepared or the segment
     * layout is inconsistent; the caller then falls back to a full rebuild.
     */
    private boolean tryPublishIncrementalViewable(IncrementalViewablePlan plan, List<IDiffNode> newMiddle) {
        // Runs under modelLock and publishes only if nothing has moved since the plan was
        // captured. Every false returned before the index rewrite below leaves viewable and all
        // node indices untouched, so the caller can raise VIEWABLE and rebuild in full. A pending
        // VIEWABLE already means a full rebuild is owed, and splicing into a list that is about to
        // be replaced would be wasted work.
        if (modelDisposed || cacheUpdates.contains(CacheUpdate.VIEWABLE)) {
            return false;
        }
        // Both checks are needed. The generation catches any publish made in between. The identity
        // catches a different list object with the same generation, as after dispose resets
        // viewable to an empty list without bumping it.
        if (viewablePublishGeneration != plan.generation || viewable != plan.curSnapshot) {
            return false;
        }
        SegmentedViewableList curList = viewable;
        if (plan.ip >= curList.size() || curList.get(plan.ip) != plan.parent) {
            return false;
        }
        DiffNode parentDn = (DiffNode) plan.parent;
        // The parent's stored span must still describe exactly the planned range [ip,
        // oldEndExclusive).
        if (parentDn.getViewableSubtreeSpan() != plan.oldEndExclusive - plan.ip) {
            return false;
        }
        // buildList on a non-root node puts that node first, so a valid newMiddle always starts
        // with the parent. An empty list, or one headed by another node, means the parent itself
        // dropped out of the view, for example because it became excluded or filtered.
        if (newMiddle.isEmpty() || newMiddle.get(0) != plan.parent) {
            return false;
        }
        int oldEnd = plan.oldEndExclusive;
        // Same boundary checks as in tryPrepareIncrementalViewablePlan, repeated against the
        // current list. The row just after the range must not belong to the parent's subtree, and
        // the last row inside it must.
        if (oldEnd < curList.size()
                && ViewablePreorderMath.isStrictDescendant(plan.parent, curList.get(oldEnd))) {
            return false;
        }
        if (oldEnd > plan.ip + 1
                && !ViewablePreorderMath.isStrictDescendant(plan.parent, curList.get(oldEnd - 1))) {
            return false;
        }

        // Find the segment that holds the parent row.
        List<ViewableSegment> oldSegs = curList.segmentList();
        int k = -1;
        ViewableSegment seg = null;
        for (int i = 0; i < oldSegs.size(); i++) {
            ViewableSegment s = oldSegs.get(i);
            int segEnd = s.startIndex + s.nodes.size();
            if (plan.ip >= s.startIndex && plan.ip < segEnd) {
                k = i;
                seg = s;
                break;
            }
        }
        if (k < 0 || seg == null) {
            return false;
        }
        int ipLocal = plan.ip - seg.startIndex;
        int oldEndLocal = oldEnd - seg.startIndex;
        // The whole old subtree range must lie inside this one segment. Example: a segment
        // starting at 100 with 50 rows, ip 120 and oldEnd 160 give oldEndLocal 60 > 50. The range
        // spills into the next segment, so the method gives up.
        if (ipLocal < 0 || oldEndLocal <= ipLocal || oldEndLocal > seg.nodes.size()) {
            return false;
        }
        if (seg.startIndex + seg.nodes.size() < oldEnd) {
            return false;
        }

        // Rebuild the segment list: prefix segments, head of the split segment, new middle, tail, shifted rest.
        int delta = newMiddle.size() - (oldEnd - plan.ip);
        List<IDiffNode> middleNodes = Collections.unmodifiableList(new ArrayList<>(newMiddle));
        ArrayList<ViewableSegment> newSegs = new ArrayList<>(oldSegs.size() + 3);
        // g is the global start index of the next segment to add. Every added segment must start
        // exactly at g; otherwise the layout is inconsistent and the publish is abandoned.
        int g = 0;
        for (int i = 0; i < k; i++) {
            ViewableSegment s = oldSegs.get(i);
            if (s.startIndex != g) {
                return false;
            }
            newSegs.add(s);
            g += s.nodes.size();
        }
        if (seg.startIndex != g) {
            return false;
        }
        // The split segment becomes up to three pieces: its head before the parent, the new
        // middle, and its tail after the old range. Head and tail are subList views of the old
        // node list, not copies.
        if (ipLocal > 0) {
            newSegs.add(new ViewableSegment(immutableSubList(seg.nodes, 0, ipLocal), g));
            g += ipLocal;
        }
        if (g != plan.ip) {
            return false;
        }
        newSegs.add(new ViewableSegment(middleNodes, g));
        g += middleNodes.size();
        if (oldEndLocal < seg.nodes.size()) {
            newSegs.add(new ViewableSegment(immutableSubList(seg.nodes, oldEndLocal, seg.nodes.size()), g));
            g += seg.nodes.size() - oldEndLocal;
        }
        // Later segments keep their node lists; only their start index is shifted by delta.
        for (int i = k + 1; i < oldSegs.size(); i++) {
            ViewableSegment os = oldSegs.get(i);
            if (os.startIndex + delta != g) {
                return false;
            }
            newSegs.add(new ViewableSegment(os.nodes, g));
            g += os.nodes.size();
        }
        // The new total must equal the old size plus delta, which also catches any slip in the
        // index arithmetic above.
        if (g != curList.size() + delta) {
            return false;
        }

        // Each splice replaces one segment with up to three, so repeated incremental publishes
        // fragment the list. Coalescing repeats until the count is at most VIEWABLE_MAX_SEGMENTS
        // or a pass merges nothing. If the count is still above VIEWABLE_HARD_CAP_SEGMENTS, the
        // caller falls back to a full rebuild, which yields a single segment again.
        while (newSegs.size() > VIEWABLE_MAX_SEGMENTS) {
            int before = newSegs.size();
            newSegs = coalesceViewableSegments(newSegs);
            if (newSegs.size() == before) {
                break;
            }
        }
        if (newSegs.size() > VIEWABLE_HARD_CAP_SEGMENTS) {
            return false;
        }

        SegmentedViewableList nextList;
        try {
            // The constructor rejects gaps or overlaps with IllegalArgumentException, which is
            // treated as one more reason to fall back.
            nextList = new SegmentedViewableList(newSegs);
        } catch (IllegalArgumentException e) {
            return false;
        }

        // Rows of the old range are reset to index -1 and span 0 first. Nodes that left the view
        // keep no stale position; rows still present get fresh values in the loops below.
        for (int i = plan.ip; i < oldEnd; i++) {
            IDiffNode n = curList.get(i);
            if (n instanceof DiffNode dn) {
                dn.setViewIndexForModel(-1);
                dn.setViewableSubtreeSpanForModel(0);
            }
        }
        // Every row's index is rewritten, not just the middle, because all rows after the range
        // shifted by delta.
        int gi = 0;
        for (ViewableSegment vs : newSegs) {
            for (IDiffNode n : vs.nodes) {
                if (n instanceof DiffNode) {
                    ((DiffNode) n).setViewIndexForModel(gi);
                }
                gi++;
            }
        }
        if (gi != nextList.size()) {
            return false;
        }
        // Spans are recomputed over the whole list because every ancestor of the parent contains
        // the changed range, so its span changes by delta too.
        ArrayList<IDiffNode> flatForSpans = new ArrayList<>(nextList.size());
        for (IDiffNode n : nextList) {
            flatForSpans.add(n);
        }
        int[] allSubtreeSpans = ViewablePreorderMath.computeSubtreeSpans(flatForSpans);
        for (int i = 0; i < flatForSpans.size(); i++) {
            IDiffNode n = flatForSpans.get(i);
            if (n instanceof DiffNode) {
                ((DiffNode) n).setViewableSubtreeSpanForModel(allSubtreeSpans[i]);
            }
        }
        // Node metadata is written first; then the list, count and generation are published
        // together, all still under modelLock.
        viewable = nextList;
        viewableCount = nextList.size();
        viewablePublishGeneration++;
        return true;
    }

    private static final class ViewableSegment {
        final List<IDiffNode> nodes;
        final int startIndex;

        ViewableSegment(List<IDiffNode> nodes, int startIndex) {
            this.nodes = nodes;
            this.startIndex = startIndex;
        }

        int size() {
            return nodes.size();
        }
    }

    /** Concatenated read-only view over {@link ViewableSegment}s (viewable preorder). */
    private static final class SegmentedViewableList extends AbstractList<IDiffNode> {
        final List<ViewableSegment> segments;
        final int totalSize;

        SegmentedViewableList(List<ViewableSegment> segmentList) {
            // Segments are in order. The first starts at 0 and each starts where the previous one
            // ends; empty segments are allowed. totalSize is the sum of their sizes.
            int expect = 0;
            List<ViewableSegment> copy = new ArrayList<>(segmentList.size());
            for (ViewableSegment s : segmentList) {
                if (s.startIndex != expect) {
                    throw new IllegalArgumentException("viewable segment gap or overlap");
                }
                expect += s.nodes.size();
                copy.add(s);
            }
            this.segments = Collections.unmodifiableList(copy);
            this.totalSize = expect;
        }

        List<ViewableSegment> segmentList() {
            return segments;
        }

        @Override
        public int size() {
            return totalSize;
        }

        @Override
        public IDiffNode get(int index) {
            if (index < 0 || index >= totalSize) {
                throw new IndexOutOfBoundsException();
            }
            // Binary search over segment start indices. Example: segments starting at 0, 100 and
            // 250 with sizes 100, 150 and 50; index 260 is found in the third at local position
            // 10.
            int lo = 0;
            int hi = segments.size() - 1;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                ViewableSegment s = segments.get(mid);
                int segEnd = s.startIndex + s.nodes.size();
                if (index < s.startIndex) {
                    hi = mid - 1;
                } else if (index < segEnd) {
                    return s.nodes.get(index - s.startIndex);
                } else {
                    lo = mid + 1;
                }
            }
            throw new IndexOutOfBoundsException();
        }

        @Override
        public Iterator<IDiffNode> iterator() {
            // Walks the segments in order without a binary search per element.
            return new Iterator<IDiffNode>() {
                private int segIx;
                private int nodeIx;

                @Override
                public boolean hasNext() {
                    // Empty segments are skipped here, so next never reads past a segment's end.
                    while (segIx < segments.size() && nodeIx >= segments.get(segIx).nodes.size()) {
                        segIx++;
                        nodeIx = 0;
                    }
                    return segIx < segments.size();
                }

                @Override
                public IDiffNode next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    return segments.get(segIx).nodes.get(nodeIx++);
                }
            };
        }
    }

    private static int diffNodeDepth(IDiffNode n) {
        int d = 0;
        for (IDiffNode p = n.getParent(); p != null; p = p.getParent()) {
            d++;
        }
        return d;
    }

    private static boolean hasAncestorInIdentitySet(IDiffNode node, Set<IDiffNode> ancestors) {
        for (IDiffNode p = node.getParent(); p != null; p = p.getParent()) {
            if (ancestors.contains(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops pending parents that are strict descendants of another pending parent; ordered shallow-first so
     * ancestors win during incremental flush.
     */
    private static List<IDiffNode> coalesceBulkPendingParents(Collection<IDiffNode> pending) {
        if (pending.isEmpty()) {
            return Collections.emptyList();
        }
        // Sorting by depth puts every ancestor before its descendants, so the ancestor check
        // against chosen is complete. Example: pending {A/B, A, C/D} sorts to A, C/D, A/B. A/B is
        // dropped because A's range already covers it, leaving A and C/D. The identity hash only
        // orders nodes of equal depth.
        List<IDiffNode> sorted = new ArrayList<>(pending);
        sorted.sort(Comparator.comparingInt(StructDeltaModel::diffNodeDepth)
                .thenComparingInt(System::identityHashCode));
        List<IDiffNode> out = new ArrayList<>();
        Set<IDiffNode> chosen = Collections.newSetFromMap(new IdentityHashMap<IDiffNode, Boolean>());
        for (IDiffNode n : sorted) {
            if (hasAncestorInIdentitySet(n, chosen)) {
                continue;
            }
            out.add(n);
            chosen.add(n);
        }
        return out;
    }

    private void queueBulkStructureParentLocked(IDiffNode parent) {
        // Once a global refresh is owed, individual parents add nothing.
        if (bulkRefreshAllViewable) {
            return;
        }
        // Global rebuild when parent is null or the phantom root: partial refresh would not rebuild the real
        // top-level preorder list.
        if (parent == null || parent.getParent() == null) {
            bulkRefreshAllViewable = true;
            bulkPendingParents.clear();
            return;
        }
        bulkPendingParents.add(parent);
        // Past 256 queued parents, one full rebuild replaces many incremental splices, and the set
        // stops growing.
        if (bulkPendingParents.size() > MAX_PENDING_BULK_PARENTS) {
            bulkRefreshAllViewable = true;
            bulkPendingParents.clear();
        }
    }

    /**
     * Filter-affecting change during a bulk window: invalidates the filtered cache and forces a full viewable
     * refresh at flush.
     */
    private void queueBulkFilterAffectingLocked() {
        cacheUpdates.add(CacheUpdate.FILTERED);
        bulkFilterAffectingInWindow = true;
        bulkRefreshAllViewable = true;
        bulkPendingParents.clear();
    }

    /**
     * Refreshes the viewable cache after the children of {@code parent} changed: publishes the parent's subtree
     * incrementally when possible, otherwise schedules a full rebuild.
     */
    private ViewableChildrenRefreshOutcome refreshViewableForChildrenChanged(IDiffNode parent,
            boolean invalidateFiltered, boolean skipWhileUiUpdateBatch) {
        // After dispose nothing is scheduled. The outcome only lets a caller count the call.
        if (modelDisposed) {
            return ViewableChildrenRefreshOutcome.FULL_SCHEDULED;
        }

        IncrementalViewablePlan plan = null;
        boolean scheduleViewableJob = false;
        synchronized (modelLock) {
            if (skipWhileUiUpdateBatch && updateCounter > 0) {
                return ViewableChildrenRefreshOutcome.SKIPPED_UI_UPDATE_BATCH;
            }
            if (invalidateFiltered) {
                cacheUpdates.add(CacheUpdate.FILTERED);
            }
            // A pending VIEWABLE already means a full rebuild. A change directly under the phantom
            // root always needs one, because that root is not a row of the list.
            if (cacheUpdates.contains(CacheUpdate.VIEWABLE)) {
                scheduleViewableJob = true;
            } else if (parent == null || parent.getParent() == null) {
                cacheUpdates.add(CacheUpdate.VIEWABLE);
                scheduleViewableJob = true;
            } else {
                plan = tryPrepareIncrementalViewablePlan(parent);
                if (plan == null) {
                    cacheUpdates.add(CacheUpdate.VIEWABLE);
                    scheduleViewableJob = true;
                }
            }
        }

        if (plan != null) {
            long t0Publish = System.nanoTime();
            // The parent's subtree is rebuilt outside the lock; the publish step checks again
            // everything the plan captured.
            List<IDiffNode> newMiddle = buildList(parent, true);
            boolean published;
            synchronized (modelLock) {
                // The UI batch check repeats because enableUpdate(false) may have been called
                // while buildList ran.
                if (skipWhileUiUpdateBatch && updateCounter > 0) {
                    return ViewableChildrenRefreshOutcome.SKIPPED_UI_UPDATE_BATCH;
                }
                published = tryPublishIncrementalViewable(plan, newMiddle);
            }
            if (published && LOG.isInfoEnabled()) {
                long pubMs = (System.nanoTime() - t0Publish) / 1_000_000L;
                LOG.info(String.format("MODEL PUBLISH count=%d timeMs=%d", newMiddle.size(), pubMs));
            }
            // On fallback VIEWABLE is raised, so the async job rebuilds the whole list.
            if (!published) {
                synchronized (modelLock) {
                    cacheUpdates.add(CacheUpdate.VIEWABLE);
                }
                scheduleViewableCacheRefreshIfNeeded();
                return ViewableChildrenRefreshOutcome.INCREMENTAL_FALLBACK_TO_FULL;
            }
            return ViewableChildrenRefreshOutcome.INCREMENTAL_PUBLISHED;
        }

        if (scheduleViewableJob) {
            scheduleViewableCacheRefreshIfNeeded();
        }
        return ViewableChildrenRefreshOutcome.FULL_SCHEDULED;
    }

    private ViewableChildrenRefreshOutcome refreshViewableForChildrenChanged(IDiffNode parent,
            boolean invalidateFiltered) {
        return refreshViewableForChildrenChanged(parent, invalidateFiltered, false);
    }

    @Override
    public void beginBulkChildrenUpdate() {
        // Bulk windows nest. Only the outermost begin resets the publish throttle, so nested
        // begins don't delay an interim publish.
        synchronized (modelLock) {
            if (modelDisposed) {
                return;
            }
            if (bulkChildrenUpdateDepth == 0) {
                lastBulkPublishNanos = 0L;
                bulkPublishIntervalNs = BulkPublishGate.initialIntervalNs();
            }
            bulkChildrenUpdateDepth++;
        }
    }

    @Override
    public void endBulkChildrenUpdate() {
        // After dispose the bulk state is only reset; nothing is published.
        if (modelDisposed) {
            synchronized (modelLock) {
                bulkChildrenUpdateDepth = 0;
                bulkPendingParents.clear();
                bulkRefreshAllViewable = false;
                bulkFilterAffectingInWindow = false;
            }
            return;
        }
        synchronized (modelLock) {
            // An end without a matching begin is ignored, so the depth never goes below zero.
            if (bulkChildrenUpdateDepth <= 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("endBulkChildrenUpdate: depth already 0 \u2014 unmatched end");
                }
                return;
            }
            bulkChildrenUpdateDepth--;
            // Inner ends only decrement the depth; pending work is drained once, when the
            // outermost window closes.
            if (bulkChildrenUpdateDepth > 0) {
                return;
            }
        }
        drainAndPublishBulk();
    }

    private void drainAndPublishBulk() {
        if (modelDisposed) {
            return;
        }
        long t0Flush = System.nanoTime();
        boolean refreshAll;
        boolean filterAffectingAtFlush;
        List<IDiffNode> pendingRaw;
        synchronized (modelLock) {
            // Only one flush runs at a time. A call that finds a flush in progress returns without
            // touching the queue, so its parents stay pending for the next flush.
            if (bulkPublishInProgress) {
                return;
            }
            refreshAll = bulkRefreshAllViewable;
            bulkRefreshAllViewable = false;
            filterAffectingAtFlush = bulkFilterAffectingInWindow;
            bulkFilterAffectingInWindow = false;
            // The queue is copied and cleared under the lock, so parents queued while the flush
            // runs go to the next one. A global refresh needs no parent list.
            pendingRaw = refreshAll ? Collections.<IDiffNode>emptyList() : new ArrayList<>(bulkPendingParents);
            bulkPendingParents.clear();
            // With nothing queued there is no flush and no event, and lastBulkPublishNanos is left
            // as is.
            if (!refreshAll && pendingRaw.isEmpty()) {
                return;
            }
            // Set only once a flush is certain, and always cleared in the outer finally.
            bulkPublishInProgress = true;
        }
        try {
            int pendingBefore = pendingRaw.size();
            List<IDiffNode> coalesced = refreshAll ? Collections.<IDiffNode>emptyList()
                    : coalesceBulkPendingParents(pendingRaw);
            int pendingAfter = coalesced.size();
            int incPub = 0;
            int incFall = 0;
            int full = 0;
            boolean flushError = false;
            try {
                if (!refreshAll) {
                    for (IDiffNode p : coalesced) {
                        try {
                            ViewableChildrenRefreshOutcome o = refreshViewableForChildrenChanged(p, false);
                            if (o == ViewableChildrenRefreshOutcome.INCREMENTAL_PUBLISHED) {
                                incPub++;
                            } else if (o == ViewableChildrenRefreshOutcome.INCREMENTAL_FALLBACK_TO_FULL) {
                                incFall++;
                            } else if (o == ViewableChildrenRefreshOutcome.SKIPPED_UI_UPDATE_BATCH) {
                                // Skipped while a UI update batch is open.
                            } else {
                                full++;
                            }
                        } catch (Throwable t) {
                            // One failing parent does not stop the others. Any failure forces a
                            // full rebuild after the loop and suppresses this flush's
                            // CHILDREN_CHANGED, since the async job fires its own.
                            flushError = true;
                            LOG.warn("Bulk viewable flush failed for parent; scheduling full rebuild", t);
                        }
                    }
                } else {
                    // With refreshAll the root path is taken with a null parent, which always
                    // raises VIEWABLE and schedules the async job. filterAffectingAtFlush also
                    // invalidates the filtered cache.
                    ViewableChildrenRefreshOutcome o =
                            refreshViewableForChildrenChanged(null, filterAffectingAtFlush);
                    if (o == ViewableChildrenRefreshOutcome.INCREMENTAL_PUBLISHED) {
                        incPub++;
                    } else if (o == ViewableChildrenRefreshOutcome.INCREMENTAL_FALLBACK_TO_FULL) {
                        incFall++;
                    } else if (o == ViewableChildrenRefreshOutcome.SKIPPED_UI_UPDATE_BATCH) {
                        // UI batch open.
                    } else {
                        full++;
                    }
                }
            } finally {
                // Flush time feeds BulkPublishGate.adapt, so each flush can change the interval
                // isBulkPublishDueLocked uses for the next interim publish.
                long flushMs = (System.nanoTime() - t0Flush) / 1_000_000L;
                adaptBulkPublishInterval(flushMs);
                if (LOG.isInfoEnabled()) {
                    LOG.info(String.format(
                            "MODEL BULK flush coalescedParents=%d incPub=%d incFall=%d full=%d timeMs=%d",
                            pendingAfter, incPub, incFall, full, flushMs));
                }
                if (LOG.isDebugEnabled()) {
                    String flushKind = refreshAll
                            ? "global"
                            : "structureCoalesced";
                    LOG.debug(String.format(
                            "bulkChildren flush: kind=%s filterInvalidation=%s pendingRaw=%d coalesced=%d globalFallback=%s flushMs=%d "
                                    + "incrementalOk=%d incrementalFallback=%d full=%d error=%s",
                            flushKind, filterAffectingAtFlush, pendingBefore, pendingAfter, refreshAll, flushMs, incPub, incFall,
                            full, flushError));
                }
            }
            // Listeners get one CHILDREN_CHANGED per flush that did any work; a flush whose
            // parents were all skipped fires nothing.
            if (!modelDisposed && !flushError && (incPub + incFall + full) > 0) {
                fireUiEvent(DeltaModelEvent.Type.CHILDREN_CHANGED, null);
            }
            if (flushError) {
                synchronized (modelLock) {
                    cacheUpdates.add(CacheUpdate.VIEWABLE);
                }
                scheduleViewableCacheRefreshIfNeeded();
            }
        } finally {
            synchronized (modelLock) {
                // The throttle is measured from the end of the last flush, not its start.
                lastBulkPublishNanos = System.nanoTime();
                bulkPublishInProgress = false;
            }
        }
    }

    private void adaptBulkPublishInterval(long flushMs) {
        synchronized (modelLock) {
            bulkPublishIntervalNs = BulkPublishGate.adapt(bulkPublishIntervalNs, flushMs);
        }
    }

    private boolean isBulkPublishDueLocked() {
        if (bulkChildrenUpdateDepth <= 0) {
            return false;
        }
        return BulkPublishGate.isDue(lastBulkPublishNanos, System.nanoTime(), bulkPublishIntervalNs);
    }

    @Override
    public boolean isBulkChildrenUpdateActive() {
        synchronized (modelLock) {
            return bulkChildrenUpdateDepth > 0;
        }
    }

    /**
     * Notifies view layer at most once per throttle window when aggregated folder metadata may have changed
     * during an active bulk children window.
     */
    public void onFolderAggregatedSizeMayHaveChanged() {
        // Outside a bulk window nothing fires.
        if (!isBulkChildrenUpdateActive()) {
            return;
        }
        long now = System.nanoTime();
        synchronized (folderSizeColumnRefreshLock) {
            // At most one event per 2 s. Example: after an event at t = 10.0 s, calls return early
            // until t = 12.0 s.
            if (now - lastFolderSizeColumnRefreshNanos < FOLDER_SIZE_COLUMN_REFRESH_MIN_NS) {
                return;
            }
            lastFolderSizeColumnRefreshNanos = now;
        }
        fireUiEvent(DeltaModelEvent.Type.DIFF_INFO_CHANGED, FOLDER_SIZE_COLUMN_UI_REFRESH);
    }

    /** True while UI updates are disabled via {@link #enableUpdate(boolean)}. */
    public boolean isUiUpdateDeferred() {
        synchronized (modelLock) {
            return updateCounter > 0;
        }
    }

    @Override
    public void notifyViewableExpansionChanged(IDiffNode node) {
        if (modelDisposed || node == null) {
            return;
        }
        // Expansion changes pass skipWhileUiUpdateBatch, so they are not applied here while
        // updateCounter > 0.
        refreshViewableForChildrenChanged(node, false, true);
    }

    @Override
    public void notifyStructureChildrenChanged(IDiffNode parent) {
        if (modelDisposed) {
            return;
        }
        boolean publishDue = false;
        synchronized (modelLock) {
            // The children just became readable: a filtered list built while the scan still hid
            // them (after its sort asked for one) lacks them.
            cacheUpdates.add(CacheUpdate.FILTERED);
            // Inside a bulk window the parent is queued and the call returns. Only when the
            // throttle interval has elapsed is the whole queue flushed now, while the window stays
            // open.
            if (bulkChildrenUpdateDepth > 0) {
                queueBulkStructureParentLocked(parent);
                publishDue = isBulkPublishDueLocked();
                if (!publishDue) {
                    return;
                }
            }
        }
        if (publishDue) {
            drainAndPublishBulk();
            return;
        }
        // Outside a bulk window each change is applied at once.
        refreshViewableForChildrenChanged(parent, false);
    }

    @Override
    public void notifyFilterAffectingChildrenChanged(IDiffNode parent) {
        if (modelDisposed) {
            return;
        }
        boolean publishDue = false;
        synchronized (modelLock) {
            if (bulkChildrenUpdateDepth > 0) {
                queueBulkFilterAffectingLocked();
                publishDue = isBulkPublishDueLocked();
                if (!publishDue) {
                    return;
                }
            }
        }
        if (publishDue) {
            drainAndPublishBulk();
            return;
        }
        refreshViewableForChildrenChanged(parent, true);
    }

    /** Size of the last published viewable list. */
    public int getViewableCount() {
        return viewableCount;
    }

    /**
     * @param kind
     *            The delta kind to match.
     * @param invert
     *            If true, returns not matching.
     * @return The nodes that match the given kind.
     */
    private IDiffNode[] getNodesOfKind(final Delta.Kind kind, boolean invert) {
        final List<IDiffNode> matches = new LinkedList<IDiffNode>();
        getRoot().accept(new IDeltaModelVisitor() {
            @Override
            public boolean visit(IDiffNode node) {

                if (node.isSame() && kind != Delta.Kind.SAME) {
                    return false;
                }

                boolean doInvert = (node.isOverallKind(kind)) ? !invert : invert;
                if (doInvert && !node.isExcluded()) {
                    matches.add(node);
                }

                return true;
            }

        });

        return matches.toArray(new IDiffNode[matches.size()]);

    }

    /**
     * Getter for old selected node. It is used by the viewer to restore state.
     * 
     * @return The old node.
     */
    public IDiffNode getOldSelected() {
        return oldSelected;
    }

    /**
     * Returns the parent of the DiffNode.
     * 
     * @param role
     *            The role.
     * @param element
     *            The element to find its parent.
     * @return The parent or null.
     */
    public Object getParent(Role role, Object element) {
        return (element instanceof DiffNode) ? ((DiffNode) element).getParent() : null;
    }

    public IDiffNode getRoot() {
        return rootNodeImpl();
    }

    /**
     * Returns the elements in the delta container, if there are any.
     * 
     * @return Map with elements for each role.
     */
    public Map<Role, IStructElement> getRootElements() {
        return umRoots;
    }

    public List<IDiffNode> getSelected() {
        final boolean toClearSelected;
        synchronized (modelLock) {
            // A pending SELECTED clears the selection cache and yields an empty list once; the
            // flag is consumed here.
            toClearSelected = updates.remove(Update.SELECTED);
        }

        if (toClearSelected) {
            selectBoss.clearCache();
            return Collections.emptyList();
        }

        return selectBoss.getRawList();
    }

    public List<IStructElement> getSelectedElements(Role role) {
        final List<IDiffNode> selNodes = getSelected();

        final List<IStructElement> selElements = new ArrayList<IStructElement>(selNodes.size());
        for (IDiffNode node : selNodes) {
            selElements.add(node.getElement(role));
        }

        return selElements;
    }

    /**
     * Viewable preorder, flat. Ensures a fresh build when explicitly invalidated;
     * returns a stable snapshot between explicit invalidations.
     */
    public List<IDiffNode> getViewable() {
        return refreshViewableCacheIfDirty(rootNodeImpl());
    }

    /**
     * Subclasses may return true to suppress rebuilding the viewable list after a sort; the default is false.
     */
    protected boolean suppressSortViewableRefresh() {
        return false;
    }

    /** Synchronously publishes the cached viewable traversal and clears the pending async rebuild flag. */
    protected final void publishViewableCacheNow() {
        IDiffNode root = rootNodeImpl();
        if (root == null || modelDisposed) {
            return;
        }
        // Built outside the lock, then published unconditionally. Removing VIEWABLE lets a running
        // async job end its loop, and the generation bump makes that job's in-flight build drop
        // itself.
        List<IDiffNode> rebuilt = buildList(root, true);
        synchronized (modelLock) {
            replaceViewableCache(rebuilt);
            cacheUpdates.remove(CacheUpdate.VIEWABLE);
        }
    }

    /**
     * Rebuilds the viewable cache after sibling order changed, then notifies listeners.
     */
    public final void notifySortOrderChanged() {
        // The synchronous publish comes first, so listeners handling the event read the new order
        // from getViewableSnapshot.
        publishViewableCacheNow();
        notifyListenersAlways(new DeltaModelEvent(this, DeltaModelEvent.Type.CHILDREN_CHANGED,
                SORT_ORDER_UI_REFRESH));
    }

    /**
     * Returns the currently published viewable list without rebuilding. Never returns {@code null} after
     * construction (empty snapshot until replaced).
     */
    @Override
    public List<IDiffNode> getViewableSnapshot() {
        return viewable;
    }

    private void scheduleViewableCacheRefreshIfNeeded() {
        if (modelDisposed) {
            return;
        }
        // The compare-and-set keeps at most one viewable job in flight. Later requests only leave
        // VIEWABLE set for that job to pick up.
        if (!viewableRefreshJobScheduled.compareAndSet(false, true)) {
            return;
        }
        Job job = new Job("Viewable cache") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                if (StructDeltaModel.this.modelDisposed) {
                    return Status.CANCEL_STATUS;
                }
                try {
                    // Loops until a rebuild ends with VIEWABLE clear, so invalidations raised
                    // during a rebuild are served by the same job.
                    while (true) {
                        if (StructDeltaModel.this.modelDisposed) {
                            return Status.CANCEL_STATUS;
                        }
                        StructDeltaModel.this.rebuildViewableCacheInternal();
                        synchronized (StructDeltaModel.this.modelLock) {
                            if (!StructDeltaModel.this.cacheUpdates.contains(CacheUpdate.VIEWABLE)) {
                                break;
                            }
                        }
                    }
                } catch (Throwable t) {
                    LOG.warn("Viewable cache refresh failed", t);
                } finally {
                    // The flag is cleared before VIEWABLE is checked again. A request that arrived
                    // after the loop's last check, while the flag was still set, was turned away
                    // by the compare-and-set; this check schedules a new job for it.
                    StructDeltaModel.this.viewableRefreshJobScheduled.set(false);
                    if (!StructDeltaModel.this.modelDisposed) {
                        boolean reschedule;
                        synchronized (StructDeltaModel.this.modelLock) {
                            reschedule = StructDeltaModel.this.cacheUpdates.contains(CacheUpdate.VIEWABLE);
                        }
                        if (reschedule) {
                            StructDeltaModel.this.scheduleViewableCacheRefreshIfNeeded();
                        }
                    }
                }
                // CHILDREN_CHANGED fires even when the rebuild threw and was logged, so listeners
                // still read the snapshot again.
                if (!StructDeltaModel.this.modelDisposed) {
                    StructDeltaModel.this.fireUiEvent(DeltaModelEvent.Type.CHILDREN_CHANGED, null);
                }
                return Status.OK_STATUS;
            }
        };
        // A system job at SHORT priority, so Eclipse keeps it out of the user's progress views.
        job.setSystem(true);
        job.setPriority(Job.SHORT);
        job.schedule();
    }

    public DiffNodeWorker getWorker() {
        synchronized (modelLock) {
            return worker;
        }
    }

    /**
     * Navigates to next or previous difference, and optionally selects the new
     * node.
     * 
     * @param go
     *            The target.
     * @param queryOnly
     *            Only answer if there is a next or previous, or select the delta.
     * @param deltas
     *            If it contains just one element, stop only at nodes of that
     *            kind; otherwise stop at any difference.
     * @return True if there is such a difference.
     */
    public boolean gotoDelta(Goto go, boolean queryOnly, Set<com.garmedor.Delta> deltas) {
        List<IDiffNode> allNodes = getAllDeltas();
        if (allNodes.isEmpty()) {
            return false;
        }

        final List<IDiffNode> selNodes = getSelected();
        int nodeIx = 0;
        IDiffNode startNode = null;

        final boolean noSelection = selNodes.isEmpty();

        // Without a selection the search starts at the first node (NEXT) or the last node
        // (PREVIOUS), and that node itself may be the hit. With a selection it starts at the last
        // selected (NEXT) or first selected (PREVIOUS) node and skips it.
        if (noSelection) {
            startNode = (go == Goto.NEXT) ? allNodes.get(0) : allNodes.get(allNodes.size() - 1);

            if (go == Goto.PREVIOUS) {
                nodeIx = allNodes.indexOf(startNode);
            }
        } else {
            startNode = (go == Goto.NEXT) ? selNodes.get(selNodes.size() - 1) : selNodes.get(0);
            nodeIx = allNodes.indexOf(startNode);
        }

        IDiffNode nextDelta = startNode;
        while (nextDelta != null) {
            if (!nextDelta.isSame()) {
                Delta.Kind kind = null;
                // With exactly one entry in deltas, only nodes of its REF_ONE kind stop the
                // search; with none or several, any node that is not same does.
                if (deltas.size() == 1) {

                    kind = (deltas.iterator().next()).getKind(Relation.REF_ONE);
                }

                if (deltas.isEmpty() || nextDelta.isOverallKind(kind) || deltas.size() > 1) {
                    if (!nextDelta.isStructure()
                            && (nextDelta != startNode || noSelection)) {
                        if (!queryOnly) {
                            // First expand parents.
                            IDiffNode parent = nextDelta.getParent();
                            // All collapsed ancestors are expanded first, so the new selection can
                            // become viewable.
                            while (parent != null) {
                                if (!parent.isExpanded()) {
                                    parent.setExpanded(true);
                                }

                                parent = parent.getParent();
                            }
                            nextDelta.setSelected(true, false);

                            if (LOG.isInfoEnabled()) {
                                LOG.info("Selecting node: " + nextDelta);
                            }
                        }

                        return true;
                    }
                }
            }

            if (go == Goto.NEXT) {
                nodeIx++;
                nextDelta = (nodeIx < allNodes.size()) ? allNodes.get(nodeIx) : null;
            } else {
                nodeIx--;
                nextDelta = (nodeIx >= 0) ? allNodes.get(nodeIx) : null;
            }
        }

        return false;
    }

    /**
     * Inverts all selected.
     * 
     * @param topNode
     *            The node to start getting the children from or the root node if
     *            <code>null</code>.
     */
    public void invertSelected(IDiffNode topNode) {
        final List<IDiffNode> nodes = getChildren(topNode);

        // keepOld is false, so selected nodes outside topNode's list are deselected; only leaves
        // are inverted.
        List<IDiffNode> changed = selectBoss.changeList(SelectionBoss.Action.Invert, nodes, false, true);
        if (changed != null) {
            fireUiEvent(DeltaModelEvent.Type.SELECTED_CHANGED, selectBoss.getRawList());
        }
    }

    public boolean isEmpty() {
        // Also true when there are no root elements at all.
        for (IStructElement obj : rootElements.values()) {
            if (!isNullElement(obj)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Merges all non-conflict text-based nodes. Optionally, returns the
     * information.
     * 
     * @param node
     *            The node to start with, selections are ignored.
     * @param dryRun
     *            If true, only operation info. is returned in
     *            <code>SyncOpInfo</code>, nothing is executed.
     * @param spm
     *            The actual progress monitor.
     * @param prefs
     *            The configured preferences.
     * @return The operation info if dryRun has been set so
     * @throws IOException
     *             If there was an IO failure.
     */
    public SyncOpInfo mergeNonConflicts(IDiffNode node, boolean dryRun, ISyncProgressMonitor spm,
            IPreferenceStore prefs) throws IOException {
        // The capability is checked only for a real run, so dry runs work without it.
        if (!dryRun) {
            Capability.FOLDER_SYNC.checkExecutableIO();
        }

        if (node == null) {
            throw new NullPointerException("node");
        }

        if (!DiffMethodUtil.isTextCompare(prefs)) {
            return null;
        }

        // Every role must hold a text resource; otherwise nothing is merged and null is returned.
        for (Role role : Role.values()) {
            IResource resource = (IResource) node.getElement(role);
            if (isNullElement(resource)) {
                return null;
            }

            if (!resource.contentType().isText(true)) {
                return null;
            }
        }

        if (dryRun) {
            return new SyncOpInfo(node, SyncOpInfo.Type.MERGE, null, Role.REF, null);
        }

        IPersistableResource refResource = (IPersistableResource) node.getElement(Role.REF);

        ITextDeltaProvider provider = ((IDiffNodeImpl) node).createTextDeltaProvider(false, prefs);
        Map<Role, IDocument> documents = provider.documents();

        // A BadLocationException aborts before the save, so REF stays unchanged. A real run always
        // returns null; only dry runs return op info.
        try {
            TextDeltaModel.mergeNonConflicts(documents, provider.deltas());

            // Save to REF, in the encoding the texts were read with.
            IDocument refDocument = documents.get(Role.REF);
            byte[] bytes = refDocument.get().getBytes(EncodingUtil.getEncoding(prefs));

            refResource.save(null, new ByteArrayInputStream(bytes), spm);
        } catch (BadLocationException ex) {
            // The merge is aborted and reported to the caller.
            throw new IOException(ex);
        }

        return null;
    }

    /**
     * Merges all non-conflict text nodes, shows a dialog with stuff to choose when
     * many would be merged.
     * 
     * @param pm
     *            The progress monitor; if it is not an
     *            <code>ISyncProgressMonitor</code>, a null monitor is used.
     * @throws MergeException
     *             If the merge could not be completed.
     */
    protected void mergeNonConflicts(final IProgressMonitor pm) throws MergeException {
        final ISyncProgressMonitor spm = (pm instanceof ISyncProgressMonitor) ? (ISyncProgressMonitor) pm
                : new NullSyncProgressMonitor();
        try {
            final List<SyncOpInfo> opInfos = new ArrayList<SyncOpInfo>();
            // A dry run first collects what would be merged. The dialog lists it, and the merges
            // run only if it returned 0.
            final boolean hasMerges = syncNonConflicts(opInfos, spm);

            if (!hasMerges || opInfos.isEmpty()) {
                return;
            }

            final int[] retVal = new int[1];
            // The preset 1 keeps the merge from running unless the dialog set 0.
            retVal[0] = 1;
            UiExecutor.instance().execute(new Runnable() {
                @Override
                public void run() {
                    SyncNonConflictsDialog dialog = new SyncNonConflictsDialog(UiUtil.getActiveWindowShell());
                    dialog.setMergeOps(opInfos);
                    retVal[0] = dialog.open();
                }
            });

            if (retVal[0] == 0) {
                syncNonConflicts(null, spm);
            }
        } catch (Throwable t) {
            // Any failure, including one from the dialog, comes out as MergeException.
            throw new MergeException(t);
        }
    }

    /**
     * Computes the size of the viewable or the filtered list.
     */
    public int nodeCount(boolean viewable) {
        return descendantCount(getRoot(), viewable);
    }

    @Override
    public final NodeFilters nodeFilters() {
        return viewFilters;
    }

    /**
     * Recompares given nodes with the files.
     * 
     * @param nodes
     *            The node to recompare.
     * @param updateFileInfo
     *            If we must also update the file info.
     */
    public void recompare(Set<IDiffNode> nodes, boolean updateFileInfo) {
        if (modelDisposed) {
            if (SyncAudit.ENABLED || LOG.isDebugEnabled()) {
                IDeltaDoc doc = deltaDoc();
                String sid = CompareSessionId.formatForLog(doc != null ? CompareSessionId.of(doc) : null);
                LOG.debug("[sync-lifecycle] recompare skipped disposed-model sid=" + sid);
            }
            return;
        }
        if (nodes.isEmpty()) {
            return;
        }

        // Remove all descendants, after refreshing this list is useless.
        removeDescendants(nodes);

        for (IDiffNode dNode : nodes) {
            // Every role of the relation is recompared. With updateFileInfo, resource elements
            // reload their file info first.
            Map<Role, IStructElement> elements = dNode.getElements();
            Set<Role> roles = Relation.roles(true);
            Set<IStructElement> changed = new HashSet<IStructElement>(Role.count());
            for (Role role : roles) {
                IStructElement element = elements.get(role);
                if (updateFileInfo && element instanceof IResource) {
                    ((IResource) element).updateFileInfo();
                }

                changed.add(element);
            }

            dNode.update(changed, true);
        }
    }

    /**
     * Remove a <code>DeltaListener</code> from this <code>DeltaModel</code>. The
     * listener must not be <code>null</code>. It must have been added with
     * {@link #addDeltaListener(IDeltaListener)}.
     * 
     * @param listener The listener to remove
     * @exception NullPointerException If listener is <code>null</code>
     */
    public void removeDeltaListener(IDeltaListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        removeListenerObject(listener);
    }

    /**
     * Remove all descendants of the current set (with all progeny).
     * 
     * @param listNodes
     *            The nodes to operate on.
     */
    public void removeDescendants(Set<IDiffNode> listNodes) {
        DiffNodeTreeUtil.removeDescendants(listNodes);
    }

    /**
     * Report filter info in XML format to given DOM node.
     * 
     * @param domNode The node to add to.
     */
    public void reportFilterInfo(Node domNode) {
        StructFilterReporter reporter = new StructFilterReporter(this);
        reporter.reportFilterInfo(domNode);
    }

    /**
     * Returns the root DiffNode. Start collecting, creating and comparing of
     * elements when it does not exists yet.
     * 
     * @return The root node, may be an empty node.
     * 
     */
    private IDiffNodeImpl rootNodeImpl() {
        synchronized (modelLock) {
            if (rootNode == null) {
                // Enable/disable the reading of extra resource information, controlled by a
                // preference.
                boolean useInfoEx = requireDoc().preferences().getBoolean(PrefKey.D_COLLECT_INFO_EX.toString());
                for (IStructElement element : rootElements.values()) {
                    if (element instanceof FolderResource) {
                        FolderResource folderRes = (FolderResource) element;
                        folderRes.setListFieldMask(useInfoEx);
                    }
                }

                rootNode = createNode(rootElements);

                // An empty model gets a root node but no worker.
                if (!isEmpty()) {
                    worker = createWorker(rootNode);
                }
            }

            return rootNode;
        }
    }

    /**
     * Indicates if some filter should be run.
     * 
     * @param elements
     *            Elements to check.
     * @return True if so.
     */
    public boolean runByFilter(Map<Role, IStructElement> elements) {
        if (elements == null) {
            throw new NullPointerException("elements");
        }

        IFilters filters = dDoc.filters();
        for (IStructElement element : elements.values()) {
            // Null elements are skipped; any element that is not a resource counts as a match.
            if (element == null) {
                continue;
            }

            if (!(element instanceof IResource)) {
                return true;
            }

            IFile file = ((IResource) element).file();
            if (filters.matches(file)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Selects given node.
     * 
     * @param node
     *            The node to select.
     * @param select
     *            True to select, false to deselect.
     * @param keep
     *            Specifies if already selected items should be kept.
     * @param notify
     *            If listeners are notified of a change.
     */
    public void select(IDiffNode node, boolean select, boolean keep, boolean notify) {
        Checker.notNull(node, "node");

        SelectionBoss.Action action = select ? SelectionBoss.Action.Select : SelectionBoss.Action.Deselect;
        List<IDiffNode> changed = selectBoss.changeNode(action, node, keep);
        if (notify && changed != null) {
            fireUiEvent(DeltaModelEvent.Type.SELECTED_CHANGED, selectBoss.getRawList());
        }
    }

    /**
     * Selects children with certain kind and expands their parents.
     * 
     * @param topNode
     *            The node to start getting the children from.
     * @param kind
     *            The delta kind to match.
     * @param invert
     *            If true, selects non-matching.
     * @param keepOld
     *            Specifies if already selected items should be kept.
     */
    public void select(IDiffNode topNode, Delta.Kind kind, boolean invert, boolean keepOld) {
        Checker.notNull(kind, "kind");
        Checker.notNull(topNode, "topNode");

        boolean expanded = false;

        final List<IDiffNode> nodes = getChildren(topNode);
        // Only leaves can match.
        List<IDiffNode> filtered = (List<IDiffNode>) CollectionUtil.select(nodes, new PredicateForSelectAndExpand(
                kind, invert), new LinkedList<IDiffNode>());

        List<IDiffNode> changed = selectBoss.changeList(SelectionBoss.Action.Select, filtered, keepOld, true);

        for (IDiffNode node : filtered) {
            // Only the immediate parent of each match is expanded here.
            if (expandNodeImpl((IDiffNodeImpl) node)) {
                expanded = true;
            }
        }

        // Records FILTERED, which invalidates both caches and schedules the viewable refresh.
        update(EnumSet.of(Update.FILTERED));

        if (changed != null) {
            fireUiEvent(DeltaModelEvent.Type.SELECTED_CHANGED, selectBoss.getRawList());
        }

        if (expanded) {
            update(EnumSet.of(Update.EXPANDED));
            fireUiEvent(DeltaModelEvent.Type.EXPANDED_CHANGED, this);
        }
    }

    /**
     * Selects the given nodes.
     * 
     * @param nodes
     *            The nodes to select.
     * @param keepOld
     *            Specifies if already selected items should be kept.
     */
    public void select(List<IDiffNode> nodes, boolean keepOld) {
        final List<IDiffNode> changed = selectBoss.changeList(SelectionBoss.Action.Select, nodes, keepOld, true);
        if (changed != null) {
            fireUiEvent(DeltaModelEvent.Type.SELECTED_CHANGED, selectBoss.getRawList());
        }
    }

    // For select API.
    private boolean expandNodeImpl(final IDiffNodeImpl node) {
        // Expands only the immediate parent, and returns true only if it was collapsed.
        IDiffNodeImpl parent = (IDiffNodeImpl) node.getParent();
        if (parent != null && !parent.isExpanded()) {
            parent.setExpandedImpl(true);

            return true;
        }

        return false;
    }

    /**
     * Call when the original selected node has be removed in the results, check
     * using <code>DeltaModelNotifier.NODE_REMOVED</code> from the
     * <code>DeltaModelEvent</code>.
     * 
     * @param node
     *            The old node.
     */
    public void setOldSelected(IDiffNode node) {
        oldSelected = node;
    }

    /**
     * Replaces the elements in the delta container and disposes the current root
     * node.
     * 
     * @param elements
     *            Map with elements for each role.
     */
    public void setRootElements(Map<Role, IStructElement> elements) {
        disposeRoot();
        rootElements.clear();
        rootElements.putAll(elements);
    }

    /**
     * Syncs given nodes from source to destination.
     * 
     * @param nodes
     *            The nodes to sync.
     * @param src
     *            The source.
     * @param dst
     *            The destination.
     * @param actions
     *            The sync actions.
     * @param spm
     *            The progress monitor.
     * @param exHandler
     *            The exception handler, or <code>null</code> for the default one.
     * @return The affected nodes and failures.
     */
    public SyncBatchResult sync(Set<IDiffNode> nodes, Role src, Role dst,
            Set<IDiffNode.SyncAction> actions, ISyncProgressMonitor spm, IExceptionHandler exHandler)
            throws IOException {
        Capability.FOLDER_FILE_OPS.checkExecutableIO();

        if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
            LOG.info("[sync-phase] sync src=" + src + " dst=" + dst + " actions=" + actions);
        }
        // spm must not be null here; it is checked before each node. A node's failure is recorded
        // and passed to exHandler, and the loop goes on with the next node.
        Set<IDiffNode> affected = new HashSet<IDiffNode>(nodes.size());
        List<SyncBatchResult.ItemFailure> failures = new ArrayList<SyncBatchResult.ItemFailure>();

        // A null exHandler falls back to the syncer's listener.
        if (exHandler == null) {
            exHandler = syncer.getListener();
        }

        for (IDiffNode node : nodes) {
            if (spm.isCanceled()) {
                break;
            }
            try {
                SyncOpInfo result = node.syncElements(src, dst, actions, spm, exHandler);
                // A node counts as affected only when syncElements returned op info.
                if (result != null) {
                    affected.add(node);
                }
            } catch (final IOException | RuntimeException ex) {
                failures.add(node == null
                        ? SyncBatchResult.ItemFailure.forPhase(describeNode(node), ex)
                        : SyncBatchResult.ItemFailure.forNode(node, describeNode(node), ex));
                if (exHandler != null) {
                    exHandler.handleException(ex);
                }
            }
        }
        return new SyncBatchResult(affected, failures);
    }

    private static String describeNode(IDiffNode node) {
        // Used only for failure reporting, so it never throws: any RuntimeException gives null,
        // and an empty path falls back to the node's toString.
        if (node == null) {
            return null;
        }
        try {
            String path = AffectedWorkSnapshot.canonicalPath(node);
            if (path != null && !path.isEmpty()) {
                return path;
            }
            return String.valueOf(node);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Synchronizes depending on what is selected. Runs as an Eclipse job function.
     * 
     * Model and Document structure should remain valid while the sync is running.
     * <p>
     * Role <code>TWO</code> is only allowed in a three-way comparison.
     * </p>
     * 
     * @param syncOp
     *            The requested sync type.
     * @param nodes
     *            The nodes to sync.
     * @param src
     *            The source
     * @param dst
     *            The destination
     * @param spm
     *            The progress monitor.
     */
    public void synchronize(final com.garmedor.script.SyncOp syncOp, final Set<IDiffNode> nodes, final Role src,
            final Role dst, final ISyncProgressMonitor spm) {
        Capability.FOLDER_SYNC.checkExecutable();

        if (syncOp == null) {
            throw new NullPointerException("syncOp");
        }

        // Role.TWO exists only in a three-way comparison.
        if (!isThreeWay() && (src == Role.TWO || dst == Role.TWO)) {
            throw new IllegalArgumentException("Role.TWO specified in a 2-way comparison");
        }

        final IDeltaDoc doc = requireDoc();
        final CompareSessionId sidValue = CompareSessionId.of(doc);
        if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
            LOG.info("[sync-phase] synchronize substrate=script op=" + syncOp + " src=" + src + " dst=" + dst
                    + " sid=" + CompareSessionId.formatForLog(sidValue));
        }
        final Set<IDiffNode> affected = new LinkedHashSet<IDiffNode>();
        final AtomicReference<Throwable> capturedFailure = new AtomicReference<Throwable>();
        final Collection<NodeRef> affectedWorkSnapshot = AffectedWorkSnapshot.forScriptSynchronize(
                this, sidValue, syncOp, nodes, src, dst);
        final RootPairIdentity rootPairIdentity = RootPairIdentity.of(doc);

        final ISyncOperationRequest request = new ISyncOperationRequest() {
            @Override
            public CompareSessionId compareSessionId() {
                return sidValue;
            }

            @Override
            public SyncOp op() {
                return toInternalSyncOp(syncOp);
            }

            @Override
            public String displayName() {
                return jobNameForSyncOp(syncOp);
            }

            @Override
            public Collection<NodeRef> affectedWork() {
                return affectedWorkSnapshot;
            }

            @Override
            public RootPairIdentity rootPairIdentity() {
                return rootPairIdentity;
            }

            @Override
            public void execute(ISyncOperation operation) throws Throwable {
                final List<SyncBatchResult.ItemFailure> failures =
                        new ArrayList<SyncBatchResult.ItemFailure>();
                try {
                    if (StructDeltaModel.this.modelDisposed) {
                        operation.requestCancel();
                        return;
                    }
                    switch (syncOp) {
                    case COPY: {
                        final SyncBatchResult copied = StructDeltaModel.this.sync(nodes, src, dst,
                                EnumSet.of(IDiffNode.SyncAction.COPY), spm, null);
                        affected.addAll(copied.affected());
                        failures.addAll(copied.failures());
                        break;
                    }
                    case MIRROR: {
                        // Mirror copies CHANGED and ADDED nodes from src to dst, with conflicts
                        // left out, then deletes in dst the nodes only dst holds.
                        final Set<IDiffNode> deltas = StructDeltaModel.this.getDeltasOfKindsForRelation(nodes,
                                EnumSet.of(Delta.Kind.CHANGED, Delta.Kind.ADDED), Relation.fromRoles(src, dst));
                        final SyncBatchResult copied = StructDeltaModel.this.sync(deltas, src, dst,
                                EnumSet.of(IDiffNode.SyncAction.COPY), spm, null);
                        affected.addAll(copied.affected());
                        failures.addAll(copied.failures());

                        final Set<IDiffNode> orphans = StructDeltaModel.this.getDeltasOfKindsForRelation(nodes,
                                EnumSet.of(Delta.Kind.DELETED), Relation.fromRoles(src, dst));
                        final Set<ElementWorkbenchAdapter> elements =
                                StructDeltaModel.this.syncer.getElementAdapters(orphans, dst);
                        final SyncBatchResult deleted = StructDeltaModel.this.syncer.delete(elements, spm, null);
                        affected.addAll(deleted.affected());
                        failures.addAll(deleted.failures());
                        break;
                    }
                    case MOVE: {
                        final SyncBatchResult moved = StructDeltaModel.this.sync(nodes, src, dst,
                                EnumSet.of(IDiffNode.SyncAction.MOVE), spm, null);
                        affected.addAll(moved.affected());
                        failures.addAll(moved.failures());
                        break;
                    }
                    case SYNC: {
                        // The given nodes, with spm's progress and cancel. Each node recompares
                        // itself, so nothing is added to affected.
                        StructDeltaModel.this.syncNonConflicts(null, nodes, spm);
                        break;
                    }
                    case UPDATE: {
                        // getNewer returns a new set, so adding the ADDED nodes to it leaves nodes
                        // untouched.
                        final Set<IDiffNode> deltas = StructDeltaModel.this.getNewer(nodes, src, dst);
                        // Add ADDED items as well.
                        deltas.addAll(StructDeltaModel.this.getDeltasOfKindsForRelation(nodes,
                                EnumSet.of(Delta.Kind.ADDED), Relation.fromRoles(src, dst)));

                        final SyncBatchResult updated = StructDeltaModel.this.sync(deltas, src, dst,
                                EnumSet.of(IDiffNode.SyncAction.COPY), spm, null);
                        affected.addAll(updated.affected());
                        failures.addAll(updated.failures());
                        break;
                    }
                    default:
                        break;
                    }
                    if (!failures.isEmpty() && !operation.cancelRequested()
                            && (spm == null || !spm.isCanceled())) {
                        throw new SyncBatchFailedException(failures);
                    }
                } catch (final OperationCanceledException cancel) {
                    operation.requestCancel();
                } catch (final IOException ex) {
                    capturedFailure.set(ex);
                    throw ex;
                } catch (final Throwable t) {
                    capturedFailure.set(t);
                    throw t;
                } finally {
                    if (spm != null && spm.isCanceled() && !operation.cancelRequested()) {
                        operation.requestCancel();
                    }
                }
            }
        };

        // SYNC_STARTED fires before submit. A rejected submit fires SYNC_ENDED itself and
        // rethrows, so a rejection still ends with SYNC_ENDED.
        App.instance().scriptBoss().fireEvent(ScriptBoss.Event.SYNC_STARTED, null, doc);

        final ISyncOperation operation;
        try {
            operation = SyncOrchestrator.INSTANCE.submit(request);
        } catch (final SyncOperationRejectedException rejected) {
            App.instance().scriptBoss().fireEvent(ScriptBoss.Event.SYNC_ENDED, null, doc);
            throw rejected;
        }

        final StructJob job = new StructJob(jobNameForSyncOp(syncOp), doc.getId()) {
            @Override
            protected IStatus run(IProgressMonitor pm) {
                if (StructDeltaModel.this.modelDisposed) {
                    operation.requestCancel();
                    return Status.CANCEL_STATUS;
                }
                try {
                    SyncOperationLifecycle.awaitTerminal(operation, 0L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    operation.requestCancel();
                    return Status.CANCEL_STATUS;
                }
                final SyncOperationState terminal = operation.state();
                switch (terminal) {
                case CANCELLED:
                    return Status.CANCEL_STATUS;
                case FAILED:
                    return new Status(IStatus.ERROR, StructPlugin.getPluginId(), syncOp.toString()
                            + " failed", capturedFailure.get());
                case DONE:
                    return Status.OK_STATUS;
                default:
                    return new Status(IStatus.ERROR, StructPlugin.getPluginId(), syncOp.toString()
                            + " ended in unexpected state " + terminal);
                }
            }
        };

        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                if (StructDeltaModel.this.modelDisposed) {
                    App.instance().scriptBoss().fireEvent(ScriptBoss.Event.SYNC_ENDED, null, doc);
                    return;
                }
                App.instance().scriptBoss().fireEvent(ScriptBoss.Event.SYNC_ENDED, null,
                        StructDeltaModel.this.requireDoc());
                final IStatus status = event.getResult();
                // Like delete, a cancelled or failed sync is recompared too, since some items may
                // already be copied or deleted; it is also logged.
                StructDeltaModel.this.recompare(affected, false);
                if (!status.isOK()) {
                    LOG.error(status.getMessage());
                }
            }
        });

        job.schedule();

        // Wait for completion only when not on the UI thread.
        if (!UiExecutor.instance().isUiThread()) {
            try {
                job.join();
            } catch (final InterruptedException ex) {
                LOG.warn("Sync job interrupted.", ex);
            }
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("synchronize job.join skipped on UI thread \u2014 completion is asynchronous");
        }
    }

    /**
     * Maps the script-level {@link com.garmedor.script.SyncOp} to the orchestrator
     * {@link SyncOp}.
     */
    private static SyncOp toInternalSyncOp(final com.garmedor.script.SyncOp scriptSyncOp) {
        switch (scriptSyncOp) {
        // SYNC shares the orchestrator's UPDATE op; its display name still comes from
        // jobNameForSyncOp.
        case COPY: return SyncOp.COPY;
        case MIRROR: return SyncOp.MIRROR;
        case MOVE: return SyncOp.MOVE;
        case UPDATE: return SyncOp.UPDATE;
        case SYNC: return SyncOp.UPDATE;
        default: return SyncOp.UPDATE;
        }
    }

    private static String jobNameForSyncOp(final com.garmedor.script.SyncOp op) {
        switch (op) {
        case COPY: return "Copy";
        case MIRROR: return "Mirror";
        case MOVE: return "Move";
        case UPDATE: return "Update";
        case SYNC: return "Sync non-conflicts";
        default: return op.toString();
        }
    }

    private SyncOpInfo syncNode(IDiffNode node, boolean dryRun, ISyncProgressMonitor spm, IPreferenceStore prefs)
            throws IOException, StructException {
        // On cancel this returns at once, so the caller's remaining nodes are all passed over
        // without work.
        if (spm != null && spm.isCanceled()) {
            return null;
        }

        SyncOpInfo opInfo = null;

        // RECOMPARE is always requested; DRY_RUN turns the call into a report only.
        Set<IDiffNode.SyncAction> actions = EnumSet.of(IDiffNode.SyncAction.RECOMPARE);
        if (dryRun) {
            actions.add(IDiffNode.SyncAction.DRY_RUN);
        }

        com.garmedor.Delta delta = (com.garmedor.Delta) node;

        if (node.isConflict()) {
            // A pseudo-conflict is resolved by copying ONE over REF. A real conflict goes to the
            // text merge, which returns null for non-text or incomplete nodes.
            if (node.isPseudoConflict()) {
                // Pseudo-conflict: copy ONE over REF.
                actions.add(IDiffNode.SyncAction.COPY);
                opInfo = node.syncElements(Role.ONE, Role.REF, actions, spm, null);
            } else {
                opInfo = mergeNonConflicts(node, dryRun, spm, prefs);
            }
        } else if (node.isChanged()) {
            actions.add(IDiffNode.SyncAction.COPY);
            Role src = Role.ONE;
            // The source is ONE unless TWO changed relative to REF.
            if (delta.getKind(Relation.REF_TWO) == Delta.Kind.CHANGED) {
                src = Role.TWO;
            }
            opInfo = node.syncElements(src, Role.REF, actions, spm, null);
        } else if (node.isAdded()) {
            Delta.Kind refOneKind = ((com.garmedor.Delta) node).getKind(Relation.REF_ONE);
            // The source is ONE when ONE added the element relative to REF, otherwise TWO.
            Role src = (refOneKind == Delta.Kind.ADDED) ? Role.ONE : Role.TWO;
            actions.add(IDiffNode.SyncAction.COPY);
            opInfo = node.syncElements(src, Role.REF, actions, spm, null);
        } else if (node.isDeleted()) {
            // A deleted node yields op info only in a dry run. The real delete removes REF's
            // element here, in the running sync, and returns no op info.
            if (dryRun) {
                opInfo = new SyncOpInfo(node, SyncOpInfo.Type.DELETE, null, Role.REF);
            } else {
                Set<IDiffNode> toDelete = new HashSet<IDiffNode>(1);
                toDelete.add(node);
                syncer.delete(syncer.getElementAdapters(toDelete, Role.REF), spm, null);
            }
        }

        return opInfo;
    }

    /**
     * Syncs all non-conflicts nodes, but only in a three-way comparison.
     * 
     * @param opInfos
     *            List to put <code>SyncOpInfo</code> for all merges; if not
     *            <code>null</code> this is a dry run. If <code>null</code>, merges
     *            are executed.
     * @param spm
     *            The actual progress monitor.
     * @return <code>true</code> if there are merges regardless of execution,
     *         <code>false</code> if none.
     */
    public boolean syncNonConflicts(List<SyncOpInfo> opInfos, ISyncProgressMonitor spm) throws IOException,
            StructException {
        return syncNonConflicts(opInfos, null, spm);
    }

    /**
     * Syncs the non-conflicts among the given nodes, or, when none are given, as
     * {@link #syncNonConflicts(List, ISyncProgressMonitor)} does.
     */
    private boolean syncNonConflicts(List<SyncOpInfo> opInfos, Set<IDiffNode> nodes, ISyncProgressMonitor spm)
            throws IOException, StructException {
        Capability.FOLDER_SYNC.checkExecutableIO();

        if (!isThreeWay()) {
            throw new IllegalStateException(
                    "'syncNonConflicts' can only be performed in a three-way comparsion");
        }

        if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
            LOG.info("[sync-phase] syncNonConflicts opInfos=" + opInfos);
        }
        // A non-null opInfos makes this a dry run that only collects op info.
        boolean dryRun = (opInfos != null);

        // Eligible nodes to sync: all differing nodes without children, from the given nodes,
        // else from the selection or else from all deltas.
        List<IDiffNode> eligibles = new LinkedList<IDiffNode>();
        List<IDiffNode> selected = (nodes != null && !nodes.isEmpty()) ? new ArrayList<IDiffNode>(nodes)
                : getSelected();
        if (selected.isEmpty()) {
            selected = getAllDeltas();
        }

        // Only differing leaves are synced.
        for (IDiffNode node : selected) {
            if (!node.isSame() && !node.hasChildren()) {
                eligibles.add(node);
            }
        }

        IPreferenceStore prefs = dDoc.preferences();
        for (IDiffNode node : eligibles) {
            SyncOpInfo opInfo = syncNode(node, dryRun, spm, prefs);

            if (dryRun && opInfo != null) {
                opInfos.add(opInfo);
            }
        }

        // True when anything was eligible, even if a dry run collected no op info.
        return !eligibles.isEmpty();
    }

    /**
     * Records the update state. If it contains {@link Update#FILTERED} the caches
     * are invalidated and the viewable list is refreshed.
     * 
     * @param change The change to apply.
     */
    public void update(EnumSet<Update> change) {
        boolean needViewableRefresh = false;
        boolean publishDue = false;
        synchronized (modelLock) {

            // FILTERED invalidates both caches. Inside a bulk window it is folded into one global
            // refresh at flush time. Outside one the async rebuild is scheduled after the lock is
            // released.
            if (change.contains(Update.FILTERED)) {
                cacheUpdates.add(CacheUpdate.FILTERED);
                cacheUpdates.add(CacheUpdate.VIEWABLE);
                if (bulkChildrenUpdateDepth > 0) {
                    bulkFilterAffectingInWindow = true;
                    bulkRefreshAllViewable = true;
                    bulkPendingParents.clear();
                    publishDue = isBulkPublishDueLocked();
                } else {
                    needViewableRefresh = true;
                }
            }

            // Every change is recorded, so enableUpdate(true) and getSelected can later consume
            // EXPANDED and SELECTED.
            updates.addAll(change);
        }
        if (publishDue) {
            drainAndPublishBulk();
        }
        if (needViewableRefresh) {
            scheduleViewableCacheRefreshIfNeeded();
        }
    }

    private abstract static class SelectionBoss {
        static enum Action {
            /** Selects a node */
            Select {
                // applyToNode returns whether the node ends up selected, which decides the list it
                // goes into.
                boolean applyToNode(IDiffNode node) {
                    if (TO_LOG_DETAILS) {
                        LOG.debug("Select node " + node + ", old=" + node.isSelected());
                    }
                    node.setSelected(true);
                    return true;
                }
            },
            /** Deselects a node */
            Deselect {
                boolean applyToNode(IDiffNode node) {
                    if (TO_LOG_DETAILS) {
                        LOG.debug("Deselect node " + node + ", old=" + node.isSelected());
                    }
                    node.setSelected(false);
                    return false;
                }
            },
            /** Inverts node selection */
            Invert {
                boolean applyToNode(IDiffNode node) {
                    boolean toSelect = !node.isSelected();
                    if (TO_LOG_DETAILS) {
                        LOG.debug("Invert node " + node + ", old=" + !toSelect);
                    }
                    node.setSelected(toSelect);
                    return toSelect;
                }
            };

            abstract boolean applyToNode(IDiffNode node);
        }

        static final Logger LOG = LoggerFactory.getLogger(SelectionBoss.class);

        static final boolean TO_LOG_DETAILS = LOG.isDebugEnabled();

        final List<IDiffNode> getRawList() {
            List<IDiffNode> out = getRawListImpl(false);

            if (TO_LOG_DETAILS) {
                for (IDiffNode node : out) {
                    if (!node.isSelected()) {
                        LOG.warn("Node is selected in cache but not itself: " + node);
                    }
                }
            }

            return out;
        }

        final List<IDiffNode> changeList(Action action, Collection<IDiffNode> nodes, boolean keepOld,
                boolean onlyEmpty) {
            Checker.notNull(action, "action");
            Checker.notNull(nodes, "nodes");

            Collection<IDiffNode> oldSelected = null;
            if (!keepOld) {
                // Keep the list in case we want to deselect outside of the input.
                oldSelected = getRawListImpl(true);
            }

            List<IDiffNode> listSelect = null;
            List<IDiffNode> listDeselect = null;
            for (IDiffNode node : nodes) {
                IDiffNodeImpl nodeImpl = (IDiffNodeImpl) node;

                // Never add nodes with children.
                if (onlyEmpty && nodeImpl.hasChildren()) {
                    continue;
                }

                boolean toSelect = action.applyToNode(node);
                if (toSelect) {
                    if (listSelect == null) {
                        listSelect = new LinkedList<IDiffNode>();
                    }

                    listSelect.add(node);
                } else {
                    if (listDeselect == null) {
                        listDeselect = new LinkedList<IDiffNode>();
                    }
                    listDeselect.add(node);
                }
            }

            if (oldSelected != null) {
                // Deselect everything old we still have.
                oldSelected.removeAll(nodes);
                for (IDiffNode node : oldSelected) {
                    Action.Deselect.applyToNode(node);
                }
            }

            final int selectCount = (listSelect != null) ? listSelect.size() : 0;
            final int deselectCount = (listDeselect != null) ? listDeselect.size() : 0;

            List<IDiffNode> out = null;
            // With keepOld and nothing changed, out stays null, which callers take as no event.
            if (!keepOld || selectCount > 0 || deselectCount > 0) {
                AtomicInteger oldCountWrap = new AtomicInteger();
                out = changeListImpl(keepOld, listSelect, listDeselect, oldCountWrap);
                int oldCount = oldCountWrap.get();
                int selectionBaseline = keepOld ? oldCount : 0;
                // Sanity check only: the cache size should equal the baseline plus selections
                // minus deselections. A mismatch is logged, not corrected.
                if (selectionBaseline + selectCount - deselectCount != out.size()) {
                    if (TO_LOG_DETAILS) {
                        LOG.warn("Not all nodes have been changed, keepOld=" + keepOld
                            + ", priorCacheSize=" + oldCount + ", selectionBaseline=" + selectionBaseline
                            + "\nSelected:\n" + listSelect + "\nDeselected:\n" + listDeselect + "\nNew list:\n"
                            + out);
                    } else {
                        LOG.warn("Not all nodes have been changed, keepOld=" + keepOld
                            + ", priorCacheSize=" + oldCount + ", selectionBaseline=" + selectionBaseline
                            + ", Selected=" + selectCount + ", Deselected=" + deselectCount + ", New list="
                            + out.size());
                    }
                }
            }

            if (TO_LOG_DETAILS) {
                if (out == null) {
                    LOG.debug("No items to selected/deselect, keepOld=" + keepOld + ", inNodes: " + nodes);
                } else {
                    LOG.debug("Selected/deselect nodes, keepOld=" + keepOld + "\nSelected:\n" + listSelect
                        + "\nDeselected:\n" + listDeselect + "\nOld Deselected:\n" + oldSelected + "\nNew list:\n"
                        + out);
                }
            }

            return out;
        }

        final List<IDiffNode> changeNode(Action action, IDiffNode node, boolean keepOld) {
            Checker.notNull(node, "node");

            if (TO_LOG_DETAILS) {
                LOG.debug("Single Node " + action + "; keepOld=" + keepOld + ": " + node);
            }

            return changeList(action, Collections.singletonList(node), keepOld, false);
        }

        final void clearCache() {
            clearCacheImpl();
            if (TO_LOG_DETAILS) {
                LOG.debug("Clear cache");
            }
        }

        abstract List<IDiffNode> getRawListImpl(boolean forChange);

        abstract List<IDiffNode> changeListImpl(boolean keepOld, Collection<IDiffNode> listSelect,
                Collection<IDiffNode> listDeselect, AtomicInteger oldCount);

        abstract void clearCacheImpl();

    }

    private static final class SelectionBossWithLock extends SelectionBoss {
        private final Set<IDiffNode> cache;
        private final ReentrantReadWriteLock lock;
        private final ReentrantReadWriteLock.WriteLock write;
        private final ReentrantReadWriteLock.ReadLock read;

        SelectionBossWithLock() {
            // LinkedHashSet keeps selection order, which gotoDelta uses to find the first and last
            // selected node.
            cache = new LinkedHashSet<>();

            lock = new ReentrantReadWriteLock();
            write = lock.writeLock();
            read = lock.readLock();
        }

        @Override
        final List<IDiffNode> getRawListImpl(boolean forChange) {
            final List<IDiffNode> out;

            read.lock();
            try {
                // forChange returns a mutable copy, which changeList edits with removeAll.
                if (forChange) {
                    out = new ArrayList<IDiffNode>(cache);
                } else {
                    if (cache.isEmpty()) {
                        out = Collections.emptyList();
                    } else {
                        out = Collections.unmodifiableList(new ArrayList<IDiffNode>(cache));
                    }
                }
            } finally {
                read.unlock();
            }

            return out;
        }

        @Override
        final List<IDiffNode> changeListImpl(boolean keepOld, Collection<IDiffNode> listSelect,
                Collection<IDiffNode> listDeselect, AtomicInteger oldCount) {
            final List<IDiffNode> out;

            write.lock();
            try {
                oldCount.set(cache.size());
                if (!keepOld) {
                    cache.clear();
                }

                if (listSelect != null) {
                    cache.addAll(listSelect);
                }

                if (listDeselect != null) {
                    cache.removeAll(listDeselect);
                }

                if (cache.isEmpty()) {
                    out = Collections.emptyList();
                } else {
                    out = Collections.unmodifiableList(new ArrayList<IDiffNode>(cache));
                }
            } finally {
                write.unlock();
            }

            return out;
        }

        @Override
        final void clearCacheImpl() {
            write.lock();
            try {
                cache.clear();
            } finally {
                write.unlock();
            }
        }

    }

    private enum CacheUpdate {
        VIEWABLE,
        FILTERED;
    }

    private static class PredicateForSelectAndExpand implements IPredicate<IDiffNode> {
        private final Delta.Kind kind;
        private final boolean invert;

        PredicateForSelectAndExpand(Delta.Kind kind, boolean invert) {
            this.kind = kind;
            this.invert = invert;
        }

        @Override
        public boolean matches(IDiffNode node) {
            if (node.hasChildren()) {
                return false;
            }

            // Same nodes take part only when SAME is the requested kind.
            if (!node.isSame() || kind == Delta.Kind.SAME) {
                if (node.isOverallKind(kind)) {
                    if (!invert) {
                        return true;
                    }
                } else if (invert) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Job that belongs to the family of its delta document id.
     */
    class StructJob extends Job {
        private UUID ddid;

        public StructJob(String jobName, UUID ddid) {
            super(jobName);
            this.ddid = ddid;
        }

        @Override
        public boolean belongsTo(Object family) {
            // The family is the document id, so job manager join or cancel by family covers all
            // jobs of one document.
            return ddid.equals(family);
        }

        @Override
        protected IStatus run(IProgressMonitor pm) {
            return Status.OK_STATUS;
        }
    }

}
