package com.norvabex.ui.swt;

import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.interfaces.ISyncProgressMonitorUI;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Lets any thread drive an {@link ISyncProgressMonitorUI} that lives on the UI thread of a control:
 * every display call is passed on in that thread (at once when made there, else queued, and
 * dropped once the control is disposed). The proxy serves in two roles:
 * <ul>
 * <li>as an {@link ISyncProgressMonitorUI}, e.g. the UI delegate of a monitor that does its own
 * counting: its calls are passed on as they are;</li>
 * <li>as an {@link ISyncProgressMonitor}: it counts the transferred bytes and items itself and shows
 * the progress (0..100), the remaining items, bytes and time and the speed, at most every 300 ms.
 * Progress advances by items when a task has more than 100 of them, else by bytes.</li>
 * </ul>
 * As in the UI, {@link #worked(int)} is the progress so far on the 0..100 scale, not a delta. The
 * cancel request is kept by the proxy.
 */
public class SyncProgressMonitorProxy implements ISyncProgressMonitor, ISyncProgressMonitorUI {

	/** Minimum interval between two reports of the counters, in milliseconds. */
	private static final long REPORT_INTERVAL_MS = 300L;

	/** Item count above which progress advances by items. */
	private static final int COUNT_THRESHOLD = 100;

	/** The UI's scale: progress runs from 0 to 100. */
	private static final int SCALE = 100;

	private final Control control;
	private final ISyncProgressMonitorUI ui;

	private volatile boolean canceled;

	// Counters, guarded by this.
	private AdvanceBy advanceBy = AdvanceBy.SIZE;
	private long totalSize;
	private int totalCount;
	private long bytesDone;
	private int itemsDone;
	private long startMs;
	private long lastReportMs;

	/**
	 * @param control the control whose thread runs the UI calls; nothing is shown once it is
	 *            disposed
	 * @param ui the display of the progress
	 */
	public SyncProgressMonitorProxy(Control control, ISyncProgressMonitorUI ui) {
		this.control = control;
		this.ui = ui;
	}

	// MARK: counting (ISyncProgressMonitor)

	@Override
	public void beginTask(String name, long totalSize, int totalCount) {
		synchronized (this) {
			this.advanceBy = totalCount > COUNT_THRESHOLD ? AdvanceBy.COUNT : AdvanceBy.SIZE;
			this.totalSize = totalSize;
			this.totalCount = totalCount;
			this.bytesDone = 0;
			this.itemsDone = 0;
			this.startMs = System.currentTimeMillis();
			this.lastReportMs = 0;
		}
		ui(() -> {
			ui.beginTask(name, SCALE);
			ui.setTotalItems(totalCount);
			ui.setTotalSize(totalSize);
		});
		report(true);
	}

	@Override
	public boolean bytesTransferred(long transferred) {
		synchronized (this) {
			bytesDone += Math.max(0, transferred);
		}
		report(false);
		return !canceled;
	}

	@Override
	public void itemTransferred() {
		synchronized (this) {
			itemsDone++;
		}
		report(false);
	}

	@Override
	public void itemFailed(Throwable error) {
		// A failed item is not counted as transferred.
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	// MARK: passed on to the UI (both roles)

	@Override
	public void beginTask(String name, int totalWork) {
		ui(() -> ui.beginTask(name, totalWork));
	}

	@Override
	public void done() {
		ui(ui::done);
	}

	@Override
	public void internalWorked(double work) {
		ui(() -> ui.internalWorked(work));
	}

	@Override
	public void worked(int worked) {
		ui(() -> ui.worked(worked));
	}

	@Override
	public void setTaskName(String name) {
		ui(() -> ui.setTaskName(name));
	}

	@Override
	public void subTask(String name) {
		ui(() -> ui.subTask(name));
	}

	@Override
	public void setRemainingItems(int remainingItems) {
		ui(() -> ui.setRemainingItems(remainingItems));
	}

	@Override
	public void setRemainingSize(long remainingSize) {
		ui(() -> ui.setRemainingSize(remainingSize));
	}

	@Override
	public void setRemainingTime(long remainingTime) {
		ui(() -> ui.setRemainingTime(remainingTime));
	}

	@Override
	public void setSpeed(long speed) {
		ui(() -> ui.setSpeed(speed));
	}

	@Override
	public void setTotalItems(int totalItems) {
		ui(() -> ui.setTotalItems(totalItems));
	}

	@Override
	public void setTotalSize(long totalSize) {
		ui(() -> ui.setTotalSize(totalSize));
	}

	/**
	 * Shows the counters, unless the last report is less than the interval ago and force is false.
	 */
	private void report(boolean force) {
		long remainingSize;
		int remainingItems;
		long remainingSec;
		long speed;
		int percent;
		synchronized (this) {
			long now = System.currentTimeMillis();
			if (!force && now - lastReportMs < REPORT_INTERVAL_MS) {
				return;
			}
			lastReportMs = now;
			long elapsedMs = Math.max(1, now - startMs);
			long transferred = advanceBy == AdvanceBy.SIZE ? bytesDone : itemsDone;
			long total = advanceBy == AdvanceBy.SIZE ? totalSize : totalCount;
			percent = total > 0 ? (int) Math.min(SCALE, SCALE * transferred / total) : 0;
			// Example: 25 of 100 MB after 4 s leaves 75 MB at 6.25 MB/s, 12 s.
			remainingSec = transferred > 0 && total > transferred
					? (long) ((double) elapsedMs * (total - transferred) / transferred) / 1000
					: 0;
			speed = 1000 * bytesDone / elapsedMs;
			remainingSize = Math.max(0, totalSize - bytesDone);
			remainingItems = Math.max(0, totalCount - itemsDone);
		}
		ui(() -> {
			// The remaining size is stored first, because setRemainingItems shows both.
			ui.setRemainingSize(remainingSize);
			ui.setRemainingItems(remainingItems);
			ui.setRemainingTime(remainingSec);
			ui.setSpeed(speed);
			ui.worked(percent);
		});
	}

	/**
	 * Runs the UI call on the control's thread: at once there, else queued.
	 */
	private void ui(Runnable call) {
		if (control.isDisposed()) {
			return;
		}
		Display display = control.getDisplay();
		if (display.getThread() == Thread.currentThread()) {
			call.run();
			return;
		}
		try {
			display.asyncExec(() -> {
				if (!control.isDisposed()) {
					call.run();
				}
			});
		} catch (RuntimeException ex) {
			// The display was disposed in the meantime; there is nothing left to show on.
		}
	}
}
