package com.garmedor.structure.internal.sync;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide singleton around one cached pool of daemon worker threads.
 */
public final class SyncExecutor {
	public static final SyncExecutor INSTANCE = new SyncExecutor();

	/** Graceful shutdown window (seconds) before {@code shutdownNow()} forces it. */
	private static final long AWAIT_TERMINATION_SECONDS = 5L;

	private static final Logger LOG = LoggerFactory.getLogger(SyncExecutor.class);
	/**
	 * Volatile so that execute() and isRunning() on other threads see the pool set by start() or
	 * shutdown().
	 */
	private volatile ExecutorService exec;

	private SyncExecutor() {}

	/**
	 * Start the cached worker pool. Must run before any
	 * {@link #execute(Runnable)}. Idempotent: a second call while already
	 * running logs a warning and leaves the existing pool untouched.
	 */
	public void start() {
		// After shutdown, a new start() replaces the stopped pool with a fresh one.
		if (exec != null && !exec.isShutdown()) {
			LOG.warn("[sync-executor] start() called while already running — ignored");
			return;
		}
		exec = Executors.newCachedThreadPool(new SyncWorkerThreadFactory());
		LOG.info("[sync-executor] started");
	}

	/**
	 * Submit a task to the worker pool without blocking the caller.
	 *
	 * @throws IllegalStateException if {@link #start()} has not been called
	 */
	public void execute(Runnable task) {
		// Read once into a local so the null check and the submit use the same pool.
		ExecutorService e = exec;
		if (e == null) {
			throw new IllegalStateException(
				"[sync-executor] execute() called before start()");
		}
		// Once shut down, the pool rejects new tasks with RejectedExecutionException.
		e.execute(task);
	}

	/** Returns true between {@link #start()} and {@link #shutdown()}. */
	public boolean isRunning() {
		ExecutorService e = exec;
		return e != null && !e.isShutdown();
	}

	/**
	 * Graceful shutdown.
	 *
	 * <p>Uses {@code shutdown()} first and only falls back to
	 * {@code shutdownNow()} if workers don't finish within
	 * {@link #AWAIT_TERMINATION_SECONDS}; tasks not yet started are then
	 * discarded. Calling shutdown() on an idle or already-stopped executor
	 * only logs.
	 */
	public void shutdown() {
		ExecutorService e = exec;
		// The stopped pool stays referenced, so execute() then reaches it rather than the
		// IllegalStateException path.
		if (e == null || e.isShutdown()) {
			LOG.info("[sync-executor] shutdown() called — executor idle or already stopped");
			return;
		}
		long pendingCount = pendingTaskCount(e);
		LOG.info(String.format("[sync-executor] shutdown pending=%d", Long.valueOf(pendingCount)));
		e.shutdown();
		boolean terminated;
		try {
			terminated = e.awaitTermination(AWAIT_TERMINATION_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			// Restores the interrupt flag and counts the wait as failed, so the forced shutdown
			// still runs.
			Thread.currentThread().interrupt();
			terminated = false;
		}
		if (!terminated) {
			LOG.warn(String.format("[sync-executor] workers still running after %ds — forcing shutdown", Long.valueOf(AWAIT_TERMINATION_SECONDS)));
			// shutdownNow() interrupts running workers. A task that ignores interrupts may keep
			// running.
			List<Runnable> discarded = e.shutdownNow();
			if (!discarded.isEmpty()) {
				LOG.warn(String.format("[sync-executor] %d task(s) discarded by forced shutdown", Integer.valueOf(discarded.size())));
			}
		}
		LOG.info("[sync-executor] shutdown complete");
	}

	/** Pending tasks are not tracked; always 0. */
	private static long pendingTaskCount(ExecutorService e) {
		return 0L;
	}

	private static final class SyncWorkerThreadFactory implements ThreadFactory {
		private final AtomicInteger counter = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			// Names count up from 1, for example dw-sync-worker-1, dw-sync-worker-2.
			Thread t = new Thread(r, "dw-sync-worker-" + counter.getAndIncrement());
			// Daemon threads, so workers still running never keep the JVM from exiting.
			t.setDaemon(true);
			return t;
		}
	}
}
