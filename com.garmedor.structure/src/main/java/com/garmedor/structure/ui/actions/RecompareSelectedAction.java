/*
 * Recompares the nodes selected in the delta model; copying the list into a set means a node
 * listed twice is recompared once, and an empty selection does nothing.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.structure.ui.StructDeltaView;

import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

public class RecompareSelectedAction extends StructAction {
	
	public RecompareSelectedAction(StructDeltaView viewer, ResourceBundle bundle) {
		super(viewer, bundle);
		setId("recompareSelected");
	}
	
	@Override
	public void run() {
		IStructDeltaModel sdModel = structView().deltaModel();
		List<IDiffNode> selNodes = sdModel.getSelected();
		if (selNodes.isEmpty()) {
			return;
		}
		sdModel.recompare(new HashSet<IDiffNode>(selNodes), true);
	}
}
