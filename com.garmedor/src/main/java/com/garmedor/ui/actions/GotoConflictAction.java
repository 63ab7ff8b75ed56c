package com.garmedor.ui.actions;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.ui.DeltaView;
import com.norvabex.eclipse.util.Goto;

import java.util.List;
import java.util.ResourceBundle;

/**
 * Selects the next or the previous conflict of a three-way comparison view (an item that both
 * other sides changed against the reference), expanding the folders that hide it; enabled while
 * there is one. The texts come from the bundle prefix <code>GotoNextConflictAction.</code> or
 * <code>GotoPreviousConflictAction.</code>.
 */
public class GotoConflictAction extends GotoDeltaAction {

	/**
	 * @param bundle the bundle of the texts; the images are those of the view's plug-in
	 * @param go the direction
	 * @param view the view whose conflicts are visited
	 * @param global whether the action is the view's handler of the window's global action of that
	 *            id (with its key binding) rather than a button or menu item of the view
	 */
	public GotoConflictAction(ResourceBundle bundle, Goto go, DeltaView view, boolean global) {
		super(bundle, go, view, global, "Conflict"); //$NON-NLS-1$
	}

	/**
	 * Visits the items in the model's order. Without a selection the search starts at the first
	 * item (next) or the last one (previous), which may itself be the hit; with a selection it
	 * starts after the last selected item (next) or before the first one (previous). Folders are
	 * not stopped at.
	 */
	@Override
	protected boolean gotoDelta(IStructDeltaModel sdModel, boolean queryOnly) {
		List<IDiffNode> nodes = sdModel.getAllDeltas();
		if (nodes.isEmpty()) {
			return false;
		}
		boolean next = direction() == Goto.NEXT;
		List<IDiffNode> selNodes = sdModel.getSelected();
		int ix;
		if (selNodes.isEmpty()) {
			ix = next ? 0 : nodes.size() - 1;
		} else {
			ix = nodes.indexOf(selNodes.get(next ? selNodes.size() - 1 : 0));
			ix = ix < 0 ? (next ? 0 : nodes.size() - 1) : ix + (next ? 1 : -1);
		}
		for (; ix >= 0 && ix < nodes.size(); ix += next ? 1 : -1) {
			IDiffNode node = nodes.get(ix);
			if (node.isConflict() && !node.isStructure()) {
				if (!queryOnly) {
					for (IDiffNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
						if (!parent.isExpanded()) {
							parent.setExpanded(true);
						}
					}
					node.setSelected(true, false);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public void update() {
		IStructDeltaModel sdModel = structModel();
		setEnabled(sdModel != null && sdModel.isThreeWay() && !sdModel.isEmpty() && gotoDelta(sdModel, true));
	}
}
