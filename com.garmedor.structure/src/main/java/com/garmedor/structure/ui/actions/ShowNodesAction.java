/*
 * Dropdown toolbar action whose menu lists the view's filters for same, added, deleted, newer and
 * older nodes. Each entry is looked up by id in the view's controller, which must be a
 * StructDeltaController or the cast fails.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.interfaces.IDeltaView;
import com.garmedor.interfaces.INodeFilter;
import com.garmedor.structure.ui.StructDeltaController;
import com.garmedor.ui.actions.DropdownMenuAction;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchWindow;

public class ShowNodesAction extends DropdownMenuAction {
	public ShowNodesAction(ResourceBundle bundle, IWorkbenchWindow window) {
		super(bundle, "ShowNodesAction.", window, true); //$NON-NLS-1$
		setId("showNodes"); //$NON-NLS-1$
	}
	@Override
	protected List<IAction> getMenuActions() {
		// The list is presized to the number of filter criteria, and the five entries below are
		// added in fixed menu order.
		List<IAction> actions = new ArrayList<>(INodeFilter.Criterion.values().length);
		IDeltaView dView = deltaView();
		StructDeltaController controller = (StructDeltaController) dView.controller();
		actions.add(controller.getAction("showSame")); //$NON-NLS-1$
		actions.add(controller.getAction("showAdded")); //$NON-NLS-1$
		actions.add(controller.getAction("showDeleted")); //$NON-NLS-1$
		actions.add(controller.getAction("showNewer")); //$NON-NLS-1$
		actions.add(controller.getAction("showOlder")); //$NON-NLS-1$
		return actions;
	}
}
