package com.garmedor.structure.internal.sync;

import com.garmedor.structure.internal.SyncOp;

import java.util.Collection;

/**
 * Request submitted by callers to the {@link ISyncOrchestrator}. Supplies the {@link SyncOp}
 * category and the work to perform against the supplied live {@link ISyncOperation}.
 */
public interface ISyncOperationRequest {

    CompareSessionId compareSessionId();

    SyncOp op();

    String displayName();

    /**
     * Nodes (or other work units) this operation will affect.
     */
    Collection<NodeRef> affectedWork();

    /** Root pair this op connects. */
    default RootPairIdentity rootPairIdentity() {
        // Defaults to UNKNOWN for requests that do not identify the roots they connect.
        return RootPairIdentity.UNKNOWN;
    }

    /**
     * Perform the actual sync work.
     */
    void execute(ISyncOperation op) throws Throwable;

    /**
     * Optional completion callback. Default: no-op.
     *
     * @param operation  the operation handle that completed
     * @param durationMs duration of the operation in milliseconds
     */
    default void onComplete(ISyncOperation operation, long durationMs) {
    }
}
