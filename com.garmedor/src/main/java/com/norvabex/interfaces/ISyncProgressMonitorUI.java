package com.norvabex.interfaces;

/**
 * The display of a synchronization's progress: a bar, the task, the current item, the remaining
 * items, bytes and time, and the speed. Its methods are called on the UI thread.
 */
public interface ISyncProgressMonitorUI {

	/**
	 * Starts a task of totalWork units (IProgressMonitor.UNKNOWN when unknown).
	 */
	void beginTask(String name, int totalWork);

	/** Shows the task as finished. */
	void done();

	/** Reports work in fractional units. */
	void internalWorked(double work);

	/** @return true when the user asked to stop */
	boolean isCanceled();

	/** Shows the number of items left. */
	void setRemainingItems(int remainingItems);

	/** Sets the number of bytes left. */
	void setRemainingSize(long remainingSize);

	/** Shows the time left, in seconds. */
	void setRemainingTime(long remainingTime);

	/** Shows the speed, in bytes per second. */
	void setSpeed(long speed);

	/** Shows the task's name. */
	void setTaskName(String name);

	/** Sets the number of items of the task. */
	void setTotalItems(int totalItems);

	/** Sets the number of bytes of the task. */
	void setTotalSize(long totalSize);

	/** Shows the current item. */
	void subTask(String name);

	/** Shows the progress so far, in units of the task. */
	void worked(int worked);
}
