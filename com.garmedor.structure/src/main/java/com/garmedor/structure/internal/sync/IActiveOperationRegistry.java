package com.garmedor.structure.internal.sync;

import java.util.Collection;
import java.util.UUID;

/**
 * Registry of {@link ISyncOperation}s indexed by {@link CompareSessionId}.
 *
 * <p>Two concurrency contracts:
 * <ul>
 *   <li><b>Atomic single-op registration.</b>{@link #tryRegister} is an
 *       atomic check-and-insert keyed by {@link CompareSessionId}: either
 *       the op becomes the registered op for its session and {@code null}
 *       is returned, or someone else already holds the session and that
 *       existing op is returned to the caller.</li>
 *   <li><b>Safe set semantics.</b>{@link #snapshot()} returns an immutable
 *       snapshot. Callers iterate the snapshot, not the live map, so
 *       concurrent {@link #unregister(ISyncOperation)} calls do not disturb
 *       enumeration.</li>
 * </ul>
 *
 * <p>The registry is <em>not</em> the source of truth for admission — that
 * decision belongs to the admission gate {@link IAdmissionPolicy}.
 */
public interface IActiveOperationRegistry {

    /**
     * Register an operation as <em>queued</em> for its session.
     *
     * <ul>
     *   <li>Succeeds if no op is registered for the session yet.</li>
     *   <li>Succeeds if the prior op for the session is in a
     *       <i>terminal</i> state. The prior entry is replaced.</li>
     *   <li>Fails (returns {@code false}) if another non-terminal op
     *       for the session is already registered.</li>
     * </ul>
     *
     * <p>Unlike {@link #tryRegister}, this method is intended to be called
     * while the op is still in {@link SyncOperationState#QUEUED QUEUED}.
     * Callers must subsequently call {@link #promoteQueuedToActive} when
     * the op is dispatched.
     *
     * @param op the QUEUED operation to register; must not be null and must
     *           be in state {@code QUEUED}
     * @return {@code true} on success; {@code false} if the session already
     *         holds a non-terminal operation
     */
    boolean registerQueued(final ISyncOperation op);

    /**
     * Promote an operation that was previously
     * {@link #registerQueued(ISyncOperation) register}ed in the
     * {@code QUEUED} state to an active registration.
     *
     * @param op the queued operation being promoted; must not be null
     * @return {@code true} on success; {@code false} if the operation could
     *         not be promoted
     */
    boolean promoteQueuedToActive(final ISyncOperation op);

    /**
     * Atomically register the given operation as the active op for its
     * {@link ISyncOperation#compareSessionId()}.
     *
     * @param op the operation to register; must not be null
     * @return the previously-registered operation if another op is already
     *         active for the same session (in which case the registry is
     *         unchanged), otherwise {@code null} indicating success
     */
    ISyncOperation tryRegister(final ISyncOperation op);

    /**
     * Remove the registration for the given operation.
     *
     * @param op the operation being unregistered; must not be null;
     *           ignored if it is not currently registered
     * @return {@code true} if an entry was removed, {@code false} if no
     *         registered entry matched
     */
    boolean unregister(final ISyncOperation op);

    /**
     * Look up an active operation by its {@link UUID} id.
     *
     * @param id operation id
     * @return the active {@link ISyncOperation}, or {@code null} if none
     */
    ISyncOperation byId(final UUID id);

    /**
     * Look up the active operation for a given compare-session id.
     *
     * @param id session id
     * @return the active {@link ISyncOperation} for that session, or
     *         {@code null} if the session is idle
     */
    ISyncOperation forSession(final CompareSessionId id);

    /**
     * @return an immutable snapshot of every currently-registered op;
     *         safe to iterate while the registry is being mutated
     */
    Collection<ISyncOperation> snapshot();

    /** @return current count of registered operations (active + queued) */
    int size();

    /** @return current count of registered compare-session ids. */
    int sessionCount();

    /**
     * Register a listener for registry-level transitions
     * ({@link #tryRegister} and {@link #unregister}).
     *
     * @param listener non-null listener
     */
    void addListener(final IOperationRegistryListener listener);

    /**
     * Detach a previously attached listener. No-op if it was not registered.
     */
    void removeListener(final IOperationRegistryListener listener);
}
