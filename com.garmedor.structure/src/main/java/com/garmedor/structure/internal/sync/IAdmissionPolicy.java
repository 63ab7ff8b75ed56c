package com.garmedor.structure.internal.sync;

import java.util.Objects;

/**
 * Admission policy decides how a new sync operation interacts with
 * already-active operations.
 */
public interface IAdmissionPolicy {

    /**
     * ADMITTED carries nothing extra. QUEUED always names the blocking active operation and a
     * position. REJECTED always carries a reason.
     */
    enum Decision {
        /** Submit normally. */
        ADMITTED,
        /** Queue the submission for later. */
        QUEUED,
        /** Reject the submission with a {@link SyncOperationRejectedException.Reason}. */
        REJECTED
    }

    /**
     * Built only through the static factories, so each Decision gets its own field pattern. Fields
     * that do not apply to a decision are null, or 0 for queuePosition.
     */
    final class Outcome {
        private final Decision decision;
        private final ISyncOperation existingActive;
        private final SyncOperationRejectedException.Reason rejectReason;
        private final int queuePosition;

        private Outcome(Decision decision, ISyncOperation existingActive,
                SyncOperationRejectedException.Reason rejectReason, int queuePosition) {
            this.decision = Objects.requireNonNull(decision, "decision");
            this.existingActive = existingActive;
            this.rejectReason = rejectReason;
            this.queuePosition = queuePosition;
        }

        public static Outcome admitted() {
            return new Outcome(Decision.ADMITTED, null, null, 0);
        }

        /**
         * queuePosition is stored as given and not range-checked here.
         */
        public static Outcome queued(ISyncOperation existingActive, int queuePosition) {
            return new Outcome(Decision.QUEUED,
                    Objects.requireNonNull(existingActive, "existingActive"),
                    null, queuePosition);
        }

        /**
         * Unlike queued(), existingActive may be null here, for rejections not caused by a
         * specific active operation.
         */
        public static Outcome rejected(ISyncOperation existingActive,
                SyncOperationRejectedException.Reason reason) {
            return new Outcome(Decision.REJECTED, existingActive,
                    Objects.requireNonNull(reason, "reason"), 0);
        }

        public Decision decision() {
            return decision;
        }

        public ISyncOperation existingActive() {
            return existingActive;
        }

        public SyncOperationRejectedException.Reason rejectReason() {
            return rejectReason;
        }

        public int queuePosition() {
            return queuePosition;
        }
    }

    /**
     * Make an admission decision for {@code request}.
     * Policy violations are expressed via {@link Decision#REJECTED}.
     */
    Outcome admit(DefaultSyncOperation incarnation, ISyncOperationRequest request);

    /**
     * Releases {@code released}; the policy may return a pending request whose admission
     * should now be attempted.
     *
     * @return a promoted pending request paired with its operation, or
     *         {@code null} if nothing is waiting.
     */
    Promotion releaseAndPromote(ISyncOperation released);

    /**
     * Remove a pending queued request for {@code operation} before it becomes active.
     */
    boolean cancelQueued(ISyncOperation operation);

    /**
     * @return the queue position of {@code operation}.
     */
    int queuePositionOf(ISyncOperation operation);

    /**
     * Maximum pending admission queue depth for this policy.
     */
    int maxQueueDepth();

    String policyName();

    /**
     * op and request are always non-null. queueWaitedMs is stored as given.
     */
    final class Promotion {
        private final ISyncOperation op;
        private final ISyncOperationRequest request;
        private final long queueWaitedMs;

        public Promotion(ISyncOperation op, ISyncOperationRequest request, long queueWaitedMs) {
            this.op = Objects.requireNonNull(op, "op");
            this.request = Objects.requireNonNull(request, "request");
            this.queueWaitedMs = queueWaitedMs;
        }

        public ISyncOperation op() {
            return op;
        }

        public ISyncOperationRequest request() {
            return request;
        }

        public long queueWaitedMs() {
            return queueWaitedMs;
        }
    }
}
