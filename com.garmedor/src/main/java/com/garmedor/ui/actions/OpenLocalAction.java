package com.garmedor.ui.actions;

import com.garmedor.Msg;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UriChooser;
import com.norvabex.ui.OSDirectoryDialog;

import java.io.File;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;

/**
 * Chooses a local folder for the focused side of a comparison view (the first side when none has
 * the focus) in the system's folder dialog, and puts it in that side's location, which compares
 * the view anew.
 */
public class OpenLocalAction extends ResourceAction {

	/** The view whose sides the action chooses. */
	protected final DeltaView view;

	public OpenLocalAction(String pluginId, ResourceBundle bundle, String prefix, DeltaView view) {
		super(pluginId, bundle, prefix, IAction.AS_PUSH_BUTTON);
		this.view = view;
	}

	/**
	 * @return the side with the focus, else the first side
	 */
	static Role targetRole(DeltaView view) {
		Role role = view.getFocusRole();
		return role != null ? role : view.roles().iterator().next();
	}

	@Override
	public void run() {
		Role role = targetRole(view);
		UriChooser uriChooser = view.uriChooserBoss().uriChooser(role);
		DirectoryDialog dlg = new OSDirectoryDialog(view.getShell(), SWT.OPEN);
		dlg.setText(NLS.bind(Msg.OpenLocalAction_title, role.getDisplayName(view.isThreeWay())));
		// The dialog starts at the side's folder, or at the folder of its file.
		File file = new File(uriChooser.getText());
		if (file.isDirectory()) {
			dlg.setFilterPath(file.getPath());
		} else if (file.isFile()) {
			dlg.setFilterPath(file.getParent());
		}
		String path = dlg.open();
		if (path != null) {
			uriChooser.updateUriInfo(new UriInfo(path), false, false, false);
		}
	}
}
