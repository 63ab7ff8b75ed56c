/*
 * Sets the last-modified time of the selected resources on the focused side, either to a date
 * picked in a dialog or to the time of the same node's resource on a source side chosen there. run
 * applies that choice to each selected node under a busy cursor, collects the nodes whose date
 * changed and recompares only those. update enables the action when some selected resource on the
 * focused side is not on FTP and the focused input is not a snapshot.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.Capability;
import com.garmedor.IStructElement;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.internal.ui.dialogs.SetDateModifiedDialog;
import com.garmedor.structure.ui.StructDeltaView;
import com.norvabex.io.VfsUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

public class SetDateModifiedAction extends StructAction {
	private static final Logger LOG = LoggerFactory.getLogger(SetDateModifiedAction.class);
	
	public SetDateModifiedAction(StructDeltaView viewer, ResourceBundle bundle) {
		super(viewer, bundle, null, 1, Capability.FOLDER_FILE_OPS);
		setId("com.garmedor.structure.setDateModified");
	}
	
	@Override
	public void run() {
		StructDeltaView sdView = structView();
		final Role focusRole = sdView.getFocusRole();
		Shell shell = sdView.getControl().getShell();
		final SetDateModifiedDialog dialog = new SetDateModifiedDialog(shell, sdView);
		if (dialog.open() == Window.OK) {
			// The selection is read after the dialog closes, so it is what is selected when OK is
			// pressed.
			final List<IDiffNode> selNodes = selectedNodes();
			final Set<IDiffNode> changed = new HashSet<>(selNodes.size());
			// showWhile runs the loop on the calling thread with a busy cursor, so changed is
			// complete before the recompare below.
			BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
				@Override
				public void run() {
					for (IDiffNode selNode : selNodes) {
						if (setDateModified(selNode, focusRole, dialog)) {
							changed.add(selNode);
						}
					}
				}
			});
			// When no date was set, an empty set is passed.
			sdView.deltaModel().recompare(changed, true);
		}
	}
	
	private boolean setDateModified(IDiffNode node, Role focusRole, SetDateModifiedDialog dialog) {
		IResource resource = (IResource) node.getElement(focusRole);
		if (resource == null) {
			// node has no element on the focused side
			return false;
		}
		// Stays false if the source side has no resource or setLastModifiedTime throws, so such a
		// node is neither updated nor recompared.
		boolean dateChanged = false;
		boolean copyDate = dialog.useCopyDate();
		try {
			if (copyDate) {
				Role srcRole = dialog.sourceRole();
				assert srcRole != focusRole;
				IStructElement srcElement = node.getElement(srcRole);
				if (srcElement instanceof IResource) {
					long srcDate = ((IResource) srcElement).getLastModifiedTime();
					resource.setLastModifiedTime(srcDate);
					dateChanged = true;
				}
			}
			else {
				// date chosen in the dialog
				long selDate = dialog.selectedDate();
				resource.setLastModifiedTime(selDate);
				dateChanged = true;
			}
		}
		catch (IOException ex) {
			// The failure is only logged; no message is shown and the remaining nodes are still
			// processed.
			LOG.error("setDateModified() failed: ", ex);
		}
		if (dateChanged) {
			// update the node with the changed resource
			node.update(resource, true);
		}
		return dateChanged;
	}
	
	@Override
	public void update() {
		StructDeltaView sdView = structView();
		List<IDiffNode> selNodes = sdView.deltaModel().getSelected();
		Role target = sdView.getFocusRole();
		boolean enabled = false;
		if (target != null) {
			// enable if any selected resource on the focused side is not on FTP
			for (IDiffNode node : selNodes) {
				// Example: with one selected resource on ftp and one local, the local one enables
				// the action; later nodes cannot turn it off again.
				IResource resource = (IResource) node.getElement(target);
				if (resource != null) {
					String uri = resource.getUri();
					// not supported for FTP
					if (!VfsUtil.getScheme(uri).equals("ftp")) {
						enabled = true;
					}
				}
			}
		}
		if (enabled) {
			// snapshots cannot be modified
			enabled = !((IDoc) sdView.getInputs().get(target)).isSnapshot();
		}
		setEnabled(enabled);
	}
}
