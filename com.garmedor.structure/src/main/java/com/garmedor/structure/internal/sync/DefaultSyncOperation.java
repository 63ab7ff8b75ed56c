/*
 * Tracks one sync operation from creation to a terminal state and carries its fixed identity data,
 * admission details and recorded errors. Every state change funnels through transitionTo, which
 * checks the move, stamps start and end times the first time they apply, and then notifies state
 * listeners with the exact from/to pair. markQueued and markPromoted move the operation in and out
 * of the queued holding state. requestCancel always sets the cancel flag but ends the operation at
 * once only while it is queued. Errors are kept in a copy-on-write list and passed to each error
 * listener, and equality rests only on a random id made per instance.
 */
package com.garmedor.structure.internal.sync;

import com.garmedor.structure.internal.SyncOp;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.interfaces.ISyncProgressMonitorUI;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Concrete {@link ISyncOperation}. Holds the lifecycle state, admission metadata, listeners and
 * recorded errors of a single sync operation. Transitions are validated by
 * {@link SyncOperationStateMachine}, state listeners are invoked outside the state lock, and the
 * cancel-flag is a single {@link AtomicBoolean}.
 */
public final class DefaultSyncOperation implements ISyncOperation {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultSyncOperation.class);

	/**
	 * The id is random per instance, and equals and hashCode use nothing else, so two operations
	 * built from the same arguments are never equal.
	 */
	private final UUID id;
	private final CompareSessionId compareSessionId;
	private final RootPairIdentity rootPairIdentity;
	private final SyncOp op;
	private final String displayName;
	private final java.time.Instant createdAt;
	/**
	 * The list is the constructor's own copy, wrapped unmodifiable, so affectedWork() can return
	 * it directly and changes to the caller's collection do not show up here.
	 */
	private final List<NodeRef> affectedWork;

	/** Single guard for all state and timestamp mutations. */
	private final Object stateLock = new Object();
	/**
	 * Volatile fields let the getters read without taking stateLock. state, startedAt and endedAt
	 * are written only inside transitionTo, while holding the lock.
	 */
	private volatile SyncOperationState state = SyncOperationState.PENDING;
	private volatile java.time.Instant startedAt;
	private volatile java.time.Instant endedAt;
	/**
	 * The cancel flag is separate from state, and the shown code never clears it once it is set.
	 */
	private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

	// Admission metadata, recorded by markQueued(...).
	private volatile AdmissionQueueCause admissionQueueCause = AdmissionQueueCause.NONE;
	/**
	 * blockedByOperationId and admissionBlockedOverlapPath are set by each markQueued call and may
	 * be null.
	 */
	private volatile UUID blockedByOperationId;
	private volatile String admissionBlockedOverlapPath;

	/**
	 * The monitor is created for this operation and holds a reference back to it. The UI delegate
	 * calls are forwarded to it.
	 */
	private final OperationProgressMonitor monitor = new OperationProgressMonitor(this);

	private final CopyOnWriteArrayList<Throwable> errors = new CopyOnWriteArrayList<Throwable>();
	private final CopyOnWriteArrayList<IOperationErrorListener> errorListeners = new CopyOnWriteArrayList<IOperationErrorListener>();
	private final CopyOnWriteArrayList<IOperationStateListener> stateListeners = new CopyOnWriteArrayList<IOperationStateListener>();

	public DefaultSyncOperation(
			final CompareSessionId compareSessionId,
			final SyncOp op,
			final String displayName,
			final Collection<NodeRef> affectedWork
	) {
		// Callers that do not know the root pair get RootPairIdentity.UNKNOWN.
		this(compareSessionId, op, displayName, affectedWork, RootPairIdentity.UNKNOWN);
	}

	public DefaultSyncOperation(
			final CompareSessionId compareSessionId,
			final SyncOp op,
			final String displayName,
			final Collection<NodeRef> affectedWork,
			final RootPairIdentity rootPairIdentity
	) {
		this.compareSessionId = Objects.requireNonNull(compareSessionId, "compareSessionId");
		this.rootPairIdentity = Objects.requireNonNull(rootPairIdentity, "rootPairIdentity");
		this.op = Objects.requireNonNull(op, "op");
		Objects.requireNonNull(displayName, "displayName");
		// Only a zero-length name is rejected, so a whitespace-only name is accepted.
		if (displayName.isEmpty()) { throw new IllegalArgumentException("displayName must not be empty"); }
		this.displayName = displayName;
		Objects.requireNonNull(affectedWork, "affectedWork");
		// The elements are copied one by one so that a null element fails construction, while the
		// caller's order is kept.
		final List<NodeRef> copy = new ArrayList<NodeRef>(affectedWork.size());
		for (final NodeRef ref : affectedWork) {
			if (ref == null) { throw new NullPointerException("affectedWork contains a null element"); }
			copy.add(ref);
		}
		this.affectedWork = Collections.unmodifiableList(copy);
		this.id = UUID.randomUUID();
		this.createdAt = java.time.Instant.now();
	}

	@Override public UUID id() { return id; }
	@Override public CompareSessionId compareSessionId() { return compareSessionId; }
	@Override public RootPairIdentity rootPairIdentity() { return rootPairIdentity; }

	@Override public AdmissionQueueCause admissionQueueCause() { return admissionQueueCause; }
	@Override public UUID blockedByOperationId() { return blockedByOperationId; }
	@Override public String admissionBlockedOverlapPath() { return admissionBlockedOverlapPath; }

	@Override public SyncOp op() { return op; }
	@Override public String displayName() { return displayName; }
	@Override public java.time.Instant createdAt() { return createdAt; }
	@Override public Collection<NodeRef> affectedWork() { return affectedWork; }

	@Override public SyncOperationState state() { return state; }
	@Override public java.time.Instant startedAt() { return startedAt; }
	@Override public java.time.Instant endedAt() { return endedAt; }

	@Override public boolean cancelRequested() { return cancelRequested.get(); }

	@Override
	public void requestCancel() {
		// A QUEUED operation is cancelled immediately; in any other state only the flag is set.
		if (cancelRequested.compareAndSet(false, true) && this.state == SyncOperationState.QUEUED) {
			try {
				transitionTo(SyncOperationState.CANCELLED);
			} catch (final IllegalStateException e) {
				// The state changed between the read and the transition; log and continue.
				LOG.debug("[sync-op] requestCancel lost queue race oid=" + id);
			}
		}
	}

	public void markRunning() { transitionTo(SyncOperationState.RUNNING); }
	public void markDone() { transitionTo(SyncOperationState.DONE); }
	public void markFailed() { transitionTo(SyncOperationState.FAILED); }
	public void markCancelling() { transitionTo(SyncOperationState.CANCELLING); }
	public void markCancelled() { transitionTo(SyncOperationState.CANCELLED); }
	/**
	 * Moves the operation into the {@link SyncOperationState#QUEUED} holding state, recording
	 * why it was queued and which operation blocks it.
	 */
	public void markQueued() { markQueued(AdmissionQueueCause.NONE, null, null); }

	public void markQueued(final AdmissionQueueCause cause, final UUID blockedBy) {
		markQueued(cause, blockedBy, null);
	}

	public void markQueued(
			final AdmissionQueueCause cause,
			final UUID blockedBy,
			final String overlapPath) {
		// A null cause is stored as NONE. The fields are written before the transition, so
		// listeners told of QUEUED already see the new cause, blocker and overlap path.
		this.admissionQueueCause = (cause != null) ? cause : AdmissionQueueCause.NONE;
		this.blockedByOperationId = blockedBy;
		this.admissionBlockedOverlapPath = overlapPath;
		transitionTo(SyncOperationState.QUEUED);
	}

	/**
	 * Moves the operation back to {@link SyncOperationState#PENDING}.
	 */
	public void markPromoted() {
		// A promoted operation returns to PENDING with its startedAt and endedAt still unset,
		// because these are stamped only on RUNNING and on terminal states.
		transitionTo(SyncOperationState.PENDING);
	}

	private void transitionTo(final SyncOperationState target) {
		// Atomic state transition.
		final SyncOperationState from;
		synchronized (stateLock) {
			final SyncOperationState current = state;
			// Validation comes before any field is written, so a rejected move leaves state and
			// timestamps unchanged. requestCancel handles that rejection as an
			// IllegalStateException.
			SyncOperationStateMachine.validateTransition(current, target);
			// The previous state is captured under the lock, so listeners receive the pair that
			// was actually applied even if another thread moves the operation right afterwards.
			from = current;
			final java.time.Instant now = java.time.Instant.now();
			// The time is stamped only once. For example, startedAt is set on the first move into
			// RUNNING, and endedAt on the first terminal state; later moves leave both as they
			// are.
			if (target == SyncOperationState.RUNNING && startedAt == null) { startedAt = now; }
			if (target.isTerminal()) { if (endedAt == null) { endedAt = now; } }
			state = target;
		}
		// Fire listeners OUTSIDE the state lock: listeners must not deadlock against our lock and
		// must not be invoked inside the synchronized block.
		fireStateChanged(from, target);
	}

	private void fireStateChanged(final SyncOperationState from, final SyncOperationState to) {
		// Each listener is wrapped in its own catch, so one that throws is logged and neither
		// stops the others nor reaches the caller of the mark method.
		if (stateListeners.isEmpty()) { return; }
		// Iterating a copy-on-write list uses a snapshot, so adding or removing listeners during a
		// callback affects only later notifications.
		for (final IOperationStateListener listener : stateListeners) {
			try {
				listener.onStateChanged(this, from, to);
			} catch (final Throwable t) {
				LOG.error("[sync-lifecycle] listener threw on " + from + "->" + to + " op=" + id + " listener=" + listener.getClass().getName(), t);
			}
		}
	}

	@Override
	public void addStateListener(final IOperationStateListener listener) {
		Objects.requireNonNull(listener, "listener");
		// A null listener throws here, while addErrorListener ignores null. Registering the same
		// listener twice keeps a single entry.
		stateListeners.addIfAbsent(listener);
	}

	@Override
	public void removeStateListener(final IOperationStateListener listener) {
		if (listener == null) { return; }
		stateListeners.remove(listener);
	}

	@Override
	public ISyncProgressMonitor monitor() {
		return monitor;
	}

	/**
	 * Attaches a UI delegate to the progress monitor. {@code null} is ignored; a delegate that is
	 * not an {@link ISyncProgressMonitorUI} is logged and ignored.
	 */
	@Override public void attachUiDelegate(final Object uiDelegate) {
		if (uiDelegate == null) { return; }
		if (!(uiDelegate instanceof ISyncProgressMonitorUI)) {
			LOG.warn("[sync-lifecycle] monitor.attach.rejected op=" + id + " unexpectedDelegateType=" + uiDelegate.getClass().getName());
			return;
		}
		monitor.attach((ISyncProgressMonitorUI)uiDelegate);
	}
	@Override public void detachUiDelegate() { monitor.detach(); }

	@Override
	public void recordError(final Throwable error) {
		if (error == null) { return; }
		// The error is stored before listeners run, so a listener that calls errors() already sees
		// it.
		errors.add(error);
		if (LOG.isDebugEnabled()) {
			LOG.debug("[sync-lifecycle] error.recorded op=" + id + " error=" + error.getClass().getSimpleName());
		}
		for (final IOperationErrorListener listener : errorListeners) {
			try {
				listener.onError(this, error);
			} catch (final Throwable t) {
				// A failing error listener is logged with its message only, and the loop goes on
				// to the next listener.
				LOG.warn("[sync-lifecycle] error.listener threw op=" + id + " listener=" + listener.getClass().getName() + ": " + t.getMessage());
			}
		}
	}

	@Override
	public List<Throwable> errors() {
		// The result is a copy, so errors recorded later do not appear in a list that was already
		// returned.
		return Collections.unmodifiableList(new ArrayList<Throwable>(errors));
	}

	@Override
	public void addErrorListener(final IOperationErrorListener listener) {
		if (listener == null) { return; }
		errorListeners.addIfAbsent(listener);
	}

	@Override
	public void removeErrorListener(final IOperationErrorListener listener) {
		if (listener == null) { return; }
		errorListeners.remove(listener);
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof DefaultSyncOperation)) { return false; }
		return id.equals(((DefaultSyncOperation)o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		// The state is read once so that the string reflects a single value.
		final SyncOperationState s = state;
		return "sync-op[id=" + id + " sid=" + compareSessionId + " op=" + op + " state=" + s + "]";
	}
}
