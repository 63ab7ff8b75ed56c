package com.garmedor.structure.internal.sync;

/**
 * Listener for registration, state change and unregistration of operations.
 * Consumers that only care about state transitions use {@link IOperationStateListener} directly.
 */
public interface IOperationRegistryListener {

    /**
     * Every callback defaults to a no-op, so implementers override only the events they need.
     */
    default void onRegistered(ISyncOperation op) {
    }

    default void onStateChanged(ISyncOperation op, SyncOperationState from, SyncOperationState to) {
    }

    default void onUnregistered(ISyncOperation op) {
    }
}
