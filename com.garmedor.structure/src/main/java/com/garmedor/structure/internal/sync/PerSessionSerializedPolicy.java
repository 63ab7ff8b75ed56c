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

/**
 * Admission policy that serialises sync operations <b>per
 * {@link CompareSessionId}</b>, with a per-session pending queue.
 *
 * <p>Operations against different sessions are admitted independently.
 * Operations against the same session are serialised: when the session's
 * active slot is occupied, the incoming op is marked QUEUED, registered as
 * queued in the registry and appended to the session's FIFO.</p>
 *
 * <p>All register/unregister/queue mutations for one session run under a
 * per-session lock, so admission, promotion and the cancel listener cannot
 * interleave for the same session.</p>
 *
 * <ul>
 *   <li><b>Queue depth</b> {@link #maxQueueDepth}: a soft cap that only
 *       triggers a warning. Defaults to the JVM property
 *       {@value #DEPTH_SYSTEM_PROPERTY} (or {@code 0}); adjustable via
 *       {@link #setMaxQueueDepth(int)}.</li>
 *   <li><b>Promotion</b> ({@link #releaseAndPromote}): releases the finished
 *       op and moves the head of the session's queue into the active slot.</li>
 *   <li><b>Cancellation</b>: a {@link QueueCleanupListener} removes a queued
 *       op from its queue when it transitions QUEUED → CANCELLED.</li>
 *   <li><b>Observability</b>: {@link #counters()} exposes the policy
 *       counters; queue events are logged when {@code SyncAudit} is enabled
 *       or INFO logging is on.</li>
 * </ul>
 *
 * @see IAdmissionPolicy
 */
public final class PerSessionSerializedPolicy implements IAdmissionPolicy {

    /**
     * Used as the policy= tag in every log line from this class and returned by policyName().
     */
    public static final String NAME = "PER_SESSION_SERIALIZED";

    /**
     * JVM/system-property override for {@link #maxQueueDepth}. Set via
     * {@code -Dcom.garmedor.sync.queueDepth=<int>}. The value can also be
     * passed to the constructor.
     */
    public static final String DEPTH_SYSTEM_PROPERTY = "com.garmedor.sync.queueDepth";

    /** Queue depth used when the system property is absent, negative or unparseable. */
    private static final int DEFAULT_QUEUE_DEPTH_FALLBACK = 0;

    private static final Logger LOG = LoggerFactory.getLogger(PerSessionSerializedPolicy.class);

    private final IActiveOperationRegistry registry;

    /** Soft-cap warn-only threshold for the per-session pending queue;
     *  runtime-adjustable via {@link #setMaxQueueDepth}. */
    private volatile int maxQueueDepth;

    /** Per-session FIFO pending queues. */
    private final Map<CompareSessionId, Deque<QueuedSubmission>> queues = new ConcurrentHashMap<>();

    /**
     * Per-session lock objects. Admissions against different sessions
     * never block each other.
     */
    private final Map<CompareSessionId, Object> sessionLocks = new ConcurrentHashMap<>();

    // Process-lifetime, monotonic counters.
    private volatile long admittedCount;
    private volatile long queuedCount;
    private volatile long rejectedActiveCount;
    private volatile long rejectedQueueFullCount;
    private volatile long promotedCount;
    private volatile long cancelledQueuedCount;

    /**
     * The system property is read only here, at construction, so changing it later has no effect
     * on this instance; use setMaxQueueDepth for runtime changes.
     */
    public PerSessionSerializedPolicy(IActiveOperationRegistry registry) {
        this(registry, defaultMaxQueueDepth());
    }

    /** Constructor with an explicit queue depth. */
    public PerSessionSerializedPolicy(IActiveOperationRegistry registry, int maxQueueDepth) {
        this.registry = Objects.requireNonNull(registry, "registry");
        // An explicit negative depth fails fast here, while defaultMaxQueueDepth quietly maps a
        // negative property value to 0.
        if (maxQueueDepth < 0) {
            throw new IllegalArgumentException("maxQueueDepth must be >= 0, was " + maxQueueDepth);
        }
        this.maxQueueDepth = maxQueueDepth;
    }

    /**
     * Resolves the default queue depth from
     * {@link #DEPTH_SYSTEM_PROPERTY}; returns {@link #DEFAULT_QUEUE_DEPTH_FALLBACK}
     * when the property is absent, negative or unparseable.
     */
    public static int defaultMaxQueueDepth() {
        final String prop = System.getProperty(DEPTH_SYSTEM_PROPERTY);
        if (prop == null || prop.isEmpty()) {
            return DEFAULT_QUEUE_DEPTH_FALLBACK;
        }
        try {
            // Trimming lets a value such as " 5 " parse. A negative number such as "-3" falls back
            // to 0 without a warning; only unparseable text is logged.
            final int v = Integer.parseInt(prop.trim());
            return v >= 0 ? v : DEFAULT_QUEUE_DEPTH_FALLBACK;
        } catch (final NumberFormatException e) {
            LOG.warn("[sync-orch] invalid "
                    + DEPTH_SYSTEM_PROPERTY + "='" + prop + "', falling back to "
                    + DEFAULT_QUEUE_DEPTH_FALLBACK);
            return DEFAULT_QUEUE_DEPTH_FALLBACK;
        }
    }

    @Override
    public Outcome admit(final DefaultSyncOperation op, final ISyncOperationRequest request) {
        Objects.requireNonNull(op, "op");
        Objects.requireNonNull(request, "request");
        // The session id keys both the lock map and the queue map, and ConcurrentHashMap rejects
        // null keys, so a null id fails here with a named message.
        final CompareSessionId sid = Objects.requireNonNull(op.compareSessionId(), "op.compareSessionId()");
        // Per-session critical section: admissions against the same sid
        // serialise here; different sids use different lock objects.
        synchronized (lockFor(sid)) {
            // A null result means the session's active slot was vacant and op now holds it.
            // Otherwise the op currently in the slot is returned, and it becomes the "existing" op
            // that this one waits behind.
            final ISyncOperation existing = registry.tryRegister(op);
            if (existing == null) {
                // Slot was vacant — fast path admit.
                admittedCount++;
                if (SyncAudit.ENABLED || LOG.isDebugEnabled()) {
                    LOG.debug(String.format(
                            "[sync-orch] policy=%s decision=ADMITTED sid=%s oid=%s",
                            NAME, CompareSessionId.formatForLog(sid), op.id()));
                }
                return Outcome.admitted();
            }
            // Slot occupied: queue the op behind the active one. The depth
            // is only used for the soft-cap warning.
            final int depth = maxQueueDepth;
            final Deque<QueuedSubmission> queue = queueFor(sid);
            // This check runs before the append, so it sees the queue size without this op. The
            // depth never stops the op from being queued.
            AdmissionQueueSupport.logSoftCapExceeded(NAME, queue.size(), depth);
            try {
                // The op is marked QUEUED before anything is registered or appended. If this
                // throws, no registry or queue state has been created, so returning a reject
                // leaves nothing to undo.
                op.markQueued(AdmissionQueueCause.SESSION_BUSY, existing.id());
            } catch (final IllegalStateException badState) {
                // Defensive: degrade to plain reject.
                LOG.warn("[sync-orch] policy=" + NAME + " admit: unexpected initial state "
                        + op.state() + " for oid=" + op.id(), badState);
                return Outcome.rejected(existing, SyncOperationRejectedException.Reason.ACTIVE_OPERATION_EXISTS);
            }
            final boolean registered = registry.registerQueued(op);
            if (!registered) {
                // Defensive: degrade to a plain reject.
                LOG.warn("[sync-orch] policy=" + NAME
                        + " admit: registry.registerQueued returned false for oid=" + op.id());
                return Outcome.rejected(existing, SyncOperationRejectedException.Reason.ACTIVE_OPERATION_EXISTS);
            }
            final QueuedSubmission entry = new QueuedSubmission(op, request);
            queue.addLast(entry);
            // Positions are 1-based, taken from the size after the append. For example, a queue
            // that already held 2 entries gives position 3. This matches queuePositionOf.
            final int position = queue.size();
            // The listener is attached only after the entry is in the queue, so a later QUEUED to
            // CANCELLED transition has an entry to remove.
            op.addStateListener(new QueueCleanupListener(sid, op.id()));
            queuedCount++;
            if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
                LOG.info(String.format(
                        "[sync-orch] policy=%s decision=QUEUED sid=%s oid=%s position=%d depth=%d/%d existing-oid=%s",
                        NAME, CompareSessionId.formatForLog(sid), op.id(), position, queue.size(), depth,
                        existing.id()));
            }
            return Outcome.queued(existing, position);
        }
    }

    /**
     * Unregisters {@code finishedOp} and promotes the queued head for its
     * session (if any) via
     * {@link IActiveOperationRegistry#promoteQueuedToActive}, returning a
     * {@link Promotion} for the caller to execute.
     *
     * @return {@link Promotion} for the promoted op, or {@code null} when
     *     the queue is empty or the active slot could not be claimed.
     */
    @Override
    public Promotion releaseAndPromote(final ISyncOperation finishedOp) {
        Objects.requireNonNull(finishedOp, "finishedOp");
        final CompareSessionId sid = Objects.requireNonNull(
                finishedOp.compareSessionId(), "finishedOp.compareSessionId()");
        // Per-session lock: unregister + poll + markPromoted + claim run as
        // one step against concurrent admissions and cancellations.
        synchronized (lockFor(sid)) {
            // Drop the finished op from the registry FIRST so the
            // queue's head can be promoted into a vacant slot.
            registry.unregister(finishedOp);
            // This uses get rather than queueFor, so releasing an op on a session that never
            // queued anything does not allocate a deque.
            final Deque<QueuedSubmission> queue = queues.get(sid);
            if (queue == null || queue.isEmpty()) {
                return null;
            }
            final QueuedSubmission head = queue.pollFirst();
            if (head == null) {
                return null;
            }
            final DefaultSyncOperation promoted = head.op;
            try {
                // markPromoted throws unless the head is still QUEUED. That head has already been
                // polled off, so each retry works on a shorter queue. The recursive call re-enters
                // this same monitor, which Java allows, and it stops once the queue is empty.
                promoted.markPromoted();
            } catch (final IllegalStateException raceLost) {
                LOG.warn("[sync-orch] policy=" + NAME
                        + " releaseAndPromote: head op " + promoted.id()
                        + " was not in QUEUED at promotion (state=" + promoted.state() + ")", raceLost);
                // Try the next head if there is one.
                return releaseAndPromote(finishedOp);
            }
            // The promoted op was registered as queued in admit. This moves it into the active
            // slot that the unregister call above left vacant.
            final boolean claimed = registry.promoteQueuedToActive(promoted);
            if (!claimed) {
                LOG.error("[sync-orch] policy=" + NAME
                        + " releaseAndPromote: failed to claim active slot for promoted op " + promoted.id());
                return null;
            }
            promotedCount++;
            // System.nanoTime is used, so wall-clock adjustments do not skew the wait. Integer
            // division truncates: 2_499_999 ns gives 2 ms.
            final long waitedMs = (System.nanoTime() - head.queuedAtNanos) / 1_000_000L;
            if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
                LOG.info(String.format(
                        "[sync-orch] policy=%s queue.promote sid=%s oid=%s waitedMs=%d remainingDepth=%d",
                        NAME, CompareSessionId.formatForLog(sid), promoted.id(), waitedMs, queue.size()));
            }
            // The caller runs the promoted op with the request captured when it was queued.
            return new Promotion(promoted, head.request, waitedMs);
        }
    }

    /**
     * Requests cancellation of a still-QUEUED op. No-op for ops in any
     * other state.
     *
     * <p>The {@link QueueCleanupListener} registered in {@link #admit}
     * removes the entry from the per-session queue when the op
     * transitions QUEUED → CANCELLED.</p>
     *
     * @return {@code true} when cancellation was requested for a queued
     *     op; {@code false} when {@code op} or its session is
     *     {@code null} or the op is not queued.
     */
    @Override
    public boolean cancelQueued(final ISyncOperation op) {
        if (op == null) {
            return false;
        }
        final CompareSessionId sid = op.compareSessionId();
        if (sid == null) {
            return false;
        }
        synchronized (lockFor(sid)) {
            // Only QUEUED ops are cancelled here; other states are
            // owned by the runner.
            if (op.state() != SyncOperationState.QUEUED) {
                return false;
            }
            // If the resulting transition notifies listeners on this thread, QueueCleanupListener
            // re-enters this monitor, which Java allows.
            op.requestCancel();
            return true;
        }
    }

    /**
     * 1-based queue position of {@code op} in its session's queue; 0 when
     * it is not queued.
     */
    @Override
    public int queuePositionOf(final ISyncOperation op) {
        if (op == null || op.compareSessionId() == null) {
            return 0;
        }
        synchronized (lockFor(op.compareSessionId())) {
            final Deque<QueuedSubmission> queue = queues.get(op.compareSessionId());
            if (queue == null) {
                return 0;
            }
            int pos = 1;
            for (final QueuedSubmission entry : queue) {
                // Entries are matched by operation id, not by reference.
                if (entry.op.id().equals(op.id())) {
                    return pos;
                }
                pos++;
            }
            return 0;
        }
    }

    @Override
    public int maxQueueDepth() {
        return maxQueueDepth;
    }

    /** Runtime-adjustable soft cap. */
    public void setMaxQueueDepth(final int depth) {
        // Zero is accepted, matching the constructor's rule.
        if (depth < 0) {
            throw new IllegalArgumentException("depth must be >= 0, was " + depth);
        }
        this.maxQueueDepth = depth;
        if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
            LOG.info("[sync-orch] policy=" + NAME + " maxQueueDepth=" + depth);
        }
    }

    @Override
    public String policyName() {
        return NAME;
    }

    // ---- diagnostics ------------------------------------------------

    /** Returns the per-session queue depth. */
    public int queueDepth(final CompareSessionId sid) {
        // Guards against null because ConcurrentHashMap.get throws NullPointerException on a null
        // key.
        if (sid == null) {
            return 0;
        }
        final Deque<QueuedSubmission> queue = queues.get(sid);
        return queue == null ? 0 : queue.size();
    }

    /** Snapshot of the monotonic counters. */
    public PolicyCounters counters() {
        // Each volatile counter is read separately, so the values in one snapshot may come from
        // slightly different moments.
        return new PolicyCounters(admittedCount, queuedCount, rejectedActiveCount,
                rejectedQueueFullCount, promotedCount, cancelledQueuedCount);
    }

    /** Snapshot of policy-level counters. */
    public static final class PolicyCounters {
        public final long admitted;
        public final long queued;
        public final long rejectedActive;
        public final long rejectedQueueFull;
        public final long promoted;
        public final long cancelledQueued;

        PolicyCounters(final long admitted, final long queued, final long rejectedActive,
                       final long rejectedQueueFull, final long promoted, final long cancelledQueued) {
            this.admitted = admitted;
            this.queued = queued;
            this.rejectedActive = rejectedActive;
            this.rejectedQueueFull = rejectedQueueFull;
            this.promoted = promoted;
            this.cancelledQueued = cancelledQueued;
        }
    }

    // ---- internals --------------------------------------------------

    /**
     * Per-session lock object, allocated lazily. Every serialisation
     * decision in this class is a {@code synchronized (lockFor(sid))}
     * block.
     */
    private Object lockFor(final CompareSessionId sid) {
        // computeIfAbsent on ConcurrentHashMap is atomic, so threads racing on a new sid all
        // receive the same monitor. Entries are only ever added here, so a sid's monitor never
        // changes.
        return sessionLocks.computeIfAbsent(sid, s -> new Object());
    }

    private Deque<QueuedSubmission> queueFor(final CompareSessionId sid) {
        // ArrayDeque is not thread-safe. Every mutation of these deques happens inside
        // synchronized (lockFor(sid)).
        return queues.computeIfAbsent(sid, s -> new ArrayDeque<>(4));
    }

    /**
     * Finds {@code opId} in the per-session queue and removes it. Caller
     * holds the per-session lock.
     */
    private boolean removeFromQueueLocked(final CompareSessionId sid, final UUID opId) {
        final Deque<QueuedSubmission> queue = queues.get(sid);
        if (queue == null || queue.isEmpty()) {
            return false;
        }
        // Removing through the iterator drops an entry from the middle of the queue and keeps the
        // order of the entries behind it.
        final Iterator<QueuedSubmission> it = queue.iterator();
        while (it.hasNext()) {
            final QueuedSubmission entry = it.next();
            if (entry.op.id().equals(opId)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Queue entry: the queued op, its request and the queue-enter nano
     *  timestamp used for the {@code waitedMs} calculation. */
    private static final class QueuedSubmission {
        final DefaultSyncOperation op;
        final ISyncOperationRequest request;
        final long queuedAtNanos;

        QueuedSubmission(final DefaultSyncOperation op, final ISyncOperationRequest request) {
            this.op = op;
            this.request = request;
            // This stamp is taken in admit under the session lock, just before the entry is
            // appended.
            this.queuedAtNanos = System.nanoTime();
        }
    }

    /**
     * Removes a QUEUED op from its session's queue and unregisters it when
     * the op transitions QUEUED → CANCELLED, so the queue does not keep
     * stale entries. Detaches itself once the op has left QUEUED.
     */
    private final class QueueCleanupListener implements IOperationStateListener {
        private final CompareSessionId sid;
        private final UUID opId;

        QueueCleanupListener(final CompareSessionId sid, final UUID opId) {
            this.sid = sid;
            this.opId = opId;
        }

        @Override
        public void onStateChanged(final ISyncOperation operation, final SyncOperationState from,
                                   final SyncOperationState to) {
            // We only care about transitions out of QUEUED.
            if (from != SyncOperationState.QUEUED) {
                // For a transition that does not start from QUEUED, the listener detaches only
                // once the op reaches PENDING, RUNNING or a terminal state. Any other transition
                // leaves it attached.
                if (to.isTerminal() || to == SyncOperationState.PENDING || to == SyncOperationState.RUNNING) {
                    operation.removeStateListener(this);
                }
                return;
            }
            // Only QUEUED to CANCELLED needs cleanup. Any other exit from QUEUED, such as
            // promotion, falls through to the detach below, because releaseAndPromote has already
            // polled the entry.
            if (to == SyncOperationState.CANCELLED) {
                // Per-session lock so the queue mutation serialises
                // against releaseAndPromote for the same sid.
                synchronized (lockFor(sid)) {
                    final boolean removed = removeFromQueueLocked(sid, opId);
                    if (removed) {
                        // removed is false when the entry is no longer in the queue, so the
                        // counter counts only entries actually taken out here.
                        cancelledQueuedCount++;
                    }
                    // The op was registered as queued in admit(); drop it
                    // from the registry as well.
                    registry.unregister(operation);
                }
                // Logging happens after the lock is released.
                if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
                    LOG.info(String.format(
                            "[sync-orch] policy=%s queue.cancel sid=%s oid=%s",
                            NAME, CompareSessionId.formatForLog(sid), opId));
                }
            }
            // The listener detaches after any transition out of QUEUED, since nothing is left for
            // it to do.
            operation.removeStateListener(this);
        }
    }
}
