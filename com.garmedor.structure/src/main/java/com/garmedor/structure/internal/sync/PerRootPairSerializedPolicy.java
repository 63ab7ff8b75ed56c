/*
 * Admission control for sync operations that serializes work per root pair. An operation whose
 * identity is known, non-ambiguous and has roots gets the root pair's slot only when no other slot
 * holder exists and the registry accepts it for its session; otherwise it joins a FIFO queue for
 * that root pair. Missing or ambiguous identities are handed whole to an internal per-session
 * policy that shares the same registry. releaseAndPromote frees the finished operation's slot and
 * promotes the head of that root pair's queue if the head's session is free; failing that, it
 * scans other root pairs for a head that was waiting only on its session. A state listener
 * attached at queueing removes cancelled entries, and every path takes the root-pair monitor
 * before the session monitor.
 */
package com.garmedor.structure.internal.sync;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * Root-pair admission policy.
 *
 * <p>Applies a per-root-pair serialized domain to <strong>non-ambiguous</strong> identities.
 * Ambiguous or missing {@link RootPairIdentity} falls back to {@link PerSessionSerializedPolicy}.
 *
 * <h3>Domains</h3>
 * <ul>
 *   <li><strong>Root-pair</strong> — the same root-pair identity may not have two
 *       admission-slot holders ({@code SyncOperationState#holdsAdmissionSlot}) simultaneously.</li>
 *   <li><strong>Bookkeeping</strong> — the registry still serializes per session and keeps
 *       queued operations visible.</li>
 * </ul>
 *
 * <p>Lock order: {@code rootPair monitor} then {@code session monitor}.
 */
public final class PerRootPairSerializedPolicy implements IAdmissionPolicy {

    public static final String NAME = "PER_ROOT_PAIR_SERIALIZED";

    private static final Logger LOG = LoggerFactory.getLogger(PerRootPairSerializedPolicy.class);

    /**
     * Shared with the fallback policy, so session registrations made by either domain are visible
     * to both.
     */
    private final IActiveOperationRegistry registry;

    /** Fallback when root-pair domain is not applicable (ambiguous / missing identity). */
    private final PerSessionSerializedPolicy sessionFallback;

    /**
     * Volatile so a new depth from setMaxQueueDepth is seen by the next queueLocked, which reads
     * it once into a local.
     */
    private volatile int maxQueueDepth;

    /** Per root-pair identity: active admission-slot holder. */
    private final Map<RootPairIdentity, ISyncOperation> rootPairActive = new ConcurrentHashMap<>();

    /** Per root-pair identity: FIFO queue of waiting submissions. */
    private final Map<RootPairIdentity, Deque<QueuedSubmission>> rootPairQueues = new ConcurrentHashMap<>();

    /** Per-root-pair monitors — primary serialization axis. */
    private final Map<RootPairIdentity, Object> rootPairLocks = new ConcurrentHashMap<>();

    /** Per-session monitors — bookkeeping secondary axis (registry / queued listeners). */
    private final Map<CompareSessionId, Object> sessionLocks = new ConcurrentHashMap<>();

    /**
     * Diagnostic counters read without locks; the updaters below perform the atomic increments on
     * the fields they name.
     */
    private volatile long admittedCount;
    private volatile long queuedCount;
    private volatile long rejectedActiveCount;
    private volatile long rejectedQueueFullCount;
    private volatile long promotedCount;
    private volatile long cancelledQueuedCount;

    /** Diagnostic: QUEUED because another session holds the same root pair. */
    private volatile long crossSessionQueuedCount;

    /**
     * Each updater binds to a field by its string name, so renaming a counter field, or making it
     * non-volatile or not a long, makes class initialization fail.
     */
    private static final AtomicLongFieldUpdater<PerRootPairSerializedPolicy> ADMITTED =
            AtomicLongFieldUpdater.newUpdater(PerRootPairSerializedPolicy.class, "admittedCount");
    private static final AtomicLongFieldUpdater<PerRootPairSerializedPolicy> QUEUED =
            AtomicLongFieldUpdater.newUpdater(PerRootPairSerializedPolicy.class, "queuedCount");
    private static final AtomicLongFieldUpdater<PerRootPairSerializedPolicy> PROMOTED =
            AtomicLongFieldUpdater.newUpdater(PerRootPairSerializedPolicy.class, "promotedCount");
    private static final AtomicLongFieldUpdater<PerRootPairSerializedPolicy> CANCELLED_QUEUED =
            AtomicLongFieldUpdater.newUpdater(PerRootPairSerializedPolicy.class, "cancelledQueuedCount");
    private static final AtomicLongFieldUpdater<PerRootPairSerializedPolicy> CROSS_SESSION_QUEUED =
            AtomicLongFieldUpdater.newUpdater(PerRootPairSerializedPolicy.class, "crossSessionQueuedCount");

    public PerRootPairSerializedPolicy(IActiveOperationRegistry registry) {
        this(registry, PerSessionSerializedPolicy.defaultMaxQueueDepth());
    }

    /**
     * A depth of zero is accepted; only negative values are refused, and the same depth is given
     * to the fallback policy.
     */
    public PerRootPairSerializedPolicy(IActiveOperationRegistry registry, int maxQueueDepth) {
        this.registry = Objects.requireNonNull(registry, "registry");
        if (maxQueueDepth < 0) {
            throw new IllegalArgumentException("maxQueueDepth must be >= 0, was " + maxQueueDepth);
        }
        this.maxQueueDepth = maxQueueDepth;
        this.sessionFallback = new PerSessionSerializedPolicy(registry, maxQueueDepth);
    }

    /**
     * Whether this identity uses the root-pair domain (known, non-empty, non-ambiguous).
     */
    public static boolean usesRootPairDomain(RootPairIdentity identity) {
        // For example, an identity flagged ambiguous, or one whose roots collection is empty,
        // returns false here and is routed to the per-session policy.
        if (identity == null || identity == RootPairIdentity.UNKNOWN) {
            return false;
        }
        if (identity.ambiguous()) {
            return false;
        }
        return !identity.roots().isEmpty();
    }

    /**
     * {@inheritDoc}
     *
     * <p>Root-pair admission is gated on {@link ISyncOperation#rootPairIdentity()}. Falls back to
     * {@link PerSessionSerializedPolicy} for ambiguous / missing identities.
     */
    @Override
    public Outcome admit(DefaultSyncOperation op, ISyncOperationRequest request) {
        Objects.requireNonNull(op, "op");
        Objects.requireNonNull(request, "request");
        RootPairIdentity identity = op.rootPairIdentity();
        if (!usesRootPairDomain(identity)) {
            // Only ambiguous identities are logged; null or UNKNOWN identities fall back without a
            // log line.
            if (identity != null && identity.ambiguous()) {
                if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
                    LOG.info(String.format(
                            "[sync-orch] rootPair.admission bypass ambiguous sid=%s fingerprint=%s",
                            CompareSessionId.formatForLog(op.compareSessionId()),
                            identity.fingerprint()));
                }
            }
            return sessionFallback.admit(op, request);
        }
        return admitRootPairDomain(op, request, identity);
    }

    private Outcome admitRootPairDomain(
            DefaultSyncOperation op,
            ISyncOperationRequest request,
            RootPairIdentity identity) {
        CompareSessionId sid = op.compareSessionId();
        // Both monitors are held across the busy check and the registration, so two submissions
        // for the same root pair cannot both see it free.
        synchronized (lockForRootPair(identity)) {
            synchronized (lockForSession(sid)) {
                ISyncOperation holder = rootPairActive.get(identity);
                // A recorded holder whose state no longer holds an admission slot is treated as
                // free and is overwritten by the put below.
                if (holder != null && holder.state().holdsAdmissionSlot()) {
                    return queueLocked(op, request, identity, sid, holder,
                            AdmissionQueueCause.ROOT_PAIR_BUSY);
                }
                // A non-null result is the operation that already occupies this session, so the
                // root pair is free but the session is not.
                ISyncOperation existing = registry.tryRegister(op);
                if (existing != null) {
                    return queueLocked(op, request, identity, sid, existing,
                            AdmissionQueueCause.SESSION_BUSY);
                }
                rootPairActive.put(identity, op);
                ADMITTED.incrementAndGet(this);
                if (SyncAudit.ENABLED || LOG.isDebugEnabled()) {
                    LOG.debug(String.format(
                            "[sync-orch] policy=%s decision=ADMITTED sid=%s oid=%s rootPair=%s",
                            NAME,
                            CompareSessionId.formatForLog(sid),
                            op.id(),
                            identity.fingerprint()));
                }
                return Outcome.admitted();
            }
        }
    }

    /**
     * Must be called with the root-pair and session monitors held, in that order. The depth cap is
     * soft: it only goes to the logging helper, and the queue still grows past it.
     */
    private Outcome queueLocked(
            DefaultSyncOperation op,
            ISyncOperationRequest request,
            RootPairIdentity identity,
            CompareSessionId sid,
            ISyncOperation blocker,
            AdmissionQueueCause cause) {
        int depth = maxQueueDepth;
        Deque<QueuedSubmission> queue = queueForRootPair(identity);
        AdmissionQueueSupport.logSoftCapExceeded(NAME, queue.size(), depth);
        try {
            // The operation is marked queued before it is added to the registry and the queue; a
            // state it cannot leave for QUEUED turns the submission into a rejection.
            op.markQueued(cause, blocker.id());
        } catch (IllegalStateException badState) {
            LOG.warn("[sync-orch] policy=" + NAME + " admit: unexpected state " + op.state(), badState);
            return Outcome.rejected(blocker, SyncOperationRejectedException.Reason.ACTIVE_OPERATION_EXISTS);
        }
        if (!registry.registerQueued(op)) {
            return Outcome.rejected(blocker, SyncOperationRejectedException.Reason.ACTIVE_OPERATION_EXISTS);
        }
        queue.addLast(new QueuedSubmission(op, request));
        // Position is 1-based and counted after the append, so a submission joining a queue of two
        // entries reports position 3.
        int position = queue.size();
        // The listener carries the identity and id so that a later cancellation can find and
        // remove this exact entry.
        op.addStateListener(new RootPairQueueCleanupListener(identity, op.id()));
        QUEUED.incrementAndGet(this);
        // A cross-session queueing means another session holds this root pair; SESSION_BUSY
        // queueings are not counted here.
        if (cause == AdmissionQueueCause.ROOT_PAIR_BUSY
                && !blocker.compareSessionId().equals(sid)) {
            CROSS_SESSION_QUEUED.incrementAndGet(this);
        }
        if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
            LOG.info(String.format(
                    "[sync-orch] policy=%s decision=QUEUED sid=%s oid=%s position=%d cause=%s "
                            + "blocked-by-oid=%s blocked-by-sid=%s rootPair=%s crossSession=%s",
                    NAME,
                    CompareSessionId.formatForLog(sid),
                    op.id(),
                    position,
                    cause,
                    blocker.id(),
                    CompareSessionId.formatForLog(blocker.compareSessionId()),
                    identity.fingerprint(),
                    cause == AdmissionQueueCause.ROOT_PAIR_BUSY
                            && !blocker.compareSessionId().equals(sid)));
        }
        return Outcome.queued(blocker, position);
    }

    /** {@inheritDoc} */
    @Override
    public Promotion releaseAndPromote(ISyncOperation finishedOp) {
        Objects.requireNonNull(finishedOp, "finishedOp");
        RootPairIdentity identity = finishedOp.rootPairIdentity();
        if (!usesRootPairDomain(identity)) {
            return sessionFallback.releaseAndPromote(finishedOp);
        }
        CompareSessionId sid = finishedOp.compareSessionId();
        release:
        synchronized (lockForRootPair(identity)) {
            ISyncOperation holder = rootPairActive.get(identity);
            // The slot is cleared only when the finished operation is the recorded holder; a
            // different holder is kept.
            if (holder != null && holder.id().equals(finishedOp.id())) {
                rootPairActive.remove(identity);
            }
            synchronized (lockForSession(sid)) {
                // Unregistering first frees the finished operation's session, so a queued
                // operation from that same session passes the forSession check below.
                registry.unregister(finishedOp);
            }
            // Another operation still holds the root pair, so nothing here can be promoted and the
            // cross-root-pair scan is skipped as well.
            if (holder != null && !holder.id().equals(finishedOp.id())
                    && holder.state().holdsAdmissionSlot()) {
                return null;
            }
            Deque<QueuedSubmission> queue = rootPairQueues.get(identity);
            if (queue == null || queue.isEmpty()) {
                break release;
            }
            while (!queue.isEmpty()) {
                QueuedSubmission head = queue.pollFirst();
                if (head == null) {
                    return null;
                }
                DefaultSyncOperation promoted = head.op;
                CompareSessionId promotedSid = promoted.compareSessionId();
                synchronized (lockForSession(promotedSid)) {
                    // A non-null result means the head's session already has an active operation.
                    if (registry.forSession(promotedSid) != null) {
                        // Its session is busy elsewhere: it stays first and waits for that session.
                        queue.addFirst(head);
                        break release;
                    }
                    try {
                        // If the head can no longer be promoted, it has already been polled, so it
                        // is dropped and the loop tries the next entry.
                        promoted.markPromoted();
                    } catch (IllegalStateException raceLost) {
                        LOG.warn("[sync-orch] policy=" + NAME
                                + " promote skipped oid=" + promoted.id()
                                + " state=" + promoted.state(), raceLost);
                        continue;
                    }
                    // Failure here returns null with the head already polled and marked promoted,
                    // and the slot left unassigned.
                    if (!registry.promoteQueuedToActive(promoted)) {
                        LOG.error("[sync-orch] policy=" + NAME
                                + " promoteQueuedToActive failed oid=" + promoted.id());
                        return null;
                    }
                    rootPairActive.put(identity, promoted);
                    PROMOTED.incrementAndGet(this);
                    // Nanosecond difference to whole milliseconds, truncated: 2,400,000,000 ns
                    // waited gives 2400.
                    long waitedMs = (System.nanoTime() - head.queuedAtNanos) / 1_000_000L;
                    if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
                        LOG.info(String.format(
                                "[sync-orch] policy=%s queue.promote sid=%s oid=%s rootPair=%s "
                                        + "waitedMs=%d remaining=%d",
                                NAME,
                                CompareSessionId.formatForLog(promotedSid),
                                promoted.id(),
                                identity.fingerprint(),
                                waitedMs,
                                queue.size()));
                    }
                    return new Promotion(promoted, head.request, waitedMs);
                }
            }
        }
        // The root-pair lock is released first, so two releases never hold two root-pair locks.
        return promoteSessionWaiter(identity);
    }

    /**
     * Promotes the head of another root pair's queue when that root pair and the head's session
     * are both free. Such a head was queued because its session was busy, and no operation of its
     * own root pair would finish to promote it.
     */
    private Promotion promoteSessionWaiter(RootPairIdentity released) {
        // ConcurrentHashMap iteration is weakly consistent, so queues created during the scan may
        // or may not be visited.
        for (Map.Entry<RootPairIdentity, Deque<QueuedSubmission>> entry : rootPairQueues.entrySet()) {
            RootPairIdentity identity = entry.getKey();
            if (identity.equals(released)) {
                continue;
            }
            // Root-pair monitor then session monitor, the same order as admission, with no other
            // root-pair monitor held by this thread.
            synchronized (lockForRootPair(identity)) {
                ISyncOperation holder = rootPairActive.get(identity);
                QueuedSubmission head = entry.getValue().peekFirst();
                // Only the head is considered; a busy root pair or an empty queue is skipped.
                if (head == null || (holder != null && holder.state().holdsAdmissionSlot())) {
                    continue;
                }
                DefaultSyncOperation promoted = head.op;
                synchronized (lockForSession(promoted.compareSessionId())) {
                    if (registry.forSession(promoted.compareSessionId()) != null) {
                        // The head stays in place when its session is still busy, and the scan
                        // moves on to the next root pair.
                        continue;
                    }
                    // Polled before markPromoted, so a failed mark drops this head and the scan
                    // moves to the next root pair rather than the next entry in this queue.
                    entry.getValue().pollFirst();
                    try {
                        promoted.markPromoted();
                    } catch (IllegalStateException raceLost) {
                        LOG.warn("[sync-orch] policy=" + NAME
                                + " promote skipped oid=" + promoted.id()
                                + " state=" + promoted.state(), raceLost);
                        continue;
                    }
                    if (!registry.promoteQueuedToActive(promoted)) {
                        LOG.error("[sync-orch] policy=" + NAME
                                + " promoteQueuedToActive failed oid=" + promoted.id());
                        return null;
                    }
                    // The first successful promotion ends the scan and is returned; later queues
                    // wait for another release.
                    rootPairActive.put(identity, promoted);
                    PROMOTED.incrementAndGet(this);
                    return new Promotion(promoted, head.request,
                            (System.nanoTime() - head.queuedAtNanos) / 1_000_000L);
                }
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean cancelQueued(ISyncOperation op) {
        if (op == null) {
            return false;
        }
        if (!usesRootPairDomain(op.rootPairIdentity())) {
            return sessionFallback.cancelQueued(op);
        }
        CompareSessionId sid = op.compareSessionId();
        if (sid == null) {
            return false;
        }
        RootPairIdentity identity = op.rootPairIdentity();
        synchronized (lockForRootPair(identity)) {
            synchronized (lockForSession(sid)) {
                // Checked under both monitors so a concurrent promotion, which changes the state
                // under the same monitors, cannot slip between the check and the cancel.
                if (op.state() != SyncOperationState.QUEUED) {
                    return false;
                }
                // The queue entry is not removed here; the listener attached in queueLocked
                // removes it on the QUEUED to CANCELLED transition. If that listener runs on this
                // thread, it re-enters these monitors, which Java monitors allow.
                op.requestCancel();
                return true;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public int queuePositionOf(ISyncOperation op) {
        if (op == null || op.rootPairIdentity() == null) {
            return 0;
        }
        if (!usesRootPairDomain(op.rootPairIdentity())) {
            return sessionFallback.queuePositionOf(op);
        }
        synchronized (lockForRootPair(op.rootPairIdentity())) {
            Deque<QueuedSubmission> queue = rootPairQueues.get(op.rootPairIdentity());
            if (queue == null) {
                return 0;
            }
            // Positions are 1-based to match queueLocked: in a queue of A, B, C, operation B
            // returns 2; 0 means not queued in this root pair.
            int pos = 1;
            for (QueuedSubmission entry : queue) {
                if (entry.op.id().equals(op.id())) {
                    return pos;
                }
                pos++;
            }
            return 0;
        }
    }

    /** {@inheritDoc} */
    @Override
    public int maxQueueDepth() {
        return maxQueueDepth;
    }

    /**
     * Also updates the fallback, so both domains keep the same depth.
     */
    public void setMaxQueueDepth(int depth) {
        if (depth < 0) {
            throw new IllegalArgumentException("depth must be >= 0, was " + depth);
        }
        this.maxQueueDepth = depth;
        this.sessionFallback.setMaxQueueDepth(depth);
    }

    /** {@inheritDoc} */
    @Override
    public String policyName() {
        return NAME;
    }

    /**
     * Queue depth for a root-pair identity.
     */
    public int rootPairQueueDepth(RootPairIdentity identity) {
        // Read without the root-pair monitor, so the size is a snapshot that may already be stale.
        if (identity == null) {
            return 0;
        }
        Deque<QueuedSubmission> queue = rootPairQueues.get(identity);
        return queue == null ? 0 : queue.size();
    }

    public long crossSessionQueuedCount() {
        return crossSessionQueuedCount;
    }

    // ---------------------------------------------------------------------------
    // Internal
    // ---------------------------------------------------------------------------

    private Object lockForRootPair(RootPairIdentity identity) {
        // One monitor object per identity, created on first use; computeIfAbsent ensures
        // concurrent callers get the same object.
        return rootPairLocks.computeIfAbsent(identity, k -> new Object());
    }

    private Object lockForSession(CompareSessionId sid) {
        return sessionLocks.computeIfAbsent(sid, s -> new Object());
    }

    private Deque<QueuedSubmission> queueForRootPair(RootPairIdentity identity) {
        // Created lazily under the caller's root-pair monitor; ArrayDeque itself is not
        // thread-safe, so every mutation of it goes through that monitor.
        return rootPairQueues.computeIfAbsent(identity, k -> new ArrayDeque<>(4));
    }

    /**
     * Callers hold the root-pair monitor. Matching is by operation id, and a false result means
     * the entry was already gone, for example polled by a promotion.
     */
    private boolean removeFromQueueLocked(RootPairIdentity identity, UUID opId) {
        Deque<QueuedSubmission> queue = rootPairQueues.get(identity);
        if (queue == null || queue.isEmpty()) {
            return false;
        }
        Iterator<QueuedSubmission> it = queue.iterator();
        while (it.hasNext()) {
            QueuedSubmission entry = it.next();
            if (entry.op.id().equals(opId)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private static final class QueuedSubmission {
        final DefaultSyncOperation op;
        final ISyncOperationRequest request;
        /**
         * Taken from System.nanoTime at construction, so waits are measured from when the entry
         * was built, just before it joins the queue.
         */
        final long queuedAtNanos;

        QueuedSubmission(DefaultSyncOperation op, ISyncOperationRequest request) {
            this.op = op;
            this.request = request;
            this.queuedAtNanos = System.nanoTime();
        }
    }

    /**
     * Listener that removes the operation from the root-pair queue on QUEUED → CANCELLED,
     * and detaches itself on every transition away from QUEUED.
     */
    private final class RootPairQueueCleanupListener implements IOperationStateListener {

        private final RootPairIdentity identity;
        private final UUID opId;

        RootPairQueueCleanupListener(RootPairIdentity identity, UUID opId) {
            this.identity = identity;
            this.opId = opId;
        }

        @Override
        public void onStateChanged(ISyncOperation operation,
                                    SyncOperationState from,
                                    SyncOperationState to) {
            // Transitions not leaving QUEUED detach the listener only on terminal, PENDING or
            // RUNNING; any other target keeps it attached.
            if (from != SyncOperationState.QUEUED) {
                if (to.isTerminal() || to == SyncOperationState.PENDING
                        || to == SyncOperationState.RUNNING) {
                    operation.removeStateListener(this);
                }
                return;
            }
            // Both monitors are taken in the policy's usual order before touching the queue and
            // the registry.
            if (to == SyncOperationState.CANCELLED) {
                CompareSessionId sid = operation.compareSessionId();
                synchronized (lockForRootPair(identity)) {
                    synchronized (lockForSession(sid)) {
                        // The counter grows only when an entry was actually removed, so a
                        // cancellation of an entry already polled is not counted.
                        if (removeFromQueueLocked(identity, opId)) {
                            CANCELLED_QUEUED.incrementAndGet(PerRootPairSerializedPolicy.this);
                        }
                        registry.unregister(operation);
                    }
                }
                if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
                    LOG.info(String.format("[sync-orch] policy=%s queue.cancel sid=%s oid=%s rootPair=%s",
                            NAME,
                            CompareSessionId.formatForLog(sid),
                            opId,
                            identity.fingerprint()));
                }
            }
            // Any transition out of QUEUED, including promotion, detaches the listener; a promoted
            // entry was already polled by the promoting code.
            operation.removeStateListener(this);
        }
    }
}
