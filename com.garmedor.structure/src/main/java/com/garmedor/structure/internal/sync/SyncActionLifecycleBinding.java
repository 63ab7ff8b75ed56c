/*
 * Gates UI actions on a sync operation's lifecycle. It runs the disable actions when the operation
 * is queued, running or cancelling. It runs the enable actions and stops listening when the
 * operation reaches a terminal state. Both action sets go through the caller's Dispatcher. The
 * disableFired flag, claimed under the instance lock, keeps the attach-time check and the listener
 * callback from both running the disable actions.
 */
package com.garmedor.structure.internal.sync;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

/** Binds action enable/disable gating to an operation's lifecycle. */
public final class SyncActionLifecycleBinding implements IOperationStateListener {

	private static final Logger LOG = LoggerFactory.getLogger(SyncActionLifecycleBinding.class);

	/** Runs the enable/disable actions, e.g. on the UI thread. */
	@FunctionalInterface
	public interface Dispatcher { void dispatch(Runnable r); }

	/**
	 * Bind the two action sets to {@code op}'s lifecycle. Immediately syncs to
	 * the operation's CURRENT state (attach-after-active disables at once), and
	 * stops listening once terminal reached (terminal: enable).
	 */
	public static void attach(ISyncOperation op, Dispatcher dispatcher,
	                          Runnable disable, Runnable enable) {
		// Wraps each single action in a one-element array and uses the array form.
		attach(op, dispatcher, new Runnable[]{disable}, new Runnable[]{enable});
	}

	public static void attach(ISyncOperation op, Dispatcher dispatcher,
	                          Runnable[] disableActions, Runnable[] enableActions) {
		SyncActionLifecycleBinding b =
			new SyncActionLifecycleBinding(dispatcher, disableActions, enableActions);
		// Registering before reading the state means a transition in between is not missed;
		// claimDisable stops this overlap from disabling twice.
		op.addStateListener(b);
		// Sync to current state: attach-after-active disables immediately.
		SyncOperationState current = op.state();
		if (current == SyncOperationState.RUNNING
		    || current == SyncOperationState.CANCELLING
		    || current == SyncOperationState.QUEUED) {
			if (b.claimDisable()) {
				b.dispatchDisable(op);
			}
		} else if (current.isTerminal()) {
			op.removeStateListener(b);
		}
	}

	private final Dispatcher dispatcher;
	private final Runnable[] disableActions;
	private final Runnable[] enableActions;
	private volatile boolean disableFired;

	private SyncActionLifecycleBinding(Dispatcher dispatcher,
	                                    Runnable[] disableActions, Runnable[] enableActions) {
		this.dispatcher = dispatcher;
		// The clones mean later changes to the caller's arrays leave this binding unaffected.
		this.disableActions = disableActions.clone();
		this.enableActions = enableActions.clone();
	}

	@Override
	public void onStateChanged(ISyncOperation op, SyncOperationState from, SyncOperationState to) {
		// An active state that arrives after the claim falls into the else branch, which does
		// nothing for non-terminal states.
		if ((to == SyncOperationState.RUNNING
		     || to == SyncOperationState.QUEUED
		     || to == SyncOperationState.CANCELLING) && claimDisable()) {
			dispatchDisable(op);
		} else if (to.isTerminal()) {
			dispatchEnable(op);
			// Terminal reached — stop listening (terminal: enable).
			op.removeStateListener(this);
		}
	}

	private synchronized boolean claimDisable() {
		if (disableFired) {
			return false;
		}
		disableFired = true;
		return true;
	}

	private void dispatchDisable(ISyncOperation op) {
		if (SyncAudit.ENABLED || LOG.isDebugEnabled()) {
			LOG.debug("[sync-lifecycle] action.disable oid=" + op.id());
		}
		dispatcher.dispatch(() -> {
			for (Runnable r : disableActions) {
				// Each action is caught on its own, so later actions still run when one throws.
				try { r.run(); } catch (Exception ex) {
					LOG.warn("[sync-lifecycle] action.disable threw: " + ex.getMessage());
				}
			}
		});
	}

	private void dispatchEnable(ISyncOperation op) {
		if (SyncAudit.ENABLED || LOG.isDebugEnabled()) {
			LOG.debug("[sync-lifecycle] action.enable oid=" + op.id() + " state=" + op.state());
		}
		dispatcher.dispatch(() -> {
			for (Runnable r : enableActions) {
				try { r.run(); } catch (Exception ex) {
					LOG.warn("[sync-lifecycle] action.enable threw: " + ex.getMessage());
				}
			}
		});
	}
}
