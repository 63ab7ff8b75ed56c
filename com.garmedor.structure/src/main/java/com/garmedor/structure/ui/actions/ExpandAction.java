package com.garmedor.structure.ui.actions;

import com.garmedor.DeltaDocListener;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.ui.StructDeltaView;
import com.norvabex.util.ArrayListUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Action for expanding nodes contextually or for a specific Expand type.
 */
public class ExpandAction extends StructAction {
	private final Expand expand;
	private final DeltaDocListener onDiffDoc;
	
	
	public ExpandAction(StructDeltaView structView, ResourceBundle bundle, Expand type) {
		super(structView, bundle, "Expand"+type+"Action.");
		setId(type.actionId());
		expand = type;
		// Enabled state is re-evaluated when a comparison starts or finishes, and when the
		// document changes.
		onDiffDoc = new DeltaDocListener(structView()) {
			@Override protected void comparing() {
				ExpandAction.this.update();
			}
			@Override protected void diffDocChanged(IDeltaDoc oldValue, IDeltaDoc newValue) {
				ExpandAction.this.update();
			}
			@Override protected void done() {
				ExpandAction.this.update();
			}
		};
	}
	
	@Override
	public void dispose() {
		// The listener is detached first; super.dispose() runs in finally even if that throws.
		try {
			onDiffDoc.dispose();
		} finally {
			super.dispose();
		}
	}

	/**
	 * Iterative depth-first walk that uses the list as a stack, with expandableCount tracking its
	 * size. For the Diffs types identical nodes are skipped with their whole subtree, and leaves
	 * are never toggled.
	 */
	private void expandChildren(IDiffNode topNode, boolean expand) {
		ArrayList<IDiffNode> expandables = new ArrayList<IDiffNode>();

		expandables.add(topNode);
		int expandableCount = expandables.size();

		while (expandableCount > 0) {
			Object expandable = expandables.remove(--expandableCount);
			IDiffNode node = (IDiffNode)expandable;
			if (node.isSame() && (this.expand == Expand.DIFFS || this.expand == Expand.DIFFS_IN_SEL)) continue;
			
			IDiffNode[] children = node.getChildren(true);
			if (children.length > 0) {
				node.setExpanded(expand);
				ArrayListUtil.addAll(expandables, children, true);
				expandableCount += children.length;
			}
		}
	}
	
	@Override
	public void run() {
		IStructDeltaModel sdModel = deltaModel();
		IDiffNode topNode = getTopNode(!expand.isContextual());
		try {
			sdModel.enableUpdate(false);
			// A whole-tree expand or collapse from the root goes straight to setExpanded. Any
			// other top node is walked node by node.
			if ((expand == Expand.ALL || expand == Expand.COLLAPSE_ALL) && sdModel != null && topNode.equals(sdModel.getRoot())) {
				StructDeltaModel.setExpanded(topNode, expand.isExpand());
			} else {
				// When expanding, the top node is first set collapsed, so that expandChildren
				// opens only the nodes with children that it walks.
				if (expand.isExpand()) StructDeltaModel.setExpanded(topNode, false);
				expandChildren(topNode, expand.isExpand());
			}
		} finally {
			sdModel.enableUpdate(true);
		}
	}

	
	@Override
	public void update() {
		// Contextual types depend on the first selected node only. They are disabled for an empty
		// selection or a node without structure children.
		if (expand.isContextual()) {
			List<IDiffNode> selected = deltaModel().getSelected();
			if (selected.isEmpty()) { 
				setEnabled(false);
			} else {
				boolean enabled = false;
				IDiffNode node = selected.get(0); 
				if (node.isStructure() && node.hasChildren()) {
					// disable for leaf nodes
					enabled = true;
				}
				setEnabled(enabled);
			}
		} else {
			setEnabled(true);
		}
	}
}
