package com.garmedor.structure.internal.ui;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Thread-safe synchronous registry of {@link SyncModel.ISyncModelEventListener}s.
 *
 * - Listeners are invoked on the caller's thread. NO Display
 *   indirection happens here. A listener that needs to act on the UI
 *   thread is responsible for marshalling itself.
 * - Registration order is preserved. Iteration uses a {@link CopyOnWriteArrayList}
 *   snapshot, so a listener that registers/unregisters from within a
 *   callback does NOT affect the ongoing dispatch.
 * - A listener that throws is caught, logged with class name + sid, and
 *   dispatch continues to the next listener. No listener is auto-removed
 *   on exception.
 *
 * The registry holds a {@code sessionIdForLog} string used only to
 * enrich failure logs.
 */
class SyncModelListenerRegistry {

	private static final Logger LOG = LoggerFactory.getLogger(SyncModelListenerRegistry.class);

	/**
	 * Diagnostic-only session id; surfaced in listener-exception log lines
	 * so a misbehaving listener can be traced to a specific sync session.
	 */
	volatile String sessionIdForLog = "<none>";

	/**
	 * Every add or remove copies the array, so a running dispatch keeps iterating the array it
	 * started with.
	 */
	private final CopyOnWriteArrayList<SyncModel.ISyncModelEventListener> list = new CopyOnWriteArrayList<>();

	/** Appends the listener; duplicates are not rejected. */
	void add(SyncModel.ISyncModelEventListener listener) {
		list.add(listener);
	}

	void remove(SyncModel.ISyncModelEventListener listener) {
		// When a listener was added more than once, only its first occurrence is removed.
		list.remove(listener);
	}

	/** Returns the first registered listener, or null if empty. */
	SyncModel.ISyncModelEventListener first() {
		for (SyncModel.ISyncModelEventListener listener : list) {
			return listener;
		}
		return null;
	}

	boolean isEmpty() {
		return list.isEmpty();
	}

	int size() {
		return list.size();
	}

	/**
	 * Invokes {@code callback} on every currently-registered listener.
	 * Exceptions are caught, logged with class name + session id, and
	 * dispatch continues to the next listener. The {@code callbackName}
	 * tag is included in the error log so the diagnostic clearly
	 * identifies which event type the listener was misbehaving on.
	 */
	void dispatch(Consumer<SyncModel.ISyncModelEventListener> callback, String callbackName) {
		for (SyncModel.ISyncModelEventListener listener : list) {
			try {
				callback.accept(listener);
			} catch (final Throwable t) {
				LOG.error(String.format("[sync-listener] dispatch failed callback=%s sid=%s listener=%s", callbackName, sessionIdForLog, ((Object) listener).getClass().getName()), t);
			}
		}
	}

	/** @return snapshot copy of the listener array. */
	SyncModel.ISyncModelEventListener[] snapshot() {
		// Returns a new array; changing it has no effect on the registry.
		return list.toArray(new SyncModel.ISyncModelEventListener[0]);
	}
}
