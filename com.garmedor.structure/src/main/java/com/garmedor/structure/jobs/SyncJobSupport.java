package com.garmedor.structure.jobs;

import com.garmedor.structure.internal.sync.ISyncOperation;
import com.garmedor.structure.internal.sync.SyncOperationLifecycle;
import com.garmedor.structure.internal.sync.SyncOrchestrator;
import com.garmedor.structure.internal.sync.SyncShutdownSupport;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

public final class SyncJobSupport {

    private SyncJobSupport() {
    }

    /**
     * Checks orchestrator-tracked operations first, then those known to the shutdown support.
     */
    public static boolean hasRunningSyncs() {
        if (!SyncOrchestrator.INSTANCE.active().isEmpty()) {
            return true;
        }
        return SyncShutdownSupport.hasRunningSyncs();
    }

    public static void cancelRunningSyncs() {
        SyncOrchestrator.INSTANCE.cancelAll();
        SyncShutdownSupport.cancelRunningSyncs();
        // Cancellation is only requested, so the drain waits up to five seconds in total for the
        // operations to stop.
        drainActive(5, TimeUnit.SECONDS);
    }

    /**
     * Waits on a snapshot of the active operations against one shared deadline, giving each wait
     * only the time left. An interrupt restores the thread's flag and stops the drain. Any time
     * still remaining goes to the shutdown-support syncs.
     */
    private static void drainActive(final long timeout, final TimeUnit unit) {
        long deadlineMs = System.currentTimeMillis() + unit.toMillis(timeout);
        Collection<ISyncOperation> snapshot = SyncOrchestrator.INSTANCE.active();
        for (ISyncOperation op : snapshot) {
            long remaining = deadlineMs - System.currentTimeMillis();
            // Once the deadline passes, the remaining operations are not waited on.
            if (remaining <= 0) {
                break;
            }
            try {
                SyncOperationLifecycle.awaitTerminal(op, remaining);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        long remaining = deadlineMs - System.currentTimeMillis();
        if (remaining > 0 && SyncShutdownSupport.hasRunningSyncs()) {
            SyncShutdownSupport.awaitSyncsQuietly(remaining, TimeUnit.MILLISECONDS);
        }
    }
}
