package com.garmedor.structure;

import com.garmedor.IStructElement;
import com.norvabex.util.IDisposable;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Compares one structure element with the elements of the other sides: children of the sides are
 * paired when their comparators are equal (equals and hashCode).
 */
public interface IStructComparator extends IDisposable {

	/**
	 * Returns the element this comparator stands for.
	 */
	IStructElement getElement();

	/**
	 * Returns the comparators of the element's children, empty for an element without children.
	 *
	 * @param pm the monitor of the listing, may be null
	 * @throws IOException when the children cannot be listed
	 */
	IStructComparator[] getChildren(IProgressMonitor pm) throws IOException;
}
