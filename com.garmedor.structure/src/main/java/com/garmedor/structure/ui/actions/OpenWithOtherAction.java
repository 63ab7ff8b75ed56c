/*
 * Lets the user pick an editor in a dialog for the single valid selected resource and launches it
 * on the resource's uri. Enablement needs only that such a node exists, so update passes null
 * instead of a role holder.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.ui.dialogs.ChooseEditorDialog;
import com.garmedor.structure.ui.StructDeltaView;

import java.io.IOException;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.internal.registry.EditorDescriptor;

public class OpenWithOtherAction extends StructAction {

	public OpenWithOtherAction(StructDeltaView viewer, ResourceBundle bundle) {
		super(viewer, bundle);
		setId("openWithOther");
	}

	@Override
	public void run() {
		Role[] role = new Role[1];
		IDiffNode node = ShowInAction.getSingleValidNode(structView(), role);
		IResource resource = (IResource)node.getElement(role[0]);
		ChooseEditorDialog dialog = new ChooseEditorDialog(structView().getControl().getShell());
		dialog.setMessage(NLS.bind(StructMsg.ChooseEditor_hint, resource.getName()));
		if (dialog.open() == Window.OK) {
			EditorDescriptor editor = (EditorDescriptor) dialog.getSelectedEditor();
			// A descriptor with a system program runs it directly and returns; otherwise its file
			// name is started as a process with the uri as the only argument.
			if (editor.getProgram() != null) {
				editor.getProgram().execute(resource.getUri());
				return;
			}
			// A program picked with Browse... has its file name and no system program.
			try {
				new ProcessBuilder(editor.getFileName(), resource.getUri()).start();
			} catch (IOException e) {
				// A failed process start is shown as an error dialog with the exception message
				// instead of propagating.
				MessageDialog.openError(structView().getControl().getShell(), StructMsg.ChooseEditor_title, e.getMessage());
			}
		}
	}

	@Override
	public void update() {
		setEnabled(ShowInAction.getSingleValidNode(structView(), null) != null);
	}
}
