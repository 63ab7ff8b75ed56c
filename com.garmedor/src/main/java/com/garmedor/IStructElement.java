package com.garmedor;

import com.garmedor.interfaces.IElement;

/**
 * An element of a structure (a file or folder of a folder tree, a node of a document structure),
 * with a name, an image, property values and the structure that holds it.
 */
public interface IStructElement extends IElement, IStructPropertyProvider {

	@Override
	String getName();

	/**
	 * The structure holding this element, or null for a root.
	 */
	IStruct getParent();

	/**
	 * Releases what the element holds; an element that holds nothing does nothing.
	 */
	default void dispose() {
		// nothing held
	}
}
