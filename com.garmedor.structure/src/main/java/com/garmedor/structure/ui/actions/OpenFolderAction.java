/*
 * A dropdown that opens a folder either locally or remotely. Each menu entry records its kind
 * through setShowLocalAction, so a plain click on the button repeats the kind chosen last.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.ui.DeltaView;
import com.garmedor.ui.actions.OpenDropDownMenuAction;

import org.eclipse.jface.action.IAction;

/**
 * Action allowing to choose between local/remote folder opening.
 */
public class OpenFolderAction extends OpenDropDownMenuAction {
	
	public OpenFolderAction(DeltaView view) {
		super(view);
		setId("openMB");
	}

	@Override
	protected IAction[] getMenuActions() {
		// Built once and cached. Index 0 is local and index 1 is remote, and run relies on that
		// order.
		if (actions == null) {
			actions = new IAction[2]; 
			actions[0] = new OpenLocalFolderAction(view) {
				@Override public void run() {
					super.run();
					OpenFolderAction.this.setShowLocalAction(true);
				}
			}; 
			actions[1] = new OpenRemoteFolderAction(view) {
				@Override public void run() {
					super.run();
					OpenFolderAction.this.setShowLocalAction(false);
				}
			}; 
		}		
		return actions;
	}

	@Override
	public void run() {
		IAction[] actions = getMenuActions();
		if (shouldShowLocalAction()) {
			actions[0].run();
	
		} else {
			actions[1].run();
		}
	}
}
