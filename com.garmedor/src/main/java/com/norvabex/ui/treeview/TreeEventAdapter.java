package com.norvabex.ui.treeview;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

/**
 * An {@link ITreeEventListener} that ignores every event; subclasses override what they handle.
 */
public class TreeEventAdapter implements ITreeEventListener {

	@Override
	public void mouseDown(MouseButton button, Point location) {
		// Ignored.
	}

	@Override
	public void showContextMenu(Control control, Point location) {
		// Ignored.
	}
}
