/*
 * Makes the folder selected on the focused side the new root of that side by feeding its uri into
 * that side's uri chooser. Context-menu inclusion and enablement use different tests: a single
 * selected node that is a folder on any role is listed in the menu, while the action runs only
 * when the folder is on the focused role.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.IStructElement;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.UriChooser;
import com.garmedor.ui.UriChooserBoss;
import com.norvabex.io.FileType;

import java.util.List;
import java.util.ResourceBundle;

/**
 * Navigate to a folder : sets the selected folder as root of the focused side.
 */
public class SetAsRootFolderAction extends StructAction {
	
	public SetAsRootFolderAction(StructDeltaView sdView, ResourceBundle bundle) {
		super(sdView, bundle);
		setId("com.garmedor.structure.setAsRootFolder");
	}
	
	/**
	 * Example: a folder present only on the unfocused side passes here, so the entry appears, but
	 * update leaves it disabled.
	 */
	public boolean canAddToContextMenu() {
		IStructDeltaModel sdModel = structView().deltaModel();
		List<IDiffNode> selection = sdModel.getSelected();
		if (selection.size() != 1) {
			return false;
		}
		IDiffNode node = selection.get(0);
		for (Role role : structView().roles()) {
			IStructElement element = node.getElement(role);
			if (element instanceof IResource) {
				IResource resource = (IResource) element;
				if (resource.getType() == FileType.FOLDER) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns null for an empty or multiple selection, with no focused role, or when the focused
	 * side's element is missing or not a folder.
	 */
	private IDiffNode getSelectedFolderNode() {
		IStructDeltaModel sdModel = structView().deltaModel();
		List<IDiffNode> selection = sdModel.getSelected();
		if (selection.size() != 1) {
			return null;
		}
		IDiffNode node = selection.get(0);
		Role role = structView().getFocusRole();
		if (role == null) {
			return null;
		}
		IStructElement element = node.getElement(role);
		if (element instanceof IResource) {
			IResource resource = (IResource) element;
			if (FileType.FOLDER.equals(resource.getType())) {
				return node;
			}
		}
		return null;
	}
	
	@Override
	public void run() {
		IDiffNode selection = getSelectedFolderNode();
		if (selection != null) {
			StructDeltaView sdView = structView();
			UriChooserBoss uriBoss = sdView.uriChooserBoss();
			Role role = sdView.getFocusRole();
			// getSelectedFolderNode has just checked that this element is a folder resource on the
			// focused role, so the cast holds while focus is unchanged.
			IResource resource = (IResource) selection.getElement(role);
			UriChooser uriChooser = uriBoss.uriChooser(role);
			// The chooser's current uri info is copied with only the uri replaced, so that side's
			// other settings carry over to the new root.
			UriInfo uriInfo = uriChooser.uriInfo().cloneUpdateUri(resource.getUri(), false);
			uriChooser.updateUriInfo(uriInfo, false, false, false);
		}
	}
	
	@Override
	public void update() {
		setEnabled(getSelectedFolderNode() != null);
	}
}
