package com.garmedor.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Helpers for SWT controls.
 */
public final class ControlUtil {

	private ControlUtil() {
	}

	/**
	 * Converts dialog units to pixels with the control's font.
	 * @param vertical whether the units are vertical (else horizontal)
	 */
	public static int convertDLUsToPixels(Control control, int dlus, boolean vertical) {
		GC gc = new GC(control);
		try {
			gc.setFont(control.getFont());
			FontMetrics fm = gc.getFontMetrics();
			return vertical ? Dialog.convertVerticalDLUsToPixels(fm, dlus)
					: Dialog.convertHorizontalDLUsToPixels(fm, dlus);
		} finally {
			gc.dispose();
		}
	}

	/**
	 * @return every descendant of the composite that is of the type, in depth-first order
	 */
	public static Control[] getChildren(Composite parent, Class<? extends Control> type) {
		List<Control> found = new ArrayList<>();
		collect(parent, type, found);
		return found.toArray(new Control[found.size()]);
	}

	private static void collect(Composite parent, Class<? extends Control> type, List<Control> found) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				found.add(child);
			if (child instanceof Composite)
				collect((Composite)child, type, found);
		}
	}
}
