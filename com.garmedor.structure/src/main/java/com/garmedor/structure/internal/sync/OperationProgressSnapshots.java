package com.garmedor.structure.internal.sync;

import com.norvabex.interfaces.ISyncProgressMonitor;

/**
 * Progress-snapshot helper. Derives an
 * {@link OperationProgressSnapshot} from an {@link ISyncOperation} by reading the monitor
 * only when the monitor is an {@link OperationProgressMonitor}.
 */
public final class OperationProgressSnapshots {

    /**
     * Static helper only; no instances.
     */
    private OperationProgressSnapshots() {
    }

    /**
     * Returns a point-in-time progress snapshot.
     *
     * @return snapshot or null when the operation is null or its monitor is not an
     *         {@link OperationProgressMonitor}.
     */
    public static OperationProgressSnapshot from(ISyncOperation op) {
        if (op == null) {
            return null;
        }
        ISyncProgressMonitor m = op.monitor();
        // Other monitor implementations expose no counters here, so null is returned rather than
        // an empty snapshot.
        if (m instanceof OperationProgressMonitor) {
            return ((OperationProgressMonitor) m).snapshot();
        }
        return null;
    }
}
