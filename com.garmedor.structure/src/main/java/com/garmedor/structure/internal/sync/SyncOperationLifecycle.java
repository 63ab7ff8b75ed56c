package com.garmedor.structure.internal.sync;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Lifecycle transitions for an {@link ISyncOperation}.
 *
 * <p>Stateless: each call acts on one op passed in, so it holds no shared state.
 */
public final class SyncOperationLifecycle {

	private SyncOperationLifecycle() {
		// static utilities only
	}

	/**
	 * <b>finalizeOutcome</b><br>
	 * Close out an operation from the outcome the caller computed. No-op when
	 * the op is already terminal.
	 *
	 * @param op the operation to close (may be null — then nothing to do)
	 * @param workerThrew the worker threw; checked first, so the op is marked
	 *   failed even when a cancel was requested
	 * @param canceled a cancel was requested
	 * @param onTransition observer fired after each transition (may be null)
	 */
	public static void finalizeOutcome(DefaultSyncOperation op, boolean workerThrew, boolean canceled,
	                                   BiConsumer<SyncOperationState, SyncOperationState> onTransition) {
		if (op == null) return;
		SyncOperationState s = op.state();
		// Active means not terminal, so PENDING, QUEUED and CANCELLING ops also continue past this
		// point.
		if (!s.isActive()) return; // already terminal
		if (workerThrew) {
			// A worker failure wins over a cancel request.
			transitionTo(op, SyncOperationState.FAILED, onTransition);
			return;
		}
		// A running op passes through CANCELLING; every active op ends CANCELLED.
		if (canceled) {
			// Only RUNNING passes through CANCELLING, because the state machine has no RUNNING to
			// CANCELLED edge. PENDING, QUEUED and CANCELLING go straight to CANCELLED.
			if (op.state() == SyncOperationState.RUNNING) {
				transitionTo(op, SyncOperationState.CANCELLING, onTransition);
			}
			transitionTo(op, SyncOperationState.CANCELLED, onTransition);
			return;
		}
		// Completed normally → DONE.
		if (op.state() == SyncOperationState.RUNNING) {
			transitionTo(op, SyncOperationState.DONE, onTransition);
		}
	}

	/**
	 * Drive one transition to the requested target state.
	 *
	 * <p>{@code onTransition} (nullable) is fired after the op has moved, so the
	 * caller can mirror the new state into its own status record. PENDING is
	 * reached through {@code markPromoted()}, QUEUED through {@code markQueued()}.
	 */
	public static void transitionTo(DefaultSyncOperation op, SyncOperationState target,
	                                BiConsumer<SyncOperationState, SyncOperationState> onTransition) {
		if (op == null) return;
		// Captured before the mark call, so the observer receives the state the op left.
		SyncOperationState from = op.state();
		switch (target) {
			case PENDING:
				op.markPromoted();
				break;
			case RUNNING:
				op.markRunning();
				break;
			case CANCELLING:
				op.markCancelling();
				break;
			case CANCELLED:
				op.markCancelled();
				break;
			case FAILED:
				op.markFailed();
				break;
			case DONE:
				op.markDone();
				break;
			case QUEUED:
				op.markQueued();
				break;
			default:
				// Not reached by the current constants. It throws only if a state is added without
				// a case here.
				throw new IllegalArgumentException(
						"transitionTo: unsupported target state " + target);
		}
		if (onTransition != null) {
			onTransition.accept(from, target);
		}
	}

	/**
	 * <b>awaitTerminal</b><br>
	 * Block the calling thread until {@code op} reaches a terminal state.
	 * Registers a temporary state listener; on first terminal transition counts down the latch.
	 *
	 * <p>Blocks, so it should not be called from the UI thread.
	 *
	 * @param op the operation to wait on (non-null)
	 * @param timeoutMillis maximum wait in milliseconds; 0 or less = wait indefinitely
	 * @return {@code true} if the operation reached a terminal state within the timeout;
	 *         {@code false} if the timeout elapsed first
	 * @throws InterruptedException if the calling thread is interrupted while waiting
	 */
	public static boolean awaitTerminal(ISyncOperation op, long timeoutMillis) throws InterruptedException {
		if (op == null) throw new NullPointerException("op");
		// Fast-path: already terminal before we even register.
		if (op.state().isTerminal()) return true;

		// Count of 1: the first terminal event releases the waiter, and later events change
		// nothing.
		CountDownLatch latch = new CountDownLatch(1);
		IOperationStateListener observer =
				(ISyncOperation o, SyncOperationState from, SyncOperationState to) -> {
					if (to.isTerminal()) latch.countDown();
				};
		op.addStateListener(observer);
		try {
			// Double-check after registering to close the race window between the fast-path check
			// above and the listener registration.
			if (op.state().isTerminal()) return true;
			if (timeoutMillis <= 0) {
				// A timeout of 0 or less waits with no limit and returns true only after a
				// terminal event.
				latch.await();
				return true;
			}
			return latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
		} finally {
			// Removed on every exit, including timeout and interrupt, so a finished wait leaves no
			// listener behind.
			op.removeStateListener(observer);
		}
	}

}
