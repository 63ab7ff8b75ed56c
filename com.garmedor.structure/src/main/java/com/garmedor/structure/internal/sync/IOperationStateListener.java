package com.garmedor.structure.internal.sync;

/**
 * Listener for state transitions on a specific {@link ISyncOperation}.
 */
@FunctionalInterface
public interface IOperationStateListener {

    /**
     * Receives the operation, the state it left and the state it entered.
     */
    void onStateChanged(ISyncOperation op, SyncOperationState from, SyncOperationState to);
}
