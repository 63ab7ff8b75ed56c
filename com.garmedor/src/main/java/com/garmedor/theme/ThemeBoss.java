package com.garmedor.theme;

import com.garmedor.interfaces.IColorProvider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Gives the colours of the current theme for a display: the list colours of the system, which
 * follow its light or dark appearance.
 */
public class ThemeBoss {

	/** The theme boss of the program; App.themeBoss() hands out the same one. */
	public static final ThemeBoss INSTANCE = new ThemeBoss();

	private final Map<Display, IColorProvider> providers = new HashMap<>();

	public ThemeBoss() {
	}

	/**
	 * @return the colours of the theme on the display
	 */
	public synchronized IColorProvider getColorProvider(final Display display) {
		IColorProvider provider = providers.get(display);
		if (provider == null) {
			provider = new IColorProvider() {
				@Override
				public Color getColor(ColorId id) {
					switch (id) {
					case DefaultBackground:
						return display.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
					case DefaultForeground:
					default:
						return display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
					}
				}
			};
			providers.put(display, provider);
			display.disposeExec(() -> forget(display));
		}
		return provider;
	}

	private synchronized void forget(Display display) {
		providers.remove(display);
	}
}
