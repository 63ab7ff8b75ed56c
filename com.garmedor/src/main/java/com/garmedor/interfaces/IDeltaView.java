package com.garmedor.interfaces;

import com.garmedor.ui.ActionController;

/**
 * A view that shows a comparison document.
 */
public interface IDeltaView {

	/** The controller holding the view's actions. */
	ActionController controller();
}
