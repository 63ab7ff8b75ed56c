/*
 * Decorates labels in the structure delta view by passing every image through the view input's
 * dimImage, and leaves text undecorated, since a null from decorateText means no text decoration
 * in JFace. No property is reported as affecting the decoration.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.structure.ui.StructDeltaView;

import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public class StructViewLabelDecorator implements ILabelDecorator {
	private StructDeltaView sdView;

	public StructViewLabelDecorator(StructDeltaView structView) {
		sdView = structView;
	}

	public void dispose() {
	}

	public Image decorateImage(final Image image, Object element) {
		return sdView.getInput().dimImage(image);
	}

	public String decorateText(String text, Object element) {
		return null;
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void addListener(ILabelProviderListener listener) {
		// Any caller that tries to register or remove a listener gets an
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("StructViewLabelDecorator#addListener");
	}

	public void removeListener(ILabelProviderListener listener) {
		throw new UnsupportedOperationException("StructViewLabelDecorator#removeListener");
	}

}
