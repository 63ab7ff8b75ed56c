package com.norvabex.interfaces;

/**
 * The model of a model-view-controller triad.
 */
public interface IMvcModel {

	/**
	 * @return the model's name, or null when it has none
	 */
	String getName();

	/**
	 * Names the model.
	 */
	void setName(String name);

	/**
	 * Releases the model's resources.
	 */
	void dispose();
}
