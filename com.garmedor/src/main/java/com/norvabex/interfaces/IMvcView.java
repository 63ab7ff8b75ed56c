package com.norvabex.interfaces;

/**
 * The view of a model-view-controller triad.
 */
public interface IMvcView {

	/**
	 * Binds the view to a model and a controller.
	 *
	 * @param model the model the view shows
	 * @param controller the controller, or null for the view's own default controller
	 */
	void connect(IMvcModel model, IMvcController controller);

	/**
	 * Releases the binding made by {@link #connect(IMvcModel, IMvcController)}.
	 */
	void disconnect();
}
