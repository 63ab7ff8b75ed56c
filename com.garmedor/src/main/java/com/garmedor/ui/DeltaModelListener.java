package com.garmedor.ui;

import com.garmedor.DeltaModelEvent;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Listens to the model of a comparison view and updates the view: model events arrive on the
 * model's threads and are handled on the UI thread by {@link #uiHandleEvent(DeltaModelEvent)}.
 */
public class DeltaModelListener implements IDeltaListener {

	/** The view updated. */
	protected final DeltaView dView;

	public DeltaModelListener(DeltaView dView) {
		this.dView = dView;
	}

	protected DeltaView deltaView() {
		return dView;
	}

	@Override
	public void deltasChanged() {
	}

	@Override
	public void selectionChanged(boolean reveal) {
	}

	/**
	 * Hands the event to {@link #uiHandleEvent(DeltaModelEvent)} on the UI thread; an event for a
	 * disposed view is dropped.
	 */
	@Override
	public void handleEvent(final DeltaModelEvent event) {
		final Control control = dView.getControl();
		if (control.isDisposed())
			return;
		if (Display.getCurrent() == control.getDisplay()) {
			uiHandleEvent(event);
			return;
		}
		control.getDisplay().asyncExec(() -> {
			if (!control.isDisposed())
				uiHandleEvent(event);
		});
	}

	/**
	 * Handles an event on the UI thread: the start and the end of a comparison.
	 * @return whether the event was handled
	 */
	protected boolean uiHandleEvent(DeltaModelEvent event) {
		switch (event.getType()) {
		case BEGIN_COMPARE:
			onBeginCompare(event.getDetail() instanceof Job ? (Job)event.getDetail() : null);
			return true;
		case END_COMPARE:
			onEndCompare(event.getDetail());
			return true;
		default:
			return false;
		}
	}

	/**
	 * A comparison began: the actions follow the state of the view.
	 * @param job the comparing job
	 */
	protected void onBeginCompare(Job job) {
		if (dView.controller() != null)
			dView.controller().updateActions();
	}

	/**
	 * A comparison ended: the view shows its counts.
	 * @param resultDetail the result of the comparison
	 */
	protected void onEndCompare(Object resultDetail) {
		if (dView.controller() != null)
			dView.controller().updateComparisonSummary();
	}

	/**
	 * Adds or removes the listeners this listener needs on the view's input; nothing by default.
	 */
	public void installInputListeners(boolean install) {
	}

	/**
	 * Lets go of what the listener holds; nothing by default.
	 */
	public void dispose() {
	}
}
