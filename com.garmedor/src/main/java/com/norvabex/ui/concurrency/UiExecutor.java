package com.norvabex.ui.concurrency;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

/**
 * Runs tasks on the UI thread (the thread of SWT's display).
 */
public final class UiExecutor {

	private static final Logger LOG = LoggerFactory.getLogger(UiExecutor.class);

	private static final UiExecutor INSTANCE = new UiExecutor();

	private UiExecutor() {
	}

	/**
	 * @return the executor
	 */
	public static UiExecutor instance() {
		return INSTANCE;
	}

	/**
	 * @return true when the calling thread is a UI thread
	 */
	public boolean isUiThread() {
		return Display.getCurrent() != null;
	}

	/**
	 * @throws SWTException (ERROR_THREAD_INVALID_ACCESS) when not called on the UI thread
	 */
	public void requireUiThread() {
		if (!isUiThread()) {
			SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
		}
	}

	/**
	 * Runs the task on the UI thread and returns when it has run: on the UI thread at once, from
	 * another thread through the display's syncExec. A RuntimeException or Error of the task is
	 * thrown on to the caller. When the display is already disposed the task cannot run; it is
	 * skipped and a warning is logged.
	 */
	public void execute(Runnable task) {
		if (isUiThread()) {
			task.run();
			return;
		}
		Throwable[] thrown = new Throwable[1];
		if (!syncExec(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		})) {
			return;
		}
		rethrow(thrown[0]);
	}

	/**
	 * Runs the task on the UI thread like {@link #execute(Runnable)} and returns its result.
	 *
	 * @return the task's result, or null when the display is disposed and the task did not run
	 * @throws CompletionException wrapping a checked exception of the task
	 */
	public <T> T call(Callable<T> task) {
		Object[] result = new Object[1];
		Throwable[] thrown = new Throwable[1];
		Runnable runnable = () -> {
			try {
				result[0] = task.call();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		};
		if (isUiThread()) {
			runnable.run();
		} else if (!syncExec(runnable)) {
			return null;
		}
		rethrow(thrown[0]);
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/**
	 * Queues the task to run on the display's thread and returns at once; nothing happens when
	 * the display is null or disposed.
	 */
	public void asyncExec(Display display, Runnable task) {
		if (display == null || display.isDisposed()) {
			return;
		}
		try {
			display.asyncExec(task);
		} catch (SWTException ex) {
			// The display was disposed in the meantime; the task has no UI to run on.
			if (LOG.isDebugEnabled()) {
				LOG.debug("Task not queued, the display is disposed.", ex); //$NON-NLS-1$
			}
		}
	}

	/**
	 * @return false when the display is disposed and the runnable did not run
	 */
	private static boolean syncExec(Runnable runnable) {
		Display display = Display.getDefault();
		try {
			if (!display.isDisposed()) {
				display.syncExec(runnable);
				return true;
			}
		} catch (SWTException ex) {
			if (ex.code != SWT.ERROR_DEVICE_DISPOSED) {
				throw ex;
			}
		}
		LOG.warn("A UI task was skipped, the display is disposed."); //$NON-NLS-1$
		return false;
	}

	private static void rethrow(Throwable t) {
		if (t == null) {
			return;
		}
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		throw new CompletionException(t);
	}
}
