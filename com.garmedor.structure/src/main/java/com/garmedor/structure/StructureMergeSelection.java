package com.garmedor.structure;

import com.garmedor.IMergeTreeNode;
import com.garmedor.IStructureElement;
import com.garmedor.Role;

import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Selection whose elements are all IMergeTreeNode. The array helpers cast each element and throw
 * ClassCastException for any other type.
 */
public class StructureMergeSelection extends StructuredSelection {

	private static IMergeTreeNode[] toNodeArray(final IStructuredSelection selection) {
		// Sized from size(), so an empty selection yields an empty array.
		final IMergeTreeNode[] array = new IMergeTreeNode[selection.size()];
		int i = 0;
		for (final Iterator iter = selection.iterator(); iter.hasNext();) {
			array[i++] = (IMergeTreeNode) iter.next();
		}
		return array;
	}

	public StructureMergeSelection() {
		super();
	}

	public StructureMergeSelection(final IMergeTreeNode node) {
		super(node);
	}

	public StructureMergeSelection(final IMergeTreeNode[] nodes) {
		super(nodes);
	}

	public StructureMergeSelection(final IStructuredSelection selection) {
		this(toNodeArray(selection));
	}

	/**
	 * One entry per node, in toArray() order, so index k pairs with node k.
	 */
	public IStructureElement[] getElements(final Role role) {
		final Object[] objects = this.toArray();
		final IStructureElement[] elements = new IStructureElement[objects.length];
		int i = 0;
		for (int j = 0; j < objects.length; j++) {
			final IMergeTreeNode node = (IMergeTreeNode) objects[j];
			elements[i++] = node.getElement(role);
		}

		return elements;
	}

	/**
	 * Builds a new array on each call.
	 */
	public IMergeTreeNode[] toMergeTreeNodeArray() {
		return toNodeArray(this);
	}
}
