package com.garmedor.structure.internal.ui.activity;

import com.garmedor.structure.internal.sync.CompareSessionId;
import com.garmedor.structure.internal.sync.IActiveOperationRegistry;
import com.garmedor.structure.internal.sync.IOperationRegistryListener;
import com.garmedor.structure.internal.sync.ISyncOperation;
import com.garmedor.structure.internal.sync.SyncActionLifecycleBinding;
import com.garmedor.structure.internal.sync.SyncOperationState;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * UI-agnostic aggregator over {@link IActiveOperationRegistry}.
 * Subscribes to add/state/remove events, filters by a {@link Predicate}, maintains a
 * tracked snapshot, and forwards to listeners on the injected
 * {@link com.garmedor.structure.internal.sync.SyncActionLifecycleBinding.Dispatcher}.
 *
 * Listeners are notified of <em>all</em> tracked ops (including terminal ones).
 * Duplicate registry events are tolerated: a second ADD for an already-tracked id is ignored
 * and a state event for a never-added op is ignored.
 */
public final class ActivityShelfModel
{
  private static final Logger LOG = LoggerFactory.getLogger(ActivityShelfModel.class);

  private final IActiveOperationRegistry registry;
  private final Predicate<ISyncOperation> filter;
  private final SyncActionLifecycleBinding.Dispatcher dispatcher;

  /** Tracked snapshot, insertion-ordered; mutated only under {@code synchronized(this)}. */
  private final Map<UUID, ISyncOperation> tracked = new LinkedHashMap<UUID, ISyncOperation>();
  /**
   * Copy-on-write lets the fire methods iterate without a lock while listeners are added or
   * removed on other threads. Changes made during a callback apply from the next event.
   */
  private final List<IActivityShelfListener> listeners = new CopyOnWriteArrayList<IActivityShelfListener>();

  private final IOperationRegistryListener registryListener = new IOperationRegistryListener() {
    @Override
    public void onRegistered(final ISyncOperation op)
    {
      handleRegistered(op);
    }

    @Override
    public void onStateChanged(final ISyncOperation op,
        final SyncOperationState from, final SyncOperationState to)
    {
      handleStateChanged(op, from, to);
    }

    @Override
    public void onUnregistered(final ISyncOperation op)
    {
      handleUnregistered(op);
    }
  };

  /**
   * Volatile because the registry thread and the dispatcher thread both read it.
   */
  private volatile boolean disposed;

  /**
   * @param registry    orchestrator-owned registry (typically
   *                    {@code SyncOrchestrator.INSTANCE.registry()})
   * @param filter      scope predicate
   * @param dispatcher  UI marshalling policy
   */
  public ActivityShelfModel(final IActiveOperationRegistry registry,
      final Predicate<ISyncOperation> filter,
      final SyncActionLifecycleBinding.Dispatcher dispatcher)
  {
    if (registry == null) throw new NullPointerException("registry");
    if (filter == null) throw new NullPointerException("filter");
    if (dispatcher == null) throw new NullPointerException("dispatcher");
    this.registry = registry;
    this.filter = filter;
    this.dispatcher = dispatcher;
  }

  /**
   * Convenience for session scoping: match ops by {@code compareSessionId},
   * or every op when {@code sid} is null.
   */
  public static ActivityShelfModel forSession(final IActiveOperationRegistry registry,
      final CompareSessionId sid, final SyncActionLifecycleBinding.Dispatcher dispatcher)
  {
    // A null session matches every op. Otherwise the match uses sid.equals, so ops whose
    // compareSessionId is null never match.
    final Predicate<ISyncOperation> p = (sid == null)
        ? (op -> true)
        : (op -> sid.equals(op.compareSessionId()));
    return new ActivityShelfModel(registry, p, dispatcher);
  }

  /**
   * Subscribe to the registry.
   * <p>Listeners receive events on the configured dispatcher.</p>
   */
  public void attach()
  {
    if (disposed) throw new IllegalStateException("model is disposed");
    this.registry.addListener(this.registryListener);
  }

  /** Idempotent; duplicates are kept once. */
  public void addListener(final IActivityShelfListener l)
  {
    if (l == null) return;
    if (!this.listeners.contains(l)) this.listeners.add(l);
  }

  public void removeListener(final IActivityShelfListener l)
  {
    if (l != null) this.listeners.remove(l);
  }

  /** @return insertion-ordered snapshot copy of all tracked (in-scope) operations */
  public synchronized List<ISyncOperation> snapshot()
  {
    return new ArrayList<ISyncOperation>(this.tracked.values());
  }

  /** Unsubscribe and clear. Idempotent. */
  public void dispose()
  {
    if (this.disposed) return;
    // Set before unsubscribing, so events that arrive during removal are dropped by the disposed
    // checks.
    this.disposed = true;
    try
    {
      this.registry.removeListener(this.registryListener);
    }
    catch (final Throwable t)
    {
      LOG.warn("[shelf-model] registry.removeListener threw", t);
    }
    // Only listeners are cleared. The tracked map keeps its contents, so snapshot() after disposal
    // returns the last tracked set.
    this.listeners.clear();
  }

  public boolean isDisposed()
  {
    return this.disposed;
  }

  private void handleRegistered(final ISyncOperation op)
  {
    // Disposal and scope are checked on the registry's calling thread so ignored events are never
    // queued. The tracked map is only changed inside the dispatched runnable.
    if (this.disposed || op == null) return;
    if (!safeFilter(op)) return;
    marshal(() -> {
      // dispose() can run between dispatch and execution, so this re-check drops work that was
      // queued before disposal.
      if (this.disposed) return;
      final ISyncOperation prior;
      // The monitor guards only the map access. Listeners are called outside it, so a callback
      // never runs while holding the model's lock.
      synchronized (this)
      {
        // A duplicate ADD still replaces the stored instance with the newer one, but listeners
        // hear about the op only once.
        prior = this.tracked.put(op.id(), op);
      }
      if (prior != null) return; // duplicate ADD — no second notification
      fireAdded(op);
    });
  }

  private void handleStateChanged(final ISyncOperation op,
      final SyncOperationState from, final SyncOperationState to)
  {
    // State events with a null from or to state are dropped before the filter runs.
    if (this.disposed || op == null || from == null || to == null) return;
    if (!safeFilter(op)) return;
    marshal(() -> {
      if (this.disposed) return;
      final boolean known;
      synchronized (this)
      {
        // Only fire for ops we already admitted — ignores events for ops that never
        // passed the ADD filter (or whose ADD was dropped by a racing unregister).
        known = this.tracked.containsKey(op.id());
      }
      if (!known) return;
      fireStateChanged(op, from, to);
    });
  }

  private void handleUnregistered(final ISyncOperation op)
  {
    if (this.disposed || op == null) return;
    if (!safeFilter(op)) return;
    marshal(() -> {
      if (this.disposed) return;
      final ISyncOperation removed;
      synchronized (this)
      {
        // remove() returns null for an unknown id, so only the first REMOVE for an id reaches
        // listeners.
        removed = this.tracked.remove(op.id());
      }
      if (removed == null) return; // duplicate REMOVE or ADD was dropped — no-op
      fireRemoved(op);
    });
  }

  /**
   * A predicate that throws counts as out of scope. One bad op is then skipped without stopping
   * events for other ops.
   */
  private boolean safeFilter(final ISyncOperation op)
  {
    try
    {
      return this.filter.test(op);
    }
    catch (final Throwable t)
    {
      LOG.warn("[shelf-model] filter predicate threw; ignoring op " + op.id(), t);
      return false;
    }
  }

  /**
   * If dispatch throws, the runnable never runs. The event is lost and the tracked map is not
   * updated for it.
   */
  private void marshal(final Runnable r)
  {
    try
    {
      this.dispatcher.dispatch(r);
    }
    catch (final Throwable t)
    {
      LOG.warn("[shelf-model] dispatcher.dispatch threw", t);
    }
  }

  private void fireAdded(final ISyncOperation op)
  {
    // Each listener's exception is caught and logged, so one failing listener never stops the
    // others from being called.
    for (final IActivityShelfListener l : this.listeners)
    {
      try
      {
        l.onAdded(op);
      }
      catch (final Throwable t)
      {
        LOG.warn("[shelf-model] listener.onAdded threw", t);
      }
    }
  }

  private void fireStateChanged(final ISyncOperation op,
      final SyncOperationState from, final SyncOperationState to)
  {
    for (final IActivityShelfListener l : this.listeners)
    {
      try
      {
        l.onStateChanged(op, from, to);
      }
      catch (final Throwable t)
      {
        LOG.warn("[shelf-model] listener.onStateChanged threw", t);
      }
    }
  }

  private void fireRemoved(final ISyncOperation op)
  {
    for (final IActivityShelfListener l : this.listeners)
    {
      try
      {
        l.onRemoved(op);
      }
      catch (final Throwable t)
      {
        LOG.warn("[shelf-model] listener.onRemoved threw", t);
      }
    }
  }
}
