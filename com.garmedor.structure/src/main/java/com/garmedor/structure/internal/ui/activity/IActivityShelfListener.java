package com.garmedor.structure.internal.ui.activity;

import com.garmedor.structure.internal.sync.ISyncOperation;
import com.garmedor.structure.internal.sync.SyncOperationState;

/**
 * Listener notified by {@link ActivityShelfModel} after registry events have been
 * scope-filtered and marshalled to the configured dispatcher.
 * <p>Listeners are notified of <em>all</em> in-scope operations (including terminal ones).</p>
 */
public interface IActivityShelfListener
{
  /**
   * Called once per op when it first enters the tracked snapshot (matches filter).
   * Never called for duplicate ADD events nor for ops filtered out.
   * @param op  newly tracked operation
   */
  default void onAdded(final ISyncOperation op) { /* no-op */ }

  /**
   * Called for each {@code onStateChanged} event on a tracked op (matches filter).
   * Ignored if the op was never tracked (no matching ADD).
   * @param op    the operation
   * @param from  previous state
   * @param to    new state
   */
  default void onStateChanged(final ISyncOperation op,
      final SyncOperationState from, final SyncOperationState to) { /* no-op */ }

  /**
   * Called once per op when it is removed from the tracked snapshot.
   * @param op  removed operation
   */
  default void onRemoved(final ISyncOperation op) { /* no-op */ }
}
