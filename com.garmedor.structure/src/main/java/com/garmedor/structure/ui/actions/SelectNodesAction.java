/*
 * Backs a dropdown for the structure view: the menu lists selection actions registered with the
 * controller, and a click on the button itself runs select-changed when that action is enabled,
 * otherwise it opens the menu.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.interfaces.IDeltaView;
import com.garmedor.structure.FolderActionId;
import com.garmedor.structure.ui.StructDeltaController;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.actions.DropdownMenuAction;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Calls select menu actions. Runs the select-changed action if enabled, else shows the menu.
 */
public class SelectNodesAction extends DropdownMenuAction {
	
	public SelectNodesAction(ResourceBundle bundle, IWorkbenchWindow window) {
		super(bundle, "SelectNodesAction.", window);
		setId("selectNodes");
	}
	
	@Override
	protected List<IAction> getMenuActions() {
		// Seven entries in menu order: five select actions, a null separator, then invert
		// selection.
		List<IAction> actions = new ArrayList<>(7);
		IDeltaView dView = deltaView();
		StructDeltaController controller = (StructDeltaController) dView.controller();
		actions.add(controller.getAction("com.garmedor.structure.selectChanged"));
		actions.add(controller.getAction("com.garmedor.structure.selectAdded"));
		actions.add(controller.getAction("com.garmedor.structure.selectDeleted"));
		actions.add(controller.getAction("com.garmedor.structure.selectDiffs"));
		actions.add(controller.getAction(FolderActionId.SELECT_ALL));
		actions.add(null); // separator
		actions.add(controller.getAction("com.garmedor.structure.invertSelection"));
		return actions;
	}
	
	/**
	 * Reports a primary action, which runWithEvent provides through select-changed.
	 */
	@Override
	public boolean hasPrimaryAction() {
		return true;
	}
	
	/**
	 * Call default menu action else show menu.
	 */
	@Override
	public void runWithEvent(Event event) {
		DeltaView dView = deltaView();
		DeltaActionController controller = dView.controller();
		// select-changed must be registered with the controller, as isEnabled is called on the
		// result without a null check.
		IAction action = controller.getAction("com.garmedor.structure.selectChanged");
		if (action.isEnabled()) {
			// default : select changed nodes
			action.runWithEvent(event);
		}
		else {
			dropdownMenu(event);
		}
	}
}
