package com.garmedor.structure.ui.actions;

import com.garmedor.Capability;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IDoc;
import com.garmedor.script.Role;
import com.garmedor.structure.ui.StructDeltaView;

import java.util.ResourceBundle;

/**
 * Rename selected file or folder.
 * <i>Note:</i> enabled only when the focused tree holds the single selected node.
 */
public class RenameAction extends StructAction {
	
	public RenameAction(StructDeltaView viewer, ResourceBundle bundle) {
		super(viewer, bundle, null, 1, Capability.FOLDER_FILE_OPS);
		setId("com.garmedor.structure.rename");
		setActionDefinitionId("com.garmedor.ui.edit.rename");
	}
	
	@Override
	public void run() {
		// rename the selection through the Ref-Tree controller
		structView().treeView(Role.REF).controller().renameSelected();
	}
	
	@Override
	public void update() {
		StructDeltaView sdView = structView();
		Role target = sdView.getFocusRole();
		Role[] role = new Role[1];
		IDiffNode singleNode = ShowInAction.getSingleValidNode(sdView, role);
		// Enabled only when the focused side is the side of the single valid node and the deletion
		// rules allow it.
		boolean enabled = target == role[0] && singleNode != null && DeleteSelectedAction.canEnable(deltaModel());
		if (enabled) {
			// Snapshots cannot be renamed; the cast assumes getInputs() maps each role to an IDoc.
			enabled = !((IDoc) sdView.getInputs().get(target)).isSnapshot();
		}
		setEnabled(enabled);
	}
}
