/*
 * A toolbar dropdown whose menu offers the controller's expand-diffs, expand-all and collapse-all
 * actions. A click on the button itself runs expand-diffs when that action is enabled, and
 * otherwise opens the menu.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.structure.ui.StructDeltaController;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.actions.DropdownMenuAction;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action for expanding the node hierarchy.
 */
public class ExpandNodesAction extends DropdownMenuAction {
	
	public ExpandNodesAction(ResourceBundle bundle, IWorkbenchWindow window) {
		super(bundle, "ExpandNodesAction.", window);
		
		setId("expandNodes");
	}
	
	@Override
	protected StructDeltaView deltaView() {
		final DeltaView dView = super.deltaView();
		// Narrows the base view to a StructDeltaView; any other kind of view gives null.
		return (dView instanceof StructDeltaView) ? (StructDeltaView)dView : null;
	}
	
	@Override
	protected List<IAction> getMenuActions() {
		List<IAction> actions = new ArrayList<IAction>(4);
		final StructDeltaController ctrl = deltaView().controller();
		actions.add(ctrl.getAction("com.garmedor.structure.expandDiffs"));
		actions.add(ctrl.getAction("com.garmedor.structure.expandAll"));
		// A null entry is placed between the two expand actions and collapse-all.
		actions.add(null);
		actions.add(ctrl.getAction("com.garmedor.structure.collapseAll"));
		return actions;
	}
	
	@Override
	public boolean hasPrimaryAction() {
		// Reports a primary action, so runWithEvent handles the button click itself.
		return true;
	}
	
	@Override
	public void runWithEvent(Event event) {
		final StructDeltaController controller = deltaView().controller();
		final IAction action = controller.getAction("com.garmedor.structure.expandDiffs");
		// When expand-diffs is disabled, opening the dropdown lets the user pick another entry.
		if (action.isEnabled()) {
			action.run();
		} else {
			dropdownMenu(event);
		}
	}
}
