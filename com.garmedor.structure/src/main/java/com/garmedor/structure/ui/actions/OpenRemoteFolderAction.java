/*
 * Remote-folder variant of the open action: it supplies no menu actions, and its run delegates to
 * the inherited run(false).
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.Msg;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.actions.OpenRemoteAction;

import org.eclipse.jface.action.IAction;

/**
 * Action for opening a remotely selected directory.
 */
public class OpenRemoteFolderAction extends OpenRemoteAction {
	
	public OpenRemoteFolderAction(DeltaView view) {
		super(GarmeDorPlugin.getPluginId(), Msg.constructedKeyBundle(), "OpenRemoteFolderAction.", view);
	}

	@Override
	protected IAction[] getMenuActions() {
		return null;
	}

	@Override
	public void run() {
		run(false);
	}
}
