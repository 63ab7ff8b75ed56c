package com.garmedor.structure.internal.sync;

import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.interfaces.ISyncProgressMonitorUI;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A {@link ISyncProgressMonitor} bound to a single {@link ISyncOperation}. Aggregated progress
 * counters (bytes, items, advanceBy mode) are maintained here whether or not a UI delegate is
 * attached, and cancellation is routed to the operation.
 * <p>
 * The operation handle owns the monitor; the UI layer only needs to
 * point a UI delegate at the monitor via {@link #attach(ISyncProgressMonitorUI)}.
 */
public final class OperationProgressMonitor implements ISyncProgressMonitor {

    private static final Logger LOG = LoggerFactory.getLogger(OperationProgressMonitor.class);

    /** Minimum interval between UI refresh reports (ms). */
    private static final long REPORT_INTERVAL_MS = 300L;
    /** Item count above which progress advances by count; also the scale of worked units. */
    private static final int REPORT_COUNT = 100;

    /**
     * Cancellation is never stored here; it is always read from and written to this operation.
     */
    private final ISyncOperation op;

    /**
     * UI-capable delegate. Wired via {@link #attach(ISyncProgressMonitorUI)}; null when no UI is
     * currently observing. UI calls are skipped when this is null so the
     * monitor is safe to drive headlessly.
     */
    private final AtomicReference<ISyncProgressMonitorUI> delegate = new AtomicReference<>();

    /** Current advancement mode. */
    private volatile AdvanceBy advanceBy = AdvanceBy.SIZE;

    /** Transferred bytes as of the last {@link #bytesTransferred(long)} call. */
    private volatile long bytesDone;
    /** Items processed as of the last {@link #itemTransferred()} call. */
    private volatile int itemsDone;
    /** Declared total size in bytes. */
    private volatile long totalSize;
    /** Declared item count. */
    private volatile int totalCount;

    /**
     * 0 until the first counting beginTask; snapshot() treats 0 as not started.
     */
    private volatile long startTimeMs;
    /**
     * Bytes per second, averaged since beginTask.
     */
    private volatile long speed;

    /**
     * lastReportMs and reportCounter throttle worked(); beginTask resets both.
     */
    private volatile long lastReportMs;
    private volatile int reportCounter;

    OperationProgressMonitor(ISyncOperation op) {
        this.op = Objects.requireNonNull(op, "op");
    }

    /**
     * Attach a UI-capable progress monitor as the live sink for progress calls. If a
     * delegate is already attached when this is called, it is replaced.
     */
    public void attach(ISyncProgressMonitorUI ui) {
        // A null argument is ignored; use detach() to clear the delegate.
        if (ui == null) return;
        // getAndSet swaps atomically, so two concurrent attaches each see the delegate they
        // displaced.
        ISyncProgressMonitorUI prev = delegate.getAndSet(ui);
        if (LOG.isDebugEnabled()) {
            LOG.debug("[sync-lifecycle] monitor.attach op=" + op.id() + " delegate=" + ui.getClass().getName()
                    + (prev != null ? " (replaced=" + prev.getClass().getName() + ")" : ""));
        }
    }

    /** Detach the currently attached delegate. Safe to call with no delegate attached. */
    public void detach() {
        ISyncProgressMonitorUI prev = delegate.getAndSet(null);
        if (prev != null && LOG.isDebugEnabled()) {
            LOG.debug("[sync-lifecycle] monitor.detach op=" + op.id() + " delegate=" + prev.getClass().getName());
        }
    }

    /** @return current UI delegate, or null if none is attached. */
    public ISyncProgressMonitorUI delegate() {
        return delegate.get();
    }

    // MARK: ISyncProgressMonitor

    @Override
    public boolean isCanceled() {
        return op.cancelRequested();
    }

    @Override
    public void setCanceled(boolean canceled) {
        if (canceled) {
            op.requestCancel();
        }
        // No un-cancel: once an operation has been asked to stop, it stays stopped.
    }

    @Override
    public void beginTask(String name, long totalSize, int totalCount) {
        // Strictly greater than 100. Example: 250 items advance by COUNT, while exactly 100
        // items still advance by SIZE.
        if (totalCount > REPORT_COUNT) {
            // Many items: use item count as work.
            this.advanceBy = AdvanceBy.COUNT;
        } else {
            // Few items: track bytes.
            this.advanceBy = AdvanceBy.SIZE;
        }

        this.bytesDone = 0;
        this.itemsDone = 0;
        this.startTimeMs = System.currentTimeMillis();
        this.speed = 0;
        this.totalCount = totalCount;
        // Stored as at least 1 so later divisions by totalSize cannot divide by zero. The delegate
        // still receives the raw value below.
        this.totalSize = totalSize == 0 ? 1 : totalSize;
        this.reportCounter = 0;
        // Zero makes the first worked() after beginTask report immediately instead of being
        // throttled.
        this.lastReportMs = 0;

        // Counters are reset above even with no UI attached, so snapshot() stays accurate when
        // headless.
        ISyncProgressMonitorUI ui = delegate.get();
        if (ui == null) return;
        // worked() reports on a 0–100 scale in both modes, so the delegate is begun with that scale.
        ui.beginTask(name, REPORT_COUNT);
        ui.setTotalItems(totalCount);
        ui.setTotalSize(totalSize);
    }

    /**
     * Explicit-worked variant. Bypasses {@link #beginTask(String, long, int)}'s
     * size/count auto-detection and drives the delegate directly when available.
     */
    public void beginTask(String name, int totalWork) {
        // Resets no counters and keeps the previous advanceBy, so snapshot() still reflects the
        // last counting beginTask.
        ISyncProgressMonitorUI ui = delegate.get();
        if (ui != null) ui.beginTask(name, totalWork);
    }

    @Override
    public void done() {
        ISyncProgressMonitorUI ui = delegate.get();
        if (ui != null) ui.done();
    }

    public void internalWorked(double work) {
        ISyncProgressMonitorUI ui = delegate.get();
        if (ui != null) ui.internalWorked(work);
    }

    public void setTaskName(String name) {
        ISyncProgressMonitorUI ui = delegate.get();
        if (ui != null) ui.setTaskName(name);
    }

    @Override
    public void subTask(String name) {
        ISyncProgressMonitorUI ui = delegate.get();
        if (ui != null) ui.subTask(name);
    }

    public void worked(int worked) {
        long now = System.currentTimeMillis();
        // Calls within 300 ms of the last report are dropped entirely, including ui.worked. The
        // slot is consumed even when no delegate is attached.
        if (now - lastReportMs < REPORT_INTERVAL_MS) return;
        lastReportMs = now;

        ISyncProgressMonitorUI ui = delegate.get();
        if (ui == null) return;

        long elapsedMs = now - startTimeMs;
        if (elapsedMs <= 0) elapsedMs = 1;

        long transferred = (advanceBy == AdvanceBy.SIZE) ? bytesDone : itemsDone;
        long total = (advanceBy == AdvanceBy.SIZE) ? totalSize : totalCount;
        // Example: 4 s elapsed with 25 of 100 MB done gives an estimated 16 s and 12 s remaining.
        // Math.max guards against dividing by zero before anything is transferred.
        long estimatedTotalMs = (long) (((double) elapsedMs * total) / Math.max(transferred, 1));
        long remainingMs = estimatedTotalMs - elapsedMs;
        if (remainingMs < 0) remainingMs = 0;

        ui.setRemainingTime(Math.abs(remainingMs / 1000));
        ui.setRemainingSize(Math.abs(totalSize - bytesDone));
        ui.setRemainingItems(Math.abs(totalCount - itemsDone));

        // Speed goes out on every fifth report, starting with the first, since the counter begins
        // at 0.
        if (reportCounter % 5 == 0) {
            ui.setSpeed(Math.abs(speed));
        }
        reportCounter++;
        ui.worked(worked);
    }

    public boolean bytesTransferred(long transferred) {
        // The argument is a delta added to bytesDone, not a running total; negative deltas count
        // as 0.
        if (transferred < 0) transferred = 0;
        bytesDone += transferred;

        long elapsedMs = System.currentTimeMillis() - startTimeMs;
        if (elapsedMs <= 0) elapsedMs = 1;
        // Example: 5,000,000 bytes after 2,000 ms gives 2,500,000 bytes per second.
        speed = 1_000L * bytesDone / elapsedMs;

        if (advanceBy == AdvanceBy.SIZE && totalSize > 0) {
            // Worked is on a 0–100 scale. Example: 30 MB of 120 MB gives 25.
            long worked = (REPORT_COUNT * bytesDone) / totalSize;
            worked((int) worked);
        }
        // False tells the transferring caller that cancellation was requested.
        return !isCanceled();
    }

    public AdvanceBy getAdvanceBy() {
        return advanceBy;
    }

    /**
     * Failed items are not counted; itemsDone is unchanged.
     */
    public void itemFailed(Throwable error) {
        // No-op.
    }

    public void itemTransferred() {
        // Counted in both modes, but only COUNT mode drives worked(). Example: 150 of 600 items
        // gives 25.
        itemsDone++;
        if (advanceBy == AdvanceBy.COUNT && totalCount > 0) {
            long worked = (REPORT_COUNT * itemsDone) / totalCount;
            worked((int) worked);
        }
    }

    /**
     * Immutable snapshot of the current progress counters.
     */
    public OperationProgressSnapshot snapshot() {
        // Each volatile is read once into a local so all derived values use the same reads. The
        // reads are not atomic across fields.
        long bd = bytesDone;
        int id = itemsDone;
        int tc = totalCount;
        long ts = totalSize;
        long sp = speed;
        AdvanceBy ab = advanceBy;
        long started = startTimeMs;
        int percent = 0;
        // Capped at 100. Example: 3 of 8 items gives 37, after integer division.
        if (ab == AdvanceBy.COUNT && tc > 0) {
            percent = (int) Math.min(100L, (id * 100L) / tc);
        } else if (ab == AdvanceBy.SIZE && ts > 0) {
            percent = (int) Math.min(100L, (bd * 100L) / ts);
        }
        long remainingSec = 0L;
        // startTimeMs is 0 until beginTask, so remaining time stays 0 before then.
        if (started > 0) {
            long now = System.currentTimeMillis();
            long elapsedMs = Math.max(1L, now - started);
            long transferred = (ab == AdvanceBy.SIZE) ? bd : id;
            long total = (ab == AdvanceBy.SIZE) ? ts : tc;
            // Unlike worked(), nothing transferred yet yields 0 remaining rather than an estimate.
            if (transferred > 0 && total > 0) {
                long estimatedTotalMs = (long) (((double) elapsedMs * total) / transferred);
                long remainingMs = estimatedTotalMs - elapsedMs;
                if (remainingMs > 0) remainingSec = remainingMs / 1000L;
            }
        }
        return new OperationProgressSnapshot(ab, bd, ts, id, tc, sp, remainingSec, percent);
    }

    @Override
    public String toString() {
        return "OperationProgressMonitor[op=" + op.id()
                + " advanceBy=" + advanceBy
                + " bytesDone=" + bytesDone
                + " itemsDone=" + itemsDone
                + " totalSize=" + totalSize
                + " totalCount=" + totalCount
                + " delegate=" + (delegate.get() != null) + "]";
    }
}
