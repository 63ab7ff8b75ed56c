package com.norvabex.ui.treeview;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

/**
 * Receives the mouse events of a tree view.
 */
public interface ITreeEventListener {

	/**
	 * A mouse button.
	 */
	enum MouseButton {
		/** Button 1. */
		LEFT,
		/** Button 2. */
		MIDDLE,
		/** Button 3. */
		RIGHT,
		/** Any other button. */
		OTHER;

		/**
		 * @param button the button of an SWT mouse event (1, 2, 3 ...)
		 * @return the button
		 */
		public static MouseButton fromSwt(int button) {
			switch (button) {
			case 1:
				return LEFT;
			case 2:
				return MIDDLE;
			case 3:
				return RIGHT;
			default:
				return OTHER;
			}
		}
	}

	/**
	 * A mouse button was pressed.
	 *
	 * @param location where, relative to the tree
	 */
	void mouseDown(MouseButton button, Point location);

	/**
	 * The context menu is asked for.
	 *
	 * @param control the tree control
	 * @param location where, relative to the control
	 */
	void showContextMenu(Control control, Point location);
}
