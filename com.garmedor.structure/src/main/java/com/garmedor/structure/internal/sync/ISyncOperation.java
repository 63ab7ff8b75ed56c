package com.garmedor.structure.internal.sync;

import com.garmedor.structure.internal.SyncOp;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Live handle to a submitted sync operation. Exposes lifecycle state, cancellation,
 * and progress. Progress snapshots are sourced via
 * {@link OperationProgressSnapshots} or
 * {@link OperationProgressMonitor#snapshot()} on {@link #monitor()}.
 */
public interface ISyncOperation {

    UUID id();

    CompareSessionId compareSessionId();

    /**
     * Unordered root-pair identity of the compare roots this operation connects.
     */
    RootPairIdentity rootPairIdentity();

    /** Why this op waited in the admission queue, if applicable. */
    default AdmissionQueueCause admissionQueueCause() {
        // Defaults to NONE, so implementations that track no admission queueing report no cause.
        return AdmissionQueueCause.NONE;
    }

    /** Last active op id that blocked admission, if any. */
    default UUID blockedByOperationId() {
        // Null means no blocking operation was recorded.
        return null;
    }

    /** Shared ancestor path from a failed overlap check, if any. */
    default String admissionBlockedOverlapPath() {
        // Null means no overlap path was recorded.
        return null;
    }

    SyncOp op();

    String displayName();

    SyncOperationState state();

    Instant createdAt();

    Instant startedAt();

    Instant endedAt();

    /**
     * OperationProgressMonitor reports this as isCanceled(), and as false from bytesTransferred(),
     * instead of keeping its own flag.
     */
    boolean cancelRequested();

    /**
     * Request cancellation of this operation.
     */
    void requestCancel();

    Collection<NodeRef> affectedWork();

    /**
     * Register a state listener for subsequent transitions.
     */
    void addStateListener(IOperationStateListener listener);

    void removeStateListener(IOperationStateListener listener);

    /**
     * Record an error on this operation. Errors are retained on {@link #errors()}
     * and fan out to any registered {@link IOperationErrorListener}.
     */
    void recordError(Throwable error);

    /**
     * Return the errors recorded so far on this operation.
     */
    List<Throwable> errors();

    void addErrorListener(IOperationErrorListener listener);

    void removeErrorListener(IOperationErrorListener listener);

    /**
     * Progress monitor passed into the underlying request.
     */
    ISyncProgressMonitor monitor();

    /**
     * Attach a UI delegate to this operation's progress monitor.
     */
    void attachUiDelegate(Object uiDelegate);

    void detachUiDelegate();
}
