package com.norvabex.io;

import com.norvabex.interfaces.ISyncProgressMonitor;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A sync progress monitor that shows nothing; it only keeps the cancel request.
 */
public class NullSyncProgressMonitor extends NullProgressMonitor implements ISyncProgressMonitor {

	@Override
	public void beginTask(String name, long totalSize, int totalCount) {
		// Nothing is shown.
	}

	@Override
	public boolean bytesTransferred(long transferred) {
		return !isCanceled();
	}

	@Override
	public void itemTransferred() {
		// Nothing is counted.
	}

	@Override
	public void itemFailed(Throwable error) {
		// Nothing is counted.
	}
}
