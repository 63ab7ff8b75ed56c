package com.garmedor.ui.actions;

import com.garmedor.DeltaModel;
import com.garmedor.IStructElement;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IEditableStruct;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;

import java.io.IOException;
import java.util.List;

/**
 * The rule for copying or moving the selected items of a structure comparison from one side to
 * another.
 */
public final class CopyAction {

	private CopyAction() {
		// rules only
	}

	/**
	 * Whether the selection can be copied or moved. Some selected item must exist on the source
	 * side; with a destination, the nearest folder holding the item on that side must be
	 * writable, and a move also needs a writable folder holding the item on the source side.
	 *
	 * @param sdModel the model of the comparison
	 * @param move whether the items are moved rather than copied
	 * @param src the side copied from; <code>null</code> gives false
	 * @param dst the side copied to, <code>null</code> to ask only whether the selection has items
	 *            on the source side
	 */
	public static boolean shouldEnable(IStructDeltaModel sdModel, boolean move, Role src, Role dst) {
		if (sdModel == null || src == null || src == dst) {
			return false;
		}
		List<IDiffNode> selNodes = sdModel.getSelected();
		for (IDiffNode node : selNodes) {
			if (DeltaModel.isNullElement(node.getElement(src))) {
				continue;
			}
			if (dst == null) {
				return true;
			}
			IDiffNode parent = node.getParent();
			if (parent == null) {
				continue; // the roots are not copied
			}
			if (move && !isWritableStruct(parent.getElement(src))) {
				continue;
			}
			// The destination folder may be missing on that side; it is then made in the nearest
			// folder that exists there.
			IDiffNode dstParent = parent;
			while (dstParent != null && DeltaModel.isNullElement(dstParent.getElement(dst))) {
				dstParent = dstParent.getParent();
			}
			if (dstParent != null && isWritableStruct(dstParent.getElement(dst))) {
				return true;
			}
		}
		return false;
	}

	private static boolean isWritableStruct(IStructElement element) {
		if (!(element instanceof IEditableStruct)) {
			return false;
		}
		try {
			return !(element instanceof IResource) || ((IResource) element).canEverWrite();
		} catch (IOException e) {
			return false;
		}
	}
}
