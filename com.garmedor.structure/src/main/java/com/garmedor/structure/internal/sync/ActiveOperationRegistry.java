/*
 * Tracks sync operations in two concurrent maps, one keyed by operation id and one holding at most
 * one operation per compare session. Callers either register an operation by id with
 * registerQueued and later claim its session slot with promoteQueuedToActive, or do both at once
 * with tryRegister. Each operation registered by id gets its own FanoutStateListener, kept by id,
 * which forwards the operation's state changes to the registry-level listeners. unregister clears
 * both maps, detaches that fanout listener and notifies listeners; a listener that throws is
 * logged and skipped.
 */
package com.garmedor.structure.internal.sync;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Thread-safe concurrent registry of {@link ISyncOperation}s. Default unbounded; no timeouts. */
public final class ActiveOperationRegistry implements IActiveOperationRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(ActiveOperationRegistry.class);

    /**
     * Keyed by operation id and filled only by registerQueued and tryRegister; size() and
     * snapshot() read this map, so an operation that only holds a session slot is not counted
     * there.
     */
    private final ConcurrentHashMap<UUID, ISyncOperation> activeMap = new ConcurrentHashMap<>();
    /**
     * At most one operation per compare session, filled by promoteQueuedToActive and tryRegister;
     * sessionCount() reads this map.
     */
    private final ConcurrentHashMap<CompareSessionId, ISyncOperation> activeBySession = new ConcurrentHashMap<>();
    /** Per-op fanout state listener; registered on register, removed on unregister. */
    private final ConcurrentHashMap<UUID, FanoutStateListener> fanoutListeners = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the notify loops can iterate while listeners are added or removed from
     * other threads.
     */
    private final CopyOnWriteArrayList<IOperationRegistryListener> listeners = new CopyOnWriteArrayList<>();

    @Override public boolean registerQueued(ISyncOperation op) {
        Objects.requireNonNull(op, "op");
        Objects.requireNonNull(op.compareSessionId(), "op.compareSessionId()");
        final UUID id = Objects.requireNonNull(op.id(), "op.id()");
        // putIfAbsent makes the id check and the insert one atomic step; on a collision no fanout
        // listener is attached and no listener is notified.
        final ISyncOperation byIdExisting = activeMap.putIfAbsent(id, op);
        if (byIdExisting != null) {
            LOG.warn("[sync-registry] registerQueued UUID collision oid=" + id);
            return false;
        }
        final FanoutStateListener fanout = new FanoutStateListener(op);
        // The fanout instance is stored by id so that unregister can detach exactly the listener
        // attached here.
        fanoutListeners.put(id, fanout);
        op.addStateListener(fanout);
        notifyRegistered(op);
        return true;
    }

    @Override public boolean promoteQueuedToActive(ISyncOperation op) {
        Objects.requireNonNull(op, "op");
        final CompareSessionId sid = Objects.requireNonNull(op.compareSessionId(), "op.compareSessionId()");
        // Claims only the session slot and does not touch the id map. It returns false when any
        // operation, including this one, already holds the session.
        final ISyncOperation prior = activeBySession.putIfAbsent(sid, op);
        if (prior == null) return true;
        return false;
    }

    @Override public ISyncOperation tryRegister(ISyncOperation op) {
        Objects.requireNonNull(op, "op");
        final CompareSessionId sid = Objects.requireNonNull(op.compareSessionId(), "op.compareSessionId()");
        final UUID id = Objects.requireNonNull(op.id(), "op.id()");
        // The session slot is claimed first; if another operation holds it, that holder is
        // returned and nothing else changes. A null return means both maps now hold this
        // operation.
        final ISyncOperation existing = activeBySession.putIfAbsent(sid, op);
        if (existing != null) return existing;
        final ISyncOperation byIdExisting = activeMap.putIfAbsent(id, op);
        if (byIdExisting != null) {
            // The two-argument remove frees the slot only if it still maps to this operation, so a
            // different holder is never evicted by the rollback.
            activeBySession.remove(sid, op);
            LOG.warn("[sync-registry] tryRegister UUID collision oid=" + id + " \u2014 registration rolled back");
            return byIdExisting;
        }
        final FanoutStateListener fanout = new FanoutStateListener(op);
        fanoutListeners.put(id, fanout);
        op.addStateListener(fanout);
        notifyRegistered(op);
        return null;
    }

    @Override public boolean unregister(ISyncOperation op) {
        if (op == null) return false;
        final UUID id = op.id();
        final CompareSessionId sid = op.compareSessionId();
        boolean sessionRemoved = false;
        // Frees the session slot only if this operation is the one holding it.
        if (sid != null) sessionRemoved = activeBySession.remove(sid, op);
        final ISyncOperation removed = (id != null) ? activeMap.remove(id) : null;
        // Returns false when the operation was found in neither map, so a repeated unregister
        // sends no second onUnregistered.
        if (removed == null && !sessionRemoved) return false;
        final FanoutStateListener fanout = (id != null) ? fanoutListeners.remove(id) : null;
        if (fanout != null) op.removeStateListener(fanout);
        notifyUnregistered(op);
        return true;
    }

    @Override public ISyncOperation byId(UUID id) {
        return (id != null) ? activeMap.get(id) : null;
    }

    @Override public ISyncOperation forSession(CompareSessionId sid) {
        return (sid != null) ? activeBySession.get(sid) : null;
    }

    @Override public Collection<ISyncOperation> snapshot() {
        return Collections.unmodifiableCollection(new ArrayList<>(activeMap.values()));
    }

    @Override public int size() { return activeMap.size(); }
    @Override public int sessionCount() { return activeBySession.size(); }

    @Override public void addListener(IOperationRegistryListener listener) {
        Objects.requireNonNull(listener, "listener");
        listeners.addIfAbsent(listener);
    }

    @Override public void removeListener(IOperationRegistryListener listener) {
        if (listener != null) listeners.remove(listener);
    }

    /**
     * Each listener call is wrapped separately, so one listener throwing neither skips the others
     * nor undoes the registration.
     */
    private void notifyRegistered(ISyncOperation op) {
        for (IOperationRegistryListener l : listeners) {
            try { l.onRegistered(op); } catch (Throwable t) { LOG.warn("[sync-registry] listener.onRegistered threw", t); }
        }
    }

    private void notifyUnregistered(ISyncOperation op) {
        for (IOperationRegistryListener l : listeners) {
            try { l.onUnregistered(op); } catch (Throwable t) { LOG.warn("[sync-registry] listener.onUnregistered threw", t); }
        }
    }

    private void notifyStateChanged(ISyncOperation op, SyncOperationState from, SyncOperationState to) {
        for (IOperationRegistryListener l : listeners) {
            try { l.onStateChanged(op, from, to); } catch (Throwable t) { LOG.warn("[sync-registry] listener.onStateChanged threw", t); }
        }
    }

    /**
     * Returns a copy, so later listener changes do not affect the returned list.
     */
    List<IOperationRegistryListener> listenersSnapshot() {
        return new ArrayList<>(listeners);
    }

    /** Per-op fanout adapter; bridges {@link IOperationStateListener} to registry-level listeners. */
    private final class FanoutStateListener implements IOperationStateListener {
        private final ISyncOperation op;
        FanoutStateListener(ISyncOperation op) { this.op = op; }
        /**
         * Reports the operation captured at registration rather than the operation argument passed
         * in.
         */
        @Override public void onStateChanged(ISyncOperation operation, SyncOperationState from, SyncOperationState to) {
            notifyStateChanged(op, from, to);
        }
    }
}
