package com.garmedor.interfaces;

import org.eclipse.swt.graphics.Color;

/**
 * Gives the colours of the current theme.
 */
public interface IColorProvider {

	/**
	 * The colours a provider gives.
	 */
	enum ColorId {
		DefaultBackground, DefaultForeground
	}

	/** The colour of id; owned by the provider, not to be disposed. */
	Color getColor(ColorId id);
}
