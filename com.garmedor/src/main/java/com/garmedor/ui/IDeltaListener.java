package com.garmedor.ui;

import com.garmedor.DeltaModelEvent;

/**
 * Told when the differences of a comparison or their selection change. Added to a model, it is
 * also handed each {@link DeltaModelEvent} of the model, on the model's thread.
 */
public interface IDeltaListener {

	/**
	 * The set of differences changed.
	 */
	void deltasChanged();

	/**
	 * The selected differences changed.
	 * @param reveal whether the selection should be scrolled into view
	 */
	void selectionChanged(boolean reveal);

	/**
	 * An event of the model the listener was added to; does nothing unless overridden.
	 */
	default void handleEvent(DeltaModelEvent event) {
	}
}
