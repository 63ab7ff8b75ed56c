/*
 * Opens the operating system's handler on the folder of the one selected node of a structure delta
 * view. getSingleValidNode finds that node and the role whose element is a resource. update uses
 * it only as an enabled test, while run also reads back the role to fetch the resource and launch
 * its folder URI.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.IStruct;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.UIMsg;
import com.norvabex.util.OS;

import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.program.Program;

public class ShowInAction extends StructAction {
	/**
	 * Returns the selected node only when exactly one node is selected and some role maps it to an
	 * IResource. The focus role is tried first, then the view's roles in the set's iteration
	 * order. When validRole is non-null and non-empty, the matching role is stored in slot 0, so
	 * pass null just to test.
	 */
	public static IDiffNode getSingleValidNode(StructDeltaView sdView, Role[] validRole) {
		IStructDeltaModel sdModel = sdView.deltaModel();
		List<IDiffNode> selNodes = sdModel.getSelected();
		if (selNodes.size() != 1) {
			return null;
		}
		IDiffNode node = selNodes.get(0);
		// first, try the focus role
		Role focusRole = sdView.getFocusRole();
		if (focusRole != null) {
			Object element = node.getElement(focusRole);
			if (element instanceof IResource) {
				if (validRole != null && validRole.length > 0) {
					validRole[0] = focusRole;
				}
				return node;
			}
		}
		// then try all the roles
		Set<Role> roles = sdView.roles();
		for (Role role : roles) {
			Object element = node.getElement(role);
			if (element instanceof IResource) {
				if (validRole != null && validRole.length > 0) {
					validRole[0] = role;
				}
				return node;
			}
		}
		return null;
	}

	public ShowInAction(StructDeltaView sdView, ResourceBundle bundle) {
		super(sdView, GarmeDorPlugin.getPluginId(), UIMsg.constructedKeyBundle(), "ShowInAction.", IAction.AS_PUSH_BUTTON); //$NON-NLS-1$
		// Label and tooltip keys get the OS resource suffix appended, so each platform's text is
		// looked up under its own key; icons are set only when OS.OSX is false.
		setText(UIMsg.constructedKeyBundle().getString("ShowInAction.label." + OS.resourceSuffix())); //$NON-NLS-1$
		setToolTipText(UIMsg.constructedKeyBundle().getString("ShowInAction.tooltip." + OS.resourceSuffix())); //$NON-NLS-1$
		if (!OS.OSX) {
			setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.SHOW_IN()));
			setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.SHOW_IN_DL()));
		}
		this.setId("showIn"); //$NON-NLS-1$
	}
	@Override
	public void run() {
		// A one-slot array lets getSingleValidNode hand back the role it matched along with the
		// node.
		Role[] role = {null};
		IDiffNode node = getSingleValidNode(structView(), role);
		IResource resource = (IResource) node.getElement(role[0]);
		// A structure resource is opened as the folder itself, any other resource opens its
		// parent, and a resource with no parent opens nothing.
		IResource folder = (resource instanceof IStruct) ? resource : resource.getParent(); // if IStruct, use it as a folder
		if (folder != null) {
			Program.launch(folder.getUri());
		}
	}
	@Override
	public void update() {
		setEnabled(getSingleValidNode(structView(), null) != null);
	}

}
