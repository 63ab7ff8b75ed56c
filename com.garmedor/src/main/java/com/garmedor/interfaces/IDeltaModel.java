package com.garmedor.interfaces;

/**
 * The model of a comparison (of folders or of texts) built from an {@link IDeltaDoc}.
 */
public interface IDeltaModel {

	/** True when there is nothing to compare. */
	boolean isEmpty();

	/** True for a comparison of three sides. */
	boolean isThreeWay();
}
