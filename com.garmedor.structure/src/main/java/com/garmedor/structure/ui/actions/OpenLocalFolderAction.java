/*
 * Opens a native directory dialog titled for the focused role. The dialog starts at the folder
 * named by that role's current URI text, and the chosen folder is handed back to the role's URI
 * chooser.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.Msg;
import com.garmedor.UriInfo;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.UriChooser;
import com.garmedor.ui.actions.OpenLocalAction;
import com.norvabex.StringUtil;
import com.norvabex.ui.OSDirectoryDialog;

import java.io.File;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;

public class OpenLocalFolderAction extends OpenLocalAction {

	public OpenLocalFolderAction(DeltaView view) {
		super(GarmeDorPlugin.getPluginId(), Msg.constructedKeyBundle(), "OpenLocalFolderAction.", view);
	}

	@Override
	public void run() {
		Role role = view.getFocusRole();
		DirectoryDialog dlg = new OSDirectoryDialog(UiUtil.getActiveWindowShell(), SWT.OPEN);
		dlg.setText(NLS.bind(StructMsg.StructView_selectFolder, role.getDisplayName(view.isThreeWay())));

		UriChooser uriChooser = view.uriChooserBoss().uriChooser(role);
		File file = new File(uriChooser.getText()); 
		String path;
		// A file path starts the dialog in its parent folder (for example, /a/b/c.txt starts in
		// /a/b). An existing directory is used as is. Anything else gives no starting folder.
		if (file.isFile()) {
			path = file.getParent();
		} else if (file.isDirectory()) {
			path = file.getPath();
		} else {
			path = null;
		}
		if (!StringUtil.isEmpty(path)) {
			dlg.setFilterPath(path);
		}
		path = dlg.open();
		// The dialog returns null when it is cancelled, and the chooser is left unchanged.
		if (path != null) {
			uriChooser.updateUriInfo(new UriInfo(path), false, false, false);
		}
	}
}
