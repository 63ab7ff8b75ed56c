/*
 * Wraps a JFace structured selection of diff nodes. It can be built from nothing, one node, a node
 * array, or any IStructuredSelection, which is first copied into a typed array. It can read back
 * either the nodes or each node's element for a given Role.
 */
package com.garmedor.structure;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.IStructElement;
import com.garmedor.script.Role;

import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Selection whose elements are all IDiffNode. The array helpers cast each element and throw
 * ClassCastException for any other type.
 */
public class StructureMergeSelection extends StructuredSelection {

	/**
	 * Sizes the array from size() and fills it in iteration order, so an empty selection gives an
	 * empty array.
	 */
	private static IDiffNode[] toNodeArray(final IStructuredSelection selection) {
		final IDiffNode[] array = new IDiffNode[selection.size()];
		int i = 0;
		for (final Iterator iter = selection.iterator(); iter.hasNext();) {
			array[i++] = (IDiffNode) iter.next();
		}
		return array;
	}

	public StructureMergeSelection() {
		super();
	}

	public StructureMergeSelection(final IDiffNode node) {
		super(node);
	}

	public StructureMergeSelection(final IDiffNode[] nodes) {
		super(nodes);
	}

	public StructureMergeSelection(final IStructuredSelection selection) {
		this(toNodeArray(selection));
	}

	/**
	 * Gives one entry per selected node, in selection order, holding that node's element for the
	 * given role. Here i and j always advance together.
	 */
	public IStructElement[] getElements(final Role role) {
		final Object[] objects = this.toArray();
		final IStructElement[] elements = new IStructElement[objects.length];
		int i = 0;
		for (int j = 0; j < objects.length; j++) {
			final IDiffNode node = (IDiffNode) objects[j];
			elements[i++] = node.getElement(role);
		}

		return elements;
	}

	public IDiffNode[] toMergeTreeNodeArray() {
		return toNodeArray(this);
	}
}
