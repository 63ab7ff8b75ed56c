package com.garmedor.structure.ui.actions;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.structure.ui.StructDeltaController;
import com.garmedor.structure.ui.StructDeltaView;
import com.norvabex.ui.swt.KeyUtil;

import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;

/**
 * Select by difference-kind action and ALL action.<br>
 * Selects nodes and set expand-mode according to the filter (kind).<br>
 * Note :<br>
 *  the decorated SELECT action is called {@code Select..Action} (Adds, Deletes), while the decorated SHOW 
 *  action is called {@code Show..Action}.
 */
public class SelectAction extends StructAction {
	
	/**
	 * Select kind fixed at construction; it decides what is selected and which expand action
	 * follows.
	 */
	private final Select select;
	
	public SelectAction(StructDeltaView viewer, ResourceBundle bundle, Select type) {
		super(viewer, bundle, "Select" + type + "Action.");
		setId(type.actionId());
		if (type == Select.ALL) {
			setActionDefinitionId("org.eclipse.ui.edit.selectAll");
		}
		select = type;
	}
	
	/**
	 * Run the selection; with the MOD1 key pressed the previous selection is kept.
	 */
	public void runWithEvent(Event event) {
		boolean keepOld = KeyUtil.hasMask(event, SWT.MOD1);
		boolean contextual = select.isContextual();
		// Contextual kinds act on the current selection, so update() disables them when nothing is
		// selected.
		IDiffNode topNode = getTopNode(!contextual);
		StructDeltaView sdView = structView();
		StructDeltaController sdController = sdView.controller();
		IStructDeltaModel sdModel = deltaModel();
		// Default expand action for difference kinds; the ALL branch switches to the ALL variants.
		String actId = contextual ? Expand.DIFFS_IN_SEL.actionId() : Expand.DIFFS.actionId();
		if (select == Select.ALL) {
			// Selects the children of the top node rather than the top node itself.
			sdModel.select(sdModel.getChildren(topNode), keepOld);
			actId = contextual ? Expand.ALL_IN_SEL.actionId() : Expand.ALL.actionId();
		}
		else if (select.isDiffs()) {
			// select all differences under top-node
			sdModel.select(topNode, Delta.Kind.SAME, true, keepOld);
		}
		else if (select.isInverted()) {
			// invert selection under top-node
			sdModel.invertSelected(topNode);
		}
		else {
			// select same kind under top-node
			sdModel.select(topNode, select.deltaKind(), false, keepOld);
		}
		IAction actExpand = sdController.getAction(actId);
		// A missing expand action skips the reveal, but the Ref-Tree is still redrawn.
		if (actExpand != null) {
			// expand : reveal nodes
			actExpand.run();
		}
		// redraw the Ref-Tree
		sdView.treeView(Role.REF).redrawNow();
	}
	
	@Override
	public void update() {
		if (select.isContextual()) {
			List<IDiffNode> selNodes = deltaModel().getSelected();
			setEnabled(!selNodes.isEmpty());
		}
		else {
			setEnabled(true);
		}
	}
}
