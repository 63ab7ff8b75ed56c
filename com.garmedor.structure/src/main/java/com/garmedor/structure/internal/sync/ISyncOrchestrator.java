package com.garmedor.structure.internal.sync;

import java.util.Collection;
import java.util.UUID;

/**
 * Orchestrates submitted sync operations.
 */
public interface ISyncOrchestrator {

    void start();

    /**
     * Returns the live handle for the request; state, cancellation and progress are then read from
     * that handle.
     */
    ISyncOperation submit(ISyncOperationRequest request);

    Collection<ISyncOperation> active();

    ISyncOperation byId(UUID id);

    ISyncOperation activeForSession(CompareSessionId compareSessionId);

    void cancelAll();

    void shutdown();

    /**
     * Exposes the active operation registry so callers can register listeners.
     */
    IActiveOperationRegistry registry();
}
