/*
 * Lets SafeRunner call update on the updater's currentAction, so an exception from one action is
 * passed to an empty handler instead of stopping the loop.
 */
package com.garmedor.structure.ui.actions;

import org.eclipse.core.runtime.ISafeRunnable;

final class StructureMergeActionUpdaterRunnable implements ISafeRunnable {

	final StructureMergeActionUpdater updater;

	StructureMergeActionUpdaterRunnable(final StructureMergeActionUpdater updater) {
		this.updater= updater;
	}

	public void handleException(final Throwable exception) {
		// ignore
	}

	public void run() {
		this.updater.currentAction.update();
	}

}
