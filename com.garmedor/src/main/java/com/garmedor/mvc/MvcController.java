package com.garmedor.mvc;

import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;

/**
 * A controller that holds the model and the view it is connected to.
 */
public class MvcController implements IMvcController {

	private IMvcModel model;
	private IMvcView view;

	@Override
	public void connect(IMvcModel model, IMvcView view) {
		this.model = model;
		this.view = view;
	}

	@Override
	public void disconnect() {
		model = null;
		view = null;
	}

	/**
	 * @return the model, <code>null</code> while not connected
	 */
	public IMvcModel model() {
		return model;
	}

	/**
	 * @return the view, <code>null</code> while not connected
	 */
	public IMvcView view() {
		return view;
	}
}
