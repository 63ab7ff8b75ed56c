package com.garmedor.structure.internal.sync;

import com.garmedor.structure.internal.SyncOp;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The single in-process sync orchestrator.
 *
 * <p>Routes every sync execution through the registry and an admission policy:
 * pre-checks support (capability gate), creates a {@link DefaultSyncOperation}, calls
 * {@link IAdmissionPolicy#admit} and then either returns the queued op, raises
 * {@link SyncOperationRejectedException} on REJECTED, or on ADMITTED schedules the
 * worker on the {@link SyncExecutor}. When the worker finishes it calls
 * {@link IAdmissionPolicy#releaseAndPromote}, which releases the finished op and returns
 * a promoted op or null. Any promoted op gets scheduled inline.
 *
 * <p>Emits [sync-orch] audit lines for admit, queue-park, reject, release, done and shutdown.
 */
public final class SyncOrchestrator implements ISyncOrchestrator {

    /** The singleton orchestrator. */
    public static final SyncOrchestrator INSTANCE = new SyncOrchestrator();

    /**
     * INSTANCE is built before this field is assigned, so the constructor and the field
     * initializers must not log; LOG is still null while they run.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SyncOrchestrator.class);

    /**
     * The policy initializer below reads this field, so it must stay declared above it.
     */
    private final ActiveOperationRegistry registry = new ActiveOperationRegistry();

    /** Current admission policy; the default is chosen by {@link #createDefaultAdmissionPolicy}. */
    private volatile IAdmissionPolicy policy = createDefaultAdmissionPolicy(registry);

    private SyncOrchestrator() {}

    /**
     * Builds the default admission policy. System property
     * {@code com.garmedor.sync.admissionPolicy} accepts:
     * <ul>
     *   <li>{@code "DESTINATION_SUBTREE_PROTECTED"} (default)</li>
     *   <li>{@code "PER_ROOT_PAIR_SERIALIZED"}</li>
     *   <li>{@code "PER_SESSION_SERIALIZED"}</li>
     * </ul>
     * Unknown values fall back to {@link DestinationSubtreeProtectedPolicy}.
     */
    private static IAdmissionPolicy createDefaultAdmissionPolicy(IActiveOperationRegistry registry) {
        // Read once, when INSTANCE is built. Changing the property later has no effect. Matching
        // is exact and case-sensitive.
        String mode = System.getProperty(
                "com.garmedor.sync.admissionPolicy",
                "DESTINATION_SUBTREE_PROTECTED");
        if ("PER_SESSION_SERIALIZED".equals(mode)) {
            return new PerSessionSerializedPolicy(registry);
        }
        if ("PER_ROOT_PAIR_SERIALIZED".equals(mode)) {
            return new PerRootPairSerializedPolicy(registry);
        }
        return new DestinationSubtreeProtectedPolicy(registry);
    }

    @Override
    public void start() {
        SyncExecutor.INSTANCE.start();
        if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
            LOG.info("[sync-orch] started");
        }
    }

    @Override
    public void shutdown() {
        if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
            LOG.info("[sync-orch] shutdown active=" + registry.size());
        }
        // Cancel all active ops so workers can terminate cleanly.
        cancelAll();
        // Order matters: registry ops are asked to cancel first, then the registered cancel hooks
        // run, and only then is the executor shut down. This lets workers finish instead of
        // holding up the drain.
        SyncShutdownSupport.cancelRunningSyncs();
        SyncExecutor.INSTANCE.shutdown();   // drain worker
        if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
            LOG.info("[sync-orch] shutdown.complete active=" + registry.size());
        }
    }

    @Override
    public ISyncOperation submit(ISyncOperationRequest request) {
        Objects.requireNonNull(request, "request");
        // 1. Capability gate. Throw before any orchestration state mutates.
        SyncOp.capabilityOf(request.op()).checkExecutable();
        // Checked after the capability gate, so an unsupported op is reported before a missing
        // session id.
        Objects.requireNonNull(request.compareSessionId(), "request.compareSessionId()");

        CompareSessionId sid = request.compareSessionId();

        // 2. Create the DefaultSyncOperation.
        DefaultSyncOperation op = new DefaultSyncOperation(
                sid, request.op(), request.displayName(), request.affectedWork(),
                request.rootPairIdentity());
        logAffectedWorkFootprint(sid, request);
        logRootPairIdentity(sid, request);
        // Attached before admit, so any state change the policy makes to the op is already
        // audited.
        op.addStateListener(SyncAuditListener.INSTANCE);

        // 3. Policy decides. The policy field is read once so the whole admission
        //    uses one policy instance.
        IAdmissionPolicy currentPolicy = policy;
        // On ADMITTED the op is expected to hold a registry slot. scheduleWorker gives the slot
        // back if scheduling throws.
        IAdmissionPolicy.Outcome outcome = currentPolicy.admit(op, request);

        switch (outcome.decision()) {
            case QUEUED -> {
                // [sync-orch] submit sid=<sid> oid=<oid> op=<op> decision=QUEUED position=<n>
                //             cause=<cause> blocked-by=<oid> active=<count>
                if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
                    String format = "[sync-orch] submit sid=%s oid=%s op=%s decision=QUEUED position=%d cause=%s blocked-by=%s active=%d";
                    Object[] args = new Object[]{
                            CompareSessionId.formatForLog(sid), op.id(), op.op(), outcome.queuePosition(),
                            op.admissionQueueCause(), op.blockedByOperationId(), registry.size()};
                    LOG.info(String.format(format, args));
                }
                // A queued op runs only when a finishing op's releaseAndPromote returns it. That
                // op's worker then schedules it.
                return op;   // Not scheduled — still queued
            }
            case REJECTED -> {
                // [sync-orch] reject sid=<sid> reason=<reason> existing-oid=<oid> rejected-op=<op>
                ISyncOperation existing = outcome.existingActive();
                // The policy may give no existing op, in which case the log and message show
                // "null".
                UUID existingId = existing != null ? existing.id() : null;
                SyncOperationRejectedException.Reason reason = outcome.rejectReason();
                if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
                    LOG.info(String.format(
                            "[sync-orch] reject sid=%s reason=%s existing-oid=%s rejected-op=%s",
                            CompareSessionId.formatForLog(sid), reason, existingId, op.op()));
                }
                // The created op is never scheduled; the caller sees only the exception.
                throw new SyncOperationRejectedException(sid, existingId, reason,
                        buildRejectionMessage(sid, existingId, reason));
            }
            case ADMITTED -> {
                if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
                    LOG.info(String.format(
                            "[sync-orch] submit sid=%s oid=%s op=%s decision=ADMITTED active=%d",
                            CompareSessionId.formatForLog(sid), op.id(), op.op(), registry.size()));
                }
            }
        }

        // 4. Schedule the worker thunk.
        long submitNanos = System.nanoTime();
        // Timing starts after admission. A promoted op restarts its clock at promotion, so its
        // durationMs leaves out the time it spent queued.
        scheduleWorker(op, request, submitNanos);

        return op;
    }

    private static void logRootPairIdentity(CompareSessionId sid, ISyncOperationRequest request) {
        if (!SyncAudit.ENABLED && !LOG.isInfoEnabled()) {
            return;
        }
        RootPairIdentity roots = request.rootPairIdentity();
        if (roots == null) {
            LOG.info(String.format(
                    "[sync-orch] rootPair missing sid=%s op=%s",
                    CompareSessionId.formatForLog(sid), request.op()));
        } else if (roots.ambiguous()) {
            LOG.info(String.format(
                    "[sync-orch] rootPair ambiguous sid=%s op=%s fingerprint=%s",
                    CompareSessionId.formatForLog(sid), request.op(), roots.fingerprint()));
        } else {
            LOG.info(String.format(
                    "[sync-orch] rootPair sid=%s op=%s fingerprint=%s roots=%d",
                    CompareSessionId.formatForLog(sid), request.op(), roots.fingerprint(), roots.roots().size()));
        }
    }

    /** Logs affectedWork size plus role counts (never the node URIs). */
    private static void logAffectedWorkFootprint(CompareSessionId sid, ISyncOperationRequest request) {
        if (!SyncAudit.ENABLED && !LOG.isInfoEnabled()) {
            return;
        }
        Collection<NodeRef> work = request.affectedWork();
        int count = work != null ? work.size() : 0;
        Map<FootprintRole, Integer> roleCounts = FootprintUtil.roleCounts(work);
        // Unboxing needs roleCounts to hold an entry for every FootprintRole that is read here; a
        // missing key throws NullPointerException.
        int readCount = roleCounts.get(FootprintRole.READ_SOURCE);
        int writeCount = 0;
        for (FootprintRole role : FootprintRole.values()) {
            if (role.isWriteFootprint()) {
                writeCount += roleCounts.get(role);
            }
        }
        int deleteCount = roleCounts.get(FootprintRole.DELETE_TARGET);
        // Warns whether or not the work is empty.
        if (FootprintUtil.hasUnspecifiedRole(work)) {
            LOG.warn(String.format(
                    "[sync-orch] affectedWork unspecified-role sid=%s op=%s",
                    CompareSessionId.formatForLog(sid), request.op()));
        }
        if (count == 0) {
            LOG.info(String.format(
                    "[sync-orch] affectedWork empty sid=%s op=%s display=%s",
                    CompareSessionId.formatForLog(sid), request.op(), request.displayName()));
        } else {
            LOG.info(String.format(
                    "[sync-orch] affectedWork count=%d read=%d write=%d delete=%d sid=%s op=%s",
                    count, readCount, writeCount, deleteCount,
                    CompareSessionId.formatForLog(sid), request.op()));
        }
    }

    /** Builds the rejection message for the given reason. */
    private static String buildRejectionMessage(CompareSessionId sid,
                                                UUID existingOid,
                                                SyncOperationRejectedException.Reason reason) {
        // Every reason except QUEUE_FULL gets the same message.
        return switch (reason) {
            case QUEUE_FULL -> "Sync rejected: per-session queue is full for compare session "
                    + CompareSessionId.formatForLog(sid)
                    + " (existing oid=" + existingOid
                    + "). T4.4 policy PER_SESSION_SERIALIZED"
                    + ": queue-full back-pressure.";
            default -> "Sync rejected: an operation is already active for compare session "
                    + CompareSessionId.formatForLog(sid)
                    + " (existing oid=" + existingOid
                    + "). Policy PER_SESSION_SERIALIZED: at most one ACTIVE operation per CompareSessionId.";
        };
    }

    /** Schedule the worker thunk + a finally that invokes policy.releaseAndPromote, logs done/release, and schedules promoted work. */
    @SuppressWarnings("null")
    private void scheduleWorker(DefaultSyncOperation op, ISyncOperationRequest request,
                                long submitNanos) {
        CompareSessionId sid = op.compareSessionId();

        // If scheduling throws, the worker runs in place on the cancelled op, which releases its
        // slots.
        boolean scheduled = false;
        Runnable worker = null;
        try {
            SyncExecutor.INSTANCE.execute(worker = () -> {
                boolean workerThrew = false;
                try {
                    // An op cancelled before its worker started ends unrun.
                    if (op.cancelRequested()) {
                        return;
                    }
                    // This is inside the try, so a failed RUNNING transition still goes through
                    // finalize and release.
                    SyncOperationLifecycle.transitionTo(op, SyncOperationState.RUNNING, null);
                    if (SyncAudit.ENABLED || LOG.isDebugEnabled()) {
                        LOG.debug(String.format(
                                "[sync-orch] execute.begin sid=%s oid=%s op=%s",
                                CompareSessionId.formatForLog(sid), op.id(), op.op()));
                    }
                    request.execute(op);
                    if (SyncAudit.ENABLED || LOG.isDebugEnabled()) {
                        LOG.debug(String.format(
                                "[sync-orch] execute.complete sid=%s oid=%s op=%s cancelRequested=%s",
                                CompareSessionId.formatForLog(sid), op.id(), op.op(), op.cancelRequested()));
                    }
                } catch (Throwable t) {
                    // The failure is recorded and reported through the terminal state.
                    workerThrew = true;
                    op.recordError(t);
                    // Only the message is logged, and the Throwable is not rethrown. The executor
                    // thread never sees it.
                    if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
                        LOG.info(String.format(
                                "[sync-orch] worker.failed sid=%s oid=%s op=%s: %s",
                                CompareSessionId.formatForLog(sid), op.id(), op.op(), t.getMessage()));
                    }
                } finally {
                    // Drive terminal state first.
                    try {
                        // cancelRequested is read after the worker returned, so a cancel that
                        // arrives during execution still shapes the terminal state.
                        SyncOperationLifecycle.finalizeOutcome(op, workerThrew, op.cancelRequested(), null);
                    } catch (RuntimeException terminalErr) {
                        // Fall through to release.
                        LOG.warn("[sync-orch] terminal-transition failed oid=" + op.id(), terminalErr);
                    }
                    // Then policy releases its state and returns promoted op (or null).
                    IAdmissionPolicy.Promotion promotion = null;
                    try {
                        // This reads the field again. If the policy was replaced after admit, the
                        // release goes to the new instance.
                        promotion = policy.releaseAndPromote(op);
                    } catch (RuntimeException releaseErr) {
                        // Log and continue; nothing is promoted.
                        LOG.warn("[sync-orch] policy.releaseAndPromote failed oid=" + op.id(), releaseErr);
                    }
                    if (SyncAudit.ENABLED || LOG.isDebugEnabled()) {
                        LOG.debug(String.format(
                                "[sync-orch] release oid=%s sid=%s terminal=%s active=%d",
                                op.id(), CompareSessionId.formatForLog(sid), op.state(), registry.size()));
                    }
                    // Integer division truncates: 2_500_000_000 ns gives 2500 ms, and 999_999 ns
                    // gives 0.
                    long durationMs = (System.nanoTime() - submitNanos) / 1_000_000L;
                    if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
                        LOG.info(String.format(
                                "[sync-orch] done sid=%s oid=%s state=%s durationMs=%d active=%d",
                                CompareSessionId.formatForLog(sid), op.id(), op.state(), durationMs, registry.size()));
                    }
                    try {
                        // This runs after the release, so the op's slot is already free, but any
                        // promoted op is not yet scheduled. A throw here does not stop the
                        // promotion.
                        request.onComplete(op, durationMs);
                    } catch (Throwable completionErr) {
                        LOG.error("[sync-orch] onComplete threw oid=" + op.id(), completionErr);
                    }

                    // Schedule the promoted op inline — do NOT recursively call submit().
                    if (promotion != null) {
                        try {
                            // The promoted op has already been admitted by the policy, so submit
                            // would admit it a second time. A bad cast throws ClassCastException,
                            // which the catch below logs.
                            scheduleWorker((DefaultSyncOperation) promotion.op(),
                                    promotion.request(), System.nanoTime());
                        } catch (RuntimeException scheduleErr) {
                            LOG.warn("[sync-orch] failed to schedule promoted op oid=" + promotion.op().id(),
                                    scheduleErr);
                        }
                    }
                }
            });
            // Set only once execute has returned normally.
            scheduled = true;
        } finally {
            if (!scheduled) {
                // The op ends CANCELLED unrun; the worker's end gives back its policy and registry
                // slots and schedules the op promoted in its place. Then warn.
                op.requestCancel();
                worker.run();
                if (SyncAudit.ENABLED || LOG.isWarnEnabled()) {
                    LOG.warn(String.format(
                            "[sync-orch] schedule.failed sid=%s oid=%s — slot released",
                            CompareSessionId.formatForLog(sid), op.id()));
                }
            }
        }
    }

    @Override
    public Collection<ISyncOperation> active() {
        return registry.snapshot();
    }

    /** {@inheritDoc} Delegates to {@link IActiveOperationRegistry#byId(UUID)}. */
    @Override
    public ISyncOperation byId(UUID id) {
        return registry.byId(id);
    }

    /** {@inheritDoc} Delegates to the registry's per-session lookup. */
    @Override
    public ISyncOperation activeForSession(CompareSessionId sid) {
        return registry.forSession(sid);
    }

    @Override
    public IActiveOperationRegistry registry() {
        return registry;
    }

    /** Current admission policy (for tests + diagnostics). */
    public IAdmissionPolicy policy() {
        return policy;
    }

    /** Test-only override hook. Not for production use. */
    public void setAdmissionPolicyForTests(IAdmissionPolicy policy) {
        this.policy = Objects.requireNonNull(policy, "policy");
    }

    /** Request cancellation on every active op. */
    @Override
    public void cancelAll() {
        // A private copy keeps the loop stable even if the registry changes while ops react to the
        // cancel request.
        List<ISyncOperation> snapshot = new ArrayList<>(registry.snapshot());
        for (ISyncOperation op : snapshot) {
            op.requestCancel();
        }
        // Nothing is logged when there were no active ops.
        if (!snapshot.isEmpty() && (SyncAudit.ENABLED || LOG.isInfoEnabled())) {
            LOG.info("[sync-orch] cancelAll count=" + snapshot.size());
        }
    }

    /** @return the registry's session count. */
    int activeSessionCount() {
        return registry.sessionCount();
    }
}
