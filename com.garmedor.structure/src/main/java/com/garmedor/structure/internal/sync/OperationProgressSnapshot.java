/*
 * Holds a frozen copy of an OperationProgressMonitor's counters, taken by its snapshot() method,
 * so readers get consistent values without touching the live monitor; fields are set once in the
 * package-private constructor and only read afterwards.
 */
package com.garmedor.structure.internal.sync;

import com.norvabex.interfaces.ISyncProgressMonitor;

/**
 * Immutable view of an operation's progress counters. A snapshot is emitted
 * by {@link OperationProgressMonitor#snapshot()} for consumers that
 * must not hold a reference to the live monitor.
 */
public final class OperationProgressSnapshot {

    private final ISyncProgressMonitor.AdvanceBy advanceBy;
    private final long bytesDone;
    private final long totalSize;
    private final int itemsDone;
    private final int totalCount;
    private final long speedBytesPerSec;
    /**
     * Zero when nothing has been transferred yet or the estimated total does not exceed elapsed
     * time.
     */
    private final long remainingTimeSec;
    /**
     * Capped at 100; zero when the total for the current mode is zero.
     */
    private final int progressPercent;

    OperationProgressSnapshot(ISyncProgressMonitor.AdvanceBy advanceBy, long bytesDone, long totalSize,
            int itemsDone, int totalCount, long speedBytesPerSec, long remainingTimeSec,
            int progressPercent) {
        this.advanceBy = advanceBy;
        this.bytesDone = bytesDone;
        this.totalSize = totalSize;
        this.itemsDone = itemsDone;
        this.totalCount = totalCount;
        this.speedBytesPerSec = speedBytesPerSec;
        this.remainingTimeSec = remainingTimeSec;
        this.progressPercent = progressPercent;
    }

    public ISyncProgressMonitor.AdvanceBy advanceBy() { return advanceBy; }
    public long bytesDone() { return bytesDone; }
    public long totalSize() { return totalSize; }
    public int itemsDone() { return itemsDone; }
    public int totalCount() { return totalCount; }
    public long speedBytesPerSec() { return speedBytesPerSec; }
    public long remainingTimeSec() { return remainingTimeSec; }
    public int progressPercent() { return progressPercent; }

    /**
     * beginTask stores a declared size of 0 as 1, so only a size above 1 counts; beginTask(name,
     * 0, 0) gives size 1 and count 0, hence false.
     */
    public boolean hasStarted() {
        return totalCount > 0 || totalSize > 1L;
    }
}
