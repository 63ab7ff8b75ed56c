/*
 * Relays viewer events to one updater: a control dispose event disposes it, property changes go to
 * its filter on the cancelable-job property, and every selection change refreshes all of its
 * registered actions.
 */
package com.garmedor.structure.ui.actions;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class StructureMergeActionUpdaterListener implements IPropertyChangeListener, ISelectionChangedListener, Listener {

	final StructureMergeActionUpdater updater;

	StructureMergeActionUpdaterListener(final StructureMergeActionUpdater updater) {
		this.updater= updater;
	}

	public void handleEvent(final Event event) {
		// The updater adds this object only under SWT.Dispose, so no other event type reaches this
		// method.
		assert event.type == SWT.Dispose;
		this.updater.dispose();
	}

	public void propertyChange(final PropertyChangeEvent event) {
		this.updater.propertyChange(event);
	}

	public void selectionChanged(final SelectionChangedEvent event) {
		this.updater.update();
	}

}
