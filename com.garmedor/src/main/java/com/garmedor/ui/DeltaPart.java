package com.garmedor.ui;

/**
 * The part of a painted difference a colour is for.
 */
public enum DeltaPart {
	/** the background of the difference */
	BG,
	/** the text or mark drawn on it */
	FG,
	/** its outline */
	BORDER
}
