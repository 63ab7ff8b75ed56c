package com.garmedor.ui;

/**
 * Something that tells {@link IDeltaListener}s about its differences.
 */
public interface IDeltaNotifier {

	void addDeltaListener(IDeltaListener listener);

	void removeDeltaListener(IDeltaListener listener);
}
