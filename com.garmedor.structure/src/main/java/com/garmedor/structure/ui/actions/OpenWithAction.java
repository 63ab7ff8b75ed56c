/*
 * Opens the single valid selected resource with the program the operating system associates with
 * its extension, while update relabels the action with that program's name and, where possible,
 * its icon.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.resources.FileResource;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.ui.StructDeltaView;
import com.norvabex.io.FileUtil;
import com.norvabex.util.OS;

import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.program.Program;

public class OpenWithAction extends StructAction {
	
	public OpenWithAction(StructDeltaView viewer, ResourceBundle bundle) {
		super(viewer, bundle);
		setId("openWith");
	}
	
	/**
	 * Captured once the superclass constructor has returned, so update can restore the original
	 * label when no program matches the extension.
	 */
	private String defaultText = getText();
	
	@Override
	public void run() {
		Role[] role = new Role[1];
		// getSingleValidNode fills role[0] with the side the node was found on; run relies on
		// update having enabled the action, which needs a non-null node.
		IDiffNode node = ShowInAction.getSingleValidNode(structView(), role);
		IResource resource = (IResource)node.getElement(role[0]);
		Program.launch(resource.getUri());
	}
	
	@Override
	public void update() {
		Role[] role = new Role[1];
		IDiffNode node = ShowInAction.getSingleValidNode(structView(), role);
		if (node == null) {
			setEnabled(false);
			return;
		}
		IResource resource = (IResource) node.getElement(role[0]);
		// Example: if an extension maps to a program, the label becomes the bound sub-text with
		// its name; otherwise the default label returns and the icon is cleared.
		FileUtil.ProgramInfo program = FileUtil.getImageFromExtension(resource.getExtension(), FileResource.getImageSize());
		if (program != null) {
			setText(NLS.bind(StructMsg.OpenWithAction_subText, program.name));
			// no icon on Cocoa or if image is null or disposed
			if (!OS.COCOA && program.image != null && !program.image.isDisposed()) {
				setImageDescriptor(ImageDescriptor.createFromImage(program.image));
			}
			else {
				setImageDescriptor("");
			}
		}
		else {
			setText(defaultText);
			setImageDescriptor(""); // no icon
		}
		setEnabled(true);
	}
}
