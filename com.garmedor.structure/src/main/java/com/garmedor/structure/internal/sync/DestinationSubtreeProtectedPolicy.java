/*
 * Admission gate that groups sync operations by root-pair domain. It admits an operation when no
 * active operation in that domain has an overlapping subtree and the registry accepts it for its
 * session; otherwise it parks the operation in that domain's wait queue. admit feeds
 * admitSubtreeDomain, which either registers the op as active or hands it to queueLocked.
 * releaseAndPromote later removes a finished op and promotes at most one waiter, first from the
 * finished op's domain and then from other domains through promoteSessionWaiter. Active sets and
 * wait queues change under a domain lock, with a session lock nested inside it for registry
 * changes.
 */
package com.garmedor.structure.internal.sync;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Destination-subtree protected admission policy.
 *
 * <p><b>Domain = root pair.</b> Operations are grouped by their {@link RootPairIdentity};
 * operations without one share {@link RootPairIdentity#UNKNOWN}.
 *
 * <p><b>Parallelism:</b> operations in the same root-pair domain may run in
 * parallel when {@link SubTreeOverlapUtil} finds no subtree blocker among the
 * active operations.
 *
 * <p><b>Queue:</b> blocked operations wait in a per-domain queue; {@code maxQueueDepth}
 * is a soft cap that is only logged when exceeded. Position is the logical wait
 * position, which shifts when blocked entries are rotated to the back.
 *
 * <p><b>Locking:</b> per root-pair domain lock, then per
 * {@code compareSessionId} lock for registry mutation.
 */
public final class DestinationSubtreeProtectedPolicy implements IAdmissionPolicy {

    /**
     * Policy name used in every log line and returned by policyName.
     */
    public static final String NAME = "DESTINATION_SUBTREE_PROTECTED";

    private static final Logger LOG = LoggerFactory.getLogger(DestinationSubtreeProtectedPolicy.class);

    /**
     * Pairs a queued op with the request it arrived with, so a Promotion can hand both back;
     * queuedAtNanos is captured at construction and later turned into waited milliseconds.
     */
    private static final class QueuedSubmission {
        final DefaultSyncOperation op;
        final ISyncOperationRequest request;
        final long queuedAtNanos;

        QueuedSubmission(final DefaultSyncOperation op, final ISyncOperationRequest request) {
            this.op = op;
            this.request = request;
            this.queuedAtNanos = System.nanoTime();
        }
    }

    private final IActiveOperationRegistry registry;
    /**
     * Ops currently admitted per domain; each set is a LinkedHashSet, so the admit, release and
     * cancel paths touch it only while holding that domain's lock.
     */
    private final Map<RootPairIdentity, Set<ISyncOperation>> activeByRootPair = new ConcurrentHashMap<>();
    /**
     * Per-domain wait queues: queueLocked appends entries, and promotion or the cleanup listener
     * takes them out.
     */
    private final Map<RootPairIdentity, Deque<QueuedSubmission>> waitQueues = new ConcurrentHashMap<>();
    /**
     * One monitor per domain, created on first use; no code here removes them, so a domain keeps
     * the same lock for the life of the policy.
     */
    private final Map<RootPairIdentity, Object> domainLocks = new ConcurrentHashMap<>();
    /**
     * Per-session monitors; every use in this class takes one inside a domain lock, keeping a
     * single domain-then-session lock order.
     */
    private final Map<CompareSessionId, Object> sessionLocks = new ConcurrentHashMap<>();

    /**
     * Volatile so a setMaxQueueDepth call is seen by later queueLocked calls on other threads; the
     * value only drives a log line and never limits queue length.
     */
    private volatile int maxQueueDepth;

    // Admission counters.
    private volatile long admittedCount;
    private volatile long queuedCount;
    private volatile long subtreeQueuedCount;
    private volatile long rejectedActiveCount;
    private volatile long rejectedQueueFullCount;
    private volatile long promotedCount;
    private volatile long cancelledQueuedCount;

    public DestinationSubtreeProtectedPolicy(final IActiveOperationRegistry registry) {
        this(registry, PerSessionSerializedPolicy.defaultMaxQueueDepth());
    }

    public DestinationSubtreeProtectedPolicy(final IActiveOperationRegistry registry, final int maxQueueDepth) {
        this.registry = Objects.requireNonNull(registry, "registry");
        // Zero is accepted as a depth.
        if (maxQueueDepth < 0) {
            throw new IllegalArgumentException("maxQueueDepth must be >= 0, was " + maxQueueDepth);
        }
        this.maxQueueDepth = maxQueueDepth;
    }

    @Override
    public Outcome admit(final DefaultSyncOperation op, final ISyncOperationRequest request) {
        Objects.requireNonNull(op, "op");
        Objects.requireNonNull(request, "request");

        // A null identity maps to UNKNOWN, so all operations without a root pair compete in one
        // shared domain.
        RootPairIdentity identity = op.rootPairIdentity();
        if (identity == null) {
            identity = RootPairIdentity.UNKNOWN;
        }

        // Ambiguous identities are still admitted through the normal path; only this log line
        // marks them.
        if (identity.ambiguous() && (SyncAudit.ENABLED || LOG.isInfoEnabled())) {
            LOG.info(String.format("[sync-orch] subtree.admission ambiguous sid=%s fingerprint=%s",
                    CompareSessionId.formatForLog(op.compareSessionId()), identity.fingerprint()));
        }

        return admitSubtreeDomain(op, request, identity);
    }

    /**
     * Subtree-domain admission, serialized per root-pair domain.
     *
     * <p>Queues the operation when a subtree blocker is active or when its session
     * already holds a registered operation; otherwise admits it.
     */
    private Outcome admitSubtreeDomain(
            final DefaultSyncOperation op,
            final ISyncOperationRequest request,
            final RootPairIdentity identity) {

        final CompareSessionId sid = op.compareSessionId();
        final Object domainLock = lockForDomain(identity);

        synchronized (domainLock) {
            final Object sessionLock = lockForSession(sid);
            synchronized (sessionLock) {
                final Set<ISyncOperation> actives = activeSetFor(identity);

                // The subtree check runs before registry registration, so an op blocked by overlap
                // is queued without first being registered as active.
                final ISyncOperation subtreeBlocker = SubTreeOverlapUtil.findSubtreeBlocker(op.affectedWork(), actives);
                if (subtreeBlocker != null) {
                    final String overlap = SubTreeOverlapUtil.formatOverlapForLog(op.affectedWork(), subtreeBlocker.affectedWork());
                    return queueLocked(op, request, identity, sid, subtreeBlocker,
                            AdmissionQueueCause.SUBTREE_BUSY, overlap);
                }

                // tryRegister leaves the registry unchanged when it returns an existing op, and
                // that op becomes the reported blocker.
                final ISyncOperation existing = registry.tryRegister(op);
                if (existing != null) {
                    return queueLocked(op, request, identity, sid, existing,
                            AdmissionQueueCause.SESSION_BUSY, null);
                }

                // The op joins the active set only after registration succeeds, so later
                // findSubtreeBlocker calls in this domain see it.
                actives.add(op);
                admittedCount++;

                if (SyncAudit.ENABLED || LOG.isDebugEnabled()) {
                    LOG.debug(String.format(
                            "[sync-orch] policy=%s decision=ADMITTED sid=%s oid=%s rootPair=%s mutationPaths=%d",
                            NAME,
                            CompareSessionId.formatForLog(sid),
                            op.id(),
                            identity.fingerprint(),
                            SubTreeOverlapUtil.mutationFootprint(op.affectedWork()).size()));
                }
                return Outcome.admitted();
            }
        }
    }

    /**
     * Called only from admitSubtreeDomain while both locks are held. It marks the op queued,
     * registers it as queued, appends it and attaches the cleanup listener, in that order. A
     * failure in either of the first two steps returns a rejection naming the blocker without
     * touching the queue.
     */
    private Outcome queueLocked(
            final DefaultSyncOperation op,
            final ISyncOperationRequest request,
            final RootPairIdentity identity,
            final CompareSessionId sid,
            final ISyncOperation blocker,
            final AdmissionQueueCause cause,
            final String overlapPath) {

        final int depth = maxQueueDepth;
        final Deque<QueuedSubmission> queue = queueFor(identity);

        AdmissionQueueSupport.logSoftCapExceeded(NAME, queue.size(), depth);

        try {
            // markQueued signals a state that cannot become QUEUED by throwing
            // IllegalStateException, which is turned into a rejection here.
            op.markQueued(cause, blocker.id(), overlapPath);
        }
        catch (IllegalStateException badState) {
            LOG.warn("[sync-orch] policy=" + NAME + " admit: unexpected state " + op.state(), badState);
            return Outcome.rejected(blocker, SyncOperationRejectedException.Reason.ACTIVE_OPERATION_EXISTS);
        }

        // Per the registry contract, this fails when another non-terminal op already holds the
        // session.
        if (!registry.registerQueued(op)) {
            return Outcome.rejected(blocker, SyncOperationRejectedException.Reason.ACTIVE_OPERATION_EXISTS);
        }

        queue.addLast(new QueuedSubmission(op, request));
        // Counted from the head starting at 1: with two entries already waiting, the new one
        // reports position 3.
        final int position = queue.size(); // logical wait position

        // Lets the entry be removed if the op is cancelled while still queued.
        op.addStateListener(new QueueCleanupListener(identity, op.id()));

        synchronized (this) {
            queuedCount++;
            if (cause == AdmissionQueueCause.SUBTREE_BUSY) {
                subtreeQueuedCount++;
            }
        }

        if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
            LOG.info(String.format(
                    "[sync-orch] policy=%s decision=QUEUED sid=%s oid=%s position=%d cause=%s blocked-by-oid=%s overlap=%s rootPair=%s",
                    NAME,
                    CompareSessionId.formatForLog(sid),
                    op.id(),
                    position,
                    cause,
                    blocker.id(),
                    overlapPath != null ? overlapPath : "-",
                    identity.fingerprint()));
        }
        return Outcome.queued(blocker, position);
    }

    @Override
    public Promotion releaseAndPromote(final ISyncOperation finishedOp) {
        Objects.requireNonNull(finishedOp, "finishedOp");

        // Same UNKNOWN fallback as admit, so the release reaches the domain the op was admitted
        // in.
        RootPairIdentity identity = finishedOp.rootPairIdentity();
        if (identity == null) {
            identity = RootPairIdentity.UNKNOWN;
        }
        final CompareSessionId sid = finishedOp.compareSessionId();

        release:
        synchronized (lockForDomain(identity)) {
            // Removing the finished op first means it no longer counts as a blocker when the queue
            // is scanned below.
            activeSetFor(identity).remove(finishedOp);

            synchronized (lockForSession(sid)) {
                // Unregistering frees the session, so the forSession checks below no longer see
                // the finished op.
                registry.unregister(finishedOp);
            }

            // Uses get rather than queueFor, so a release never creates an empty queue for a
            // domain that never queued anything.
            final Deque<QueuedSubmission> queue = waitQueues.get(identity);
            if (queue == null || queue.isEmpty()) {
                // Breaking the labelled block releases the domain lock and falls through to the
                // cross-domain search.
                break release;
            }

            final Set<ISyncOperation> actives = activeSetFor(identity);
            // Bounding the loop by the starting size examines each entry at most once, even though
            // rotated ones return to the tail. Example: with [A, B, C], where A is blocked and B
            // is clear, A is polled and re-added, giving [B, C, A]; B is then promoted, leaving
            // [C, A], with A now at position 2.
            final int scanLimit = queue.size();

            for (int scan = 0; scan < scanLimit; scan++) {
                final QueuedSubmission qs = queue.pollFirst();
                if (qs == null) {
                    break;
                }
                final DefaultSyncOperation candidate = qs.op;

                final ISyncOperation stillBlocked = SubTreeOverlapUtil.findSubtreeBlocker(
                        candidate.affectedWork(), actives);
                if (stillBlocked != null || registry.forSession(candidate.compareSessionId()) != null) {
                    // An entry still blocked, or whose session is busy elsewhere, is rotated. Rotation
                    // keeps the relative order of these entries but lowers each one's reported position.
                    queue.addLast(qs); // logical position shift only
                    continue;
                }

                final CompareSessionId promotedSid = candidate.compareSessionId();
                synchronized (lockForSession(promotedSid)) {
                    try {
                        // markPromoted throws IllegalStateException when the op's state does not
                        // allow promotion; that candidate is skipped and the scan continues.
                        candidate.markPromoted();
                    }
                    catch (IllegalStateException raceLost) {
                        LOG.warn("[sync-orch] policy=" + NAME + " promote skipped oid=" + candidate.id(), raceLost);
                        continue;
                    }
                    if (!registry.promoteQueuedToActive(candidate)) {
                        LOG.error("[sync-orch] policy=" + NAME + " promoteQueuedToActive failed oid=" + candidate.id());
                        return null;
                    }
                    // The promoted op joins the active set, so it blocks later overlapping
                    // candidates in this domain.
                    actives.add(candidate);
                    promotedCount++;

                    // Integer division truncates: 2,600,000 ns waited gives 2 ms.
                    final long waitedMs = (System.nanoTime() - qs.queuedAtNanos) / 1_000_000L;
                    if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
                        LOG.info(String.format(
                                "[sync-orch] policy=%s queue.promote sid=%s oid=%s rootPair=%s waitedMs=%d remaining=%d unblock=subtree-clear",
                                NAME,
                                CompareSessionId.formatForLog(promotedSid),
                                candidate.id(),
                                identity.fingerprint(),
                                waitedMs,
                                queue.size()));
                    }
                    // Returning here ends the release after one promotion and skips the
                    // cross-domain search.
                    return new Promotion(candidate, qs.request, waitedMs);
                }
            }
        }
        // The domain lock is released first, so two releases never hold two domain locks.
        return promoteSessionWaiter(identity);
    }

    /**
     * Promotes the first entry of another domain's queue that no active op of that domain blocks
     * and whose session is free. Such an entry was queued because its session was busy, and no op
     * of its own domain would finish to promote it.
     */
    private Promotion promoteSessionWaiter(final RootPairIdentity released) {
        // Iterates the ConcurrentHashMap entry set, whose iterator tolerates domains added during
        // the loop; each domain's lock is held only while its own queue is inspected.
        for (final Map.Entry<RootPairIdentity, Deque<QueuedSubmission>> entry : waitQueues.entrySet()) {
            final RootPairIdentity identity = entry.getKey();
            // The released domain's queue was just scanned under its own lock, so it is skipped.
            if (identity.equals(released)) {
                continue;
            }
            synchronized (lockForDomain(identity)) {
                final Set<ISyncOperation> actives = activeSetFor(identity);
                for (final Iterator<QueuedSubmission> it = entry.getValue().iterator(); it.hasNext(); ) {
                    final QueuedSubmission qs = it.next();
                    final DefaultSyncOperation candidate = qs.op;
                    // Overlap is checked before taking the session lock, so blocked entries never
                    // take a session lock.
                    if (SubTreeOverlapUtil.findSubtreeBlocker(candidate.affectedWork(), actives) != null) {
                        continue;
                    }
                    synchronized (lockForSession(candidate.compareSessionId())) {
                        // An entry whose session still holds a registered op stays where it is.
                        if (registry.forSession(candidate.compareSessionId()) != null) {
                            continue;
                        }
                        // Removing through the iterator is the way to drop an ArrayDeque element
                        // mid-iteration without a ConcurrentModificationException.
                        it.remove();
                        try {
                            candidate.markPromoted();
                        }
                        catch (IllegalStateException raceLost) {
                            LOG.warn("[sync-orch] policy=" + NAME + " promote skipped oid=" + candidate.id(), raceLost);
                            continue;
                        }
                        if (!registry.promoteQueuedToActive(candidate)) {
                            LOG.error("[sync-orch] policy=" + NAME + " promoteQueuedToActive failed oid=" + candidate.id());
                            return null;
                        }
                        actives.add(candidate);
                        promotedCount++;
                        // Same millisecond truncation as in releaseAndPromote; the first
                        // successful promotion ends the whole search.
                        return new Promotion(candidate, qs.request, (System.nanoTime() - qs.queuedAtNanos) / 1_000_000L);
                    }
                }
            }
        }
        // Null tells the caller that no waiter in any domain could be promoted.
        return null;
    }

    @Override
    public boolean cancelQueued(final ISyncOperation op) {
        // A null op or session returns false without taking any lock.
        if (op == null || op.compareSessionId() == null) {
            return false;
        }
        RootPairIdentity identity = op.rootPairIdentity();
        if (identity == null) {
            identity = RootPairIdentity.UNKNOWN;
        }
        final CompareSessionId sid = op.compareSessionId();

        synchronized (lockForDomain(identity)) {
            synchronized (lockForSession(sid)) {
                // The promotion paths take the same two locks, so no promotion can slip in between
                // this state check and requestCancel.
                if (op.state() != SyncOperationState.QUEUED) {
                    return false;
                }
                // Removal from the queue, the active set and the registry is left to
                // QueueCleanupListener, which acts on a QUEUED to CANCELLED transition.
                op.requestCancel();
                return true;
            }
        }
    }

    @Override
    public int queuePositionOf(final ISyncOperation op) {
        // Zero means not queued: a null op, no queue for the domain, or an id not found.
        if (op == null) {
            return 0;
        }
        RootPairIdentity identity = op.rootPairIdentity();
        if (identity == null) {
            identity = RootPairIdentity.UNKNOWN;
        }
        synchronized (lockForDomain(identity)) {
            final Deque<QueuedSubmission> queue = waitQueues.get(identity);
            if (queue == null) {
                return 0;
            }
            // Positions start at 1 for the head, and entries are matched by operation id rather
            // than by object identity.
            int pos = 1;
            for (final QueuedSubmission qs : queue) {
                if (qs.op.id().equals(op.id())) {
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

    /**
     * Takes effect on the next queueLocked call; entries already queued are unaffected.
     */
    public void setMaxQueueDepth(final int depth) {
        if (depth < 0) {
            throw new IllegalArgumentException("depth must be >= 0, was " + depth);
        }
        this.maxQueueDepth = depth;
    }

    @Override
    public String policyName() {
        return NAME;
    }

    /** Wait-queue depth for a root-pair domain. */
    public int waitQueueDepth(final RootPairIdentity identity) {
        // Null maps to UNKNOWN as in admit; a domain with no queue yet reports 0.
        RootPairIdentity key = identity != null ? identity : RootPairIdentity.UNKNOWN;
        final Deque<QueuedSubmission> queue = waitQueues.get(key);
        return queue == null ? 0 : queue.size();
    }

    /** Active operations in a root-pair domain. */
    public int activeCount(final RootPairIdentity identity) {
        RootPairIdentity key = identity != null ? identity : RootPairIdentity.UNKNOWN;
        // activeSetFor creates and stores an empty set for a domain seen for the first time, so
        // this query can add a map entry.
        return activeSetFor(key).size();
    }

    public long subtreeQueuedCount() {
        return subtreeQueuedCount;
    }

    private Object lockForDomain(final RootPairIdentity identity) {
        // computeIfAbsent on ConcurrentHashMap yields one lock object per key, even when threads
        // race on first use.
        return domainLocks.computeIfAbsent(identity, id -> new Object());
    }

    private Object lockForSession(final CompareSessionId sid) {
        return sessionLocks.computeIfAbsent(sid, id -> new Object());
    }

    private Set<ISyncOperation> activeSetFor(final RootPairIdentity identity) {
        return activeByRootPair.computeIfAbsent(identity, id -> new LinkedHashSet<>(4));
    }

    private Deque<QueuedSubmission> queueFor(final RootPairIdentity identity) {
        return waitQueues.computeIfAbsent(identity, id -> new ArrayDeque<>(4));
    }

    /**
     * The caller must hold the domain lock. Only the first entry with a matching id is removed,
     * and the result reports whether one was found.
     */
    private boolean removeFromQueueLocked(final RootPairIdentity identity, final UUID opId) {
        final Deque<QueuedSubmission> queue = waitQueues.get(identity);
        if (queue == null || queue.isEmpty()) {
            return false;
        }
        for (final Iterator<QueuedSubmission> it = queue.iterator(); it.hasNext(); ) {
            if (it.next().op.id().equals(opId)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Attached to each queued op and bound to the domain and id it was queued under, so cleanup
     * reaches the right queue.
     */
    private final class QueueCleanupListener implements IOperationStateListener {
        private final RootPairIdentity identity;
        private final UUID opId;

        QueueCleanupListener(final RootPairIdentity identity, final UUID opId) {
            this.identity = identity;
            this.opId = opId;
        }

        @Override
        public void onStateChanged(final ISyncOperation operation,
                final SyncOperationState from,
                final SyncOperationState to) {

            // Transitions that do not start at QUEUED detach the listener once the op reaches a
            // terminal state, PENDING or RUNNING; any other such transition leaves it attached.
            if (from != SyncOperationState.QUEUED) {
                if (to.isTerminal() || to == SyncOperationState.PENDING || to == SyncOperationState.RUNNING) {
                    operation.removeStateListener(this);
                }
                return;
            }

            // When the op is cancelled while queued, its entry leaves the queue and the op leaves
            // the active set and the registry, using the same domain-then-session lock order as
            // everywhere else. The counter rises only if the entry was still in the queue.
            if (to == SyncOperationState.CANCELLED) {
                final CompareSessionId sid = operation.compareSessionId();
                synchronized (lockForDomain(identity)) {
                    synchronized (lockForSession(sid)) {
                        if (removeFromQueueLocked(identity, opId)) {
                            cancelledQueuedCount++;
                        }
                        activeSetFor(identity).remove(operation);
                        registry.unregister(operation);
                    }
                }
            }
            // Every transition out of QUEUED, cancelled or not, detaches the listener.
            operation.removeStateListener(this);
        }
    }
}
