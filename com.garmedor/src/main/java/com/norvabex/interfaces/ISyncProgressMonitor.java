package com.norvabex.interfaces;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A progress monitor for a synchronization: the work is a number of items (files and folders)
 * and a number of bytes, and progress advances by whichever of them says more.
 */
public interface ISyncProgressMonitor extends IProgressMonitor {

	/**
	 * What the progress of a task counts.
	 */
	enum AdvanceBy {
		/** Transferred bytes. */
		SIZE,
		/** Transferred items. */
		COUNT;
	}

	/**
	 * Starts a task.
	 *
	 * @param name the task's name
	 * @param totalSize the number of bytes to transfer
	 * @param totalCount the number of items to transfer
	 */
	void beginTask(String name, long totalSize, int totalCount);

	/**
	 * Reports bytes transferred since the last call.
	 *
	 * @param transferred the number of bytes, a delta
	 * @return false when cancellation was requested and the transfer should stop
	 */
	boolean bytesTransferred(long transferred);

	/**
	 * Reports that an item has been transferred.
	 */
	void itemTransferred();

	/**
	 * Reports that an item could not be transferred.
	 *
	 * @param error the cause
	 */
	void itemFailed(Throwable error);
}
