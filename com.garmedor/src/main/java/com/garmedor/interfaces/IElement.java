package com.garmedor.interfaces;

import org.eclipse.swt.graphics.Image;

/**
 * An element shown in a view: a name and an image.
 */
public interface IElement {

	/** The image of the element, or null. */
	Image getImage();

	/** The name of the element. */
	String getName();
}
