package com.garmedor.interfaces;

/**
 * Listens to a comparison document: a comparison starts, ends, or the document changes between
 * two and three sides.
 */
public interface IDeltaDocListener {

	/** A comparison of the document started. */
	void comparing();

	/** The comparison of the document ended. */
	void done();

	/** The document changed between two-way and three-way. */
	void threeWayChanged(boolean threeWay);
}
