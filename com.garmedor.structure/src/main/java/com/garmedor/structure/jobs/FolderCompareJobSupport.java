/*
 * Folder-compare worker jobs: reports whether any are running, and cancels all and waits with the
 * worker's shutdown timeout.
 */
package com.garmedor.structure.jobs;

import com.garmedor.structure.internal.DiffNodeWorker;

public final class FolderCompareJobSupport {

	private FolderCompareJobSupport() {
	}

	public static boolean hasRunningFolderCompareJobs() {
		return DiffNodeWorker.hasRunningJobs();
	}

	public static void cancelRunningFolderCompareJobs() {
		DiffNodeWorker.cancelAll();
		DiffNodeWorker.joinFamilyWithShutdownTimeout();
	}
}
