package com.garmedor.ui;

import org.eclipse.swt.graphics.RGB;

/**
 * The colours of the kinds of difference in the light theme, used where the theme defines none.
 */
public final class SemanticDefaults {

	public static final RGB LIGHT_ADDITION = new RGB(80, 170, 70);
	public static final RGB LIGHT_DELETION = new RGB(215, 70, 60);
	public static final RGB LIGHT_CHANGE = new RGB(60, 120, 215);

	private SemanticDefaults() {
	}
}
