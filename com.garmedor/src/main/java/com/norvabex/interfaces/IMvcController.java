package com.norvabex.interfaces;

/**
 * The controller of a model-view-controller triad.
 */
public interface IMvcController {

	/**
	 * Binds the controller to a model and the view it handles.
	 */
	void connect(IMvcModel model, IMvcView view);

	/**
	 * Releases the binding made by {@link #connect(IMvcModel, IMvcView)}.
	 */
	void disconnect();
}
