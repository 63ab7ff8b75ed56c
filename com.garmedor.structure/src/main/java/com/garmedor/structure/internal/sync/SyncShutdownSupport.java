package com.garmedor.structure.internal.sync;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Native-sync bookkeeping for shutdown.
 *
 * <p>This class keeps active-count and cancel-hook bookkeeping so callers can:
 * <ul>
 *   <li>check whether syncs are in-flight at shutdown time;</li>
 *   <li>run any registered cancel hooks;</li>
 *   <li>wait briefly for the in-flight count to reach zero (best-effort drain).</li>
 * </ul>
 * </p>
 *
 * <p><b>Audit</b> ({@code [sync-lifecycle]}):</p>
 * <ul>
 *   <li>{@link #cancelRunningSyncs()}: {@code shutdown cancel requested};<br>
 *       {@link #awaitSyncsQuietly}: {@code shutdown drain complete} (count == 0) or
 *       {@code shutdown drain timeout} (count &gt; 0).</li>
 * </ul>
 */
public final class SyncShutdownSupport {

    /** Default wait ceiling for the drain loop in
     *  {@link #awaitSyncsQuietly(long, TimeUnit)}. */
    public static final long DEFAULT_AWAIT_TIMEOUT_SECONDS = 5L;

    private static final Logger LOG = LoggerFactory.getLogger(SyncShutdownSupport.class);

    /**
     * The count is kept apart from the hooks: a null hook still counts as an in-flight sync.
     */
    private final static AtomicInteger activeCount = new AtomicInteger(0);
    private final static Set<Runnable> cancelHooks = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final static Object activeLock = new Object();

    private SyncShutdownSupport() {
    }

    /** Sync-started hook. Paired with {@link #unregister(Runnable)}. */
    public static void register(Runnable cancelHook) {
        activeCount.incrementAndGet();
        if (cancelHook != null) {
            // Set semantics: registering the same hook twice counts two syncs but stores it once,
            // so the first unregister removes it.
            cancelHooks.add(cancelHook);
        }
    }

    /** Sync-completed hook. Removes the cancel hook added by
     *  {@link #register(Runnable)} and notifies the drainer when zero. */
    public static void unregister(Runnable cancelHook) {
        if (cancelHook != null) {
            cancelHooks.remove(cancelHook);
        }
        // An unregister with no matching register takes the count below zero; hasRunningSyncs then
        // stays false until enough registers bring it back.
        int remaining = activeCount.decrementAndGet();
        if (remaining <= 0) {
            // The notify takes the lock the waiter holds between its count check and its wait, so
            // a decrement in that gap cannot lose the wake-up.
            synchronized (activeLock) {
                activeLock.notifyAll();
            }
        }
    }

    /**
     * @return {@code true} if any registered sync is still in-flight.
     */
    public static boolean hasRunningSyncs() {
        return activeCount.get() > 0;
    }

    /**
     * Best-effort cancellation of any in-flight sync. Runs the registered cancel
     * hooks; a hook that throws is logged and the rest still run. Emits the
     * {@code [sync-lifecycle] shutdown cancel requested} audit line when auditing
     * or debug logging is enabled.
     */
    public static void cancelRunningSyncs() {
        final int activeSyncs = activeCount.get();
        if (SyncAudit.ENABLED || LOG.isDebugEnabled()) {
            // [sync-lifecycle] shutdown cancel requested active=<n>
            LOG.debug("[sync-lifecycle] shutdown cancel requested active=" + activeSyncs);
        }
        // The iteration is weakly consistent: hooks added or removed during the loop may or may
        // not run. Only Exception is caught, so an Error stops the remaining hooks.
        for (Runnable hook : cancelHooks) {
            try {
                hook.run();
            } catch (Exception ex) {
                LOG.warn("[sync-lifecycle] cancel hook threw: " + ex.getMessage());
            }
        }
    }

    /**
     * Best-effort wait for all in-flight syncs to complete, capped by
     * {@code timeout}. When the timeout elapses we log and return false.
     *
     * @param timeout maximum duration to wait
     * @param unit    timeout unit
     * @return {@code true} if all syncs drained within the timeout; {@code false}
     *         otherwise (or interrupted)
     */
    public static boolean awaitSyncsQuietly(long timeout, TimeUnit unit) {
        // This uses the wall clock. A timeout of 5 seconds sets the deadline 5000 ms from now, and
        // a clock change moves it.
        final long deadlineMs = System.currentTimeMillis() + unit.toMillis(timeout);
        synchronized (activeLock) {
            // The count is rechecked after every wake-up. This covers spurious wake-ups and
            // notifies that arrive while the count is still above zero.
            while (activeCount.get() > 0) {
                long remaining = deadlineMs - System.currentTimeMillis();
                if (remaining <= 0L) {
                    if (SyncAudit.ENABLED || LOG.isDebugEnabled()) {
                        // [sync-lifecycle] shutdown drain timeout active=<n>
                        LOG.debug("[sync-lifecycle] shutdown drain timeout active=" + activeCount.get());
                    }
                    return false;
                }
                try {
                    // remaining is always positive here; wait(0) would block with no limit.
                    activeLock.wait(remaining);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller before reporting an incomplete
                    // drain.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        if (SyncAudit.ENABLED || LOG.isDebugEnabled()) {
            // [sync-lifecycle] shutdown drain complete active=0
            LOG.debug("[sync-lifecycle] shutdown drain complete active=0");
        }
        return true;
    }
}
