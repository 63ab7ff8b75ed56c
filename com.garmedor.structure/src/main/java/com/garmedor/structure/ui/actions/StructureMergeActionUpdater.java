package com.garmedor.structure.ui.actions;

import com.garmedor.structure.ui.StructureMergeViewer;
import com.garmedor.ui.MergeViewer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;

/**
 * Tracks changes to a <code>StructureMergeViewer</code>'s state in order to update zero or more <code>StructureMergeAction</code>'s state.
 */
public final class StructureMergeActionUpdater {

	/**
	 * Shared by all viewers and holds at most one updater per viewer, matched by identity. An
	 * updater stays here until its last action is unregistered or its viewer's control is
	 * disposed.
	 */
	private final static List updaters= new ArrayList();

	/**
	 * Associates a <code>StructureMergeActionUpdater</code> with the given <code>StructureMergeAction</code> as
	 * tracking the <code>StructureMergeAction</code>'s <code>StructureMergeViewer</code>'s state changes.
	 * Only one <code>StructureMergeActionUpdater</code> is created for each <code>StructureMergeViewer</code>.
	 * @param action the <code>StructureMergeAction</code> to associate with a <code>StructureMergeActionUpdater</code>
	 */
	public static void staticRegister(final StructureMergeAction action) {

		final StructureMergeViewer viewer= action.getViewer();

		StructureMergeActionUpdater updater= null;
		// try to find an updater for the viewer
		for (final Iterator iterator= updaters.iterator(); iterator.hasNext();) {
			final StructureMergeActionUpdater candidate= (StructureMergeActionUpdater)iterator.next();
			// Identity, not equals(), decides which viewer an updater belongs to.
			if (candidate.viewer == viewer) {
				updater= candidate;
				break;
			}
		}

		// register a new updater if no updater was found
		if (updater == null) {
			updater= new StructureMergeActionUpdater(viewer);
			updaters.add(updater);
		}

		updater.register(action);
	}

	/**
	 * Disassociates the given <code>StructureMergeAction</code> from its updater and potentially disposes
	 * the entire updater if no <code>StructureMergeAction</code> is registered with it anymore.
	 * @param action the <code>StructureMergeAction</code> to disassociate from its <code>StructureMergeActionUpdater</code>
	 */
	public static void staticUnregister(final StructureMergeAction action) {

		final StructureMergeViewer viewer= action.getViewer();

		StructureMergeActionUpdater updater= null;
		// try to find an updater for the viewer
		for (final Iterator iterator= updaters.iterator(); iterator.hasNext();) {
			final StructureMergeActionUpdater candidate= (StructureMergeActionUpdater)iterator.next();
			if (candidate.viewer == viewer) {
				updater= candidate;
				break;
			}
		}

		// unregister if an updater for the viewer was found
		if (updater != null) {
			updater.unregister(action);
			// Once the last action is gone, the updater is dropped and stops listening. A later
			// registration for the same viewer creates a new one.
			if (updater.actions.size() == 0) {
				updaters.remove(updater);
				updater.dispose();
			}
		}
	}

	private final StructureMergeViewer viewer;
	private final List actions= new ArrayList();
	private final StructureMergeActionUpdaterListener listener= new StructureMergeActionUpdaterListener(this);
	private final ISafeRunnable runnable= new StructureMergeActionUpdaterRunnable(this);
	/**
	 * Holds a value only while update() runs. The shared runnable reads it to know which action to
	 * update.
	 */
	StructureMergeAction currentAction; // package private in order to make it accessible from StructureMergeActionUpdaterRunnable

	private StructureMergeActionUpdater(final StructureMergeViewer viewer) {
		super();
		this.viewer= viewer;

		// Disposing the control disposes this updater even if actions are still registered.
		this.viewer.getControl().addListener(SWT.Dispose, this.listener);
		this.viewer.addPropertyChangeListener(this.listener);
		this.viewer.addSelectionChangedListener(this.listener);
	}

	/**
	 * Disposes the <code>StructureMergeActionUpdater</code>, which deregisters it as a state listener at the viewer's state source.
	 */
	public void dispose() {
		// Also reached through the control's dispose event, so the updater can leave the list
		// without staticUnregister.
		updaters.remove(this);

		if (!this.viewer.getControl().isDisposed())
			this.viewer.getControl().removeListener(SWT.Dispose, this.listener);
		this.viewer.removePropertyChangeListener(this.listener);
		this.viewer.removeSelectionChangedListener(this.listener);
	}

	/**
	 * Called whenever a relevant property as defined in <code>MergeViewer</code> changes. This method processes
	 * the given <code>event</code> and initiates a <code>StructureMergeActionUpdater#update()</code> if necessary.
	 * @param event the property change event containing state information of a property in <code>MergeViewer</code>
	 */
	protected void propertyChange(final PropertyChangeEvent event) {
		// Only CANCELABLE_JOB changes trigger an update. All other properties are ignored.
		if (MergeViewer.CANCELABLE_JOB.equals(event.getProperty()))
			update();
	}

	/**
	 * Associates the given <code>StructureMergeAction</code> with this updater.
	 * The given action's <code>StructureMergeAction#update()</code> method is called whenever the <code>StructureMergeViewer</code> tracked by this updater changes
	 * in a relevant way as defined in <code>MergeViewer</code>.
	 *
	 * @param action the <code>StructureMergeAction</code> to inform about <code>StructureMergeViewer</code> state changes.
	 */
	public void register(final StructureMergeAction action) {
		assert action != null;
		// Skips duplicates, so each action is updated once per change however often it is
		// registered.
		if (!this.actions.contains(action))
			this.actions.add(action);
	}

	/**
	 * Disassociates the given <code>StructureMergeAction</code> from this updater.
	 * Note that the updater might be disposed in the case that no <code>StructureMergeAction</code> is registered anymore.
	 *
	 * @param action the <code>StructureMergeAction</code> to disassociate from this updater.
	 */
	public void unregister(final StructureMergeAction action) {
		// Removing an action that is not registered has no effect.
		this.actions.remove(action);
	}

	/**
	 * Updates all registered <code>StructureMergeAction</code>'s by calling <code>StructureMergeAction#update()</code>.
	 */
	protected void update() {
		// The list is iterated directly, so an action's update() must not register or unregister
		// actions.
		for (final Iterator iterator= this.actions.iterator(); iterator.hasNext();) {
			this.currentAction= (StructureMergeAction)iterator.next();
			// Each call goes through SafeRunner, so an exception in one action's update does not
			// stop the remaining actions.
			SafeRunner.run(this.runnable);
		}
		// Cleared so no action stays referenced between updates.
		this.currentAction= null;
	}

}
