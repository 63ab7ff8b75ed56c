package com.garmedor.ui.actions;

import com.garmedor.Delta;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.ui.DeltaView;
import com.norvabex.eclipse.util.Goto;

import java.util.Collections;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Selects the next or the previous difference of a comparison view, expanding the folders that
 * hide it; enabled while there is one. The texts come from the bundle prefix
 * <code>GotoNextDeltaAction.</code> or <code>GotoPreviousDeltaAction.</code>.
 */
public class GotoDeltaAction extends ResourceAction implements IUpdate {

	private final Goto go;
	private final DeltaView view;

	/**
	 * @param bundle the bundle of the texts; the images are those of the view's plug-in
	 * @param go the direction
	 * @param view the view whose differences are visited
	 * @param global whether the action is the view's handler of the window's global action (Next
	 *            or Previous, with its key binding) rather than a button or menu item of the view
	 */
	public GotoDeltaAction(ResourceBundle bundle, Goto go, DeltaView view, boolean global) {
		this(bundle, go, view, global, "Delta"); //$NON-NLS-1$
		if (global) {
			boolean next = go == Goto.NEXT;
			setId((next ? ActionFactory.NEXT : ActionFactory.PREVIOUS).getId());
			setActionDefinitionId(
					next ? IWorkbenchCommandConstants.NAVIGATE_NEXT : IWorkbenchCommandConstants.NAVIGATE_PREVIOUS);
		}
	}

	/**
	 * @param kind what is visited, in the prefix and id: "Delta" or "Conflict"
	 */
	GotoDeltaAction(ResourceBundle bundle, Goto go, DeltaView view, boolean global, String kind) {
		super(pluginIdOf(view.getClass()), bundle, "Goto" + direction(go) + kind + "Action.", //$NON-NLS-1$ //$NON-NLS-2$
				IAction.AS_PUSH_BUTTON);
		this.go = go;
		this.view = view;
		String id = "goto" + direction(go) + kind; //$NON-NLS-1$
		setId(global ? "com.garmedor.ui.navigate." + id : id); //$NON-NLS-1$
		if (global) {
			setActionDefinitionId(getId());
		}
	}

	private static String direction(Goto go) {
		return go == Goto.NEXT ? "Next" : "Previous"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the direction of the action
	 */
	protected Goto direction() {
		return go;
	}

	/**
	 * @return the model of the view when it is a structure comparison, else <code>null</code>
	 */
	protected IStructDeltaModel structModel() {
		IDeltaModel dModel = view.deltaModel();
		return dModel instanceof IStructDeltaModel ? (IStructDeltaModel) dModel : null;
	}

	/**
	 * Looks for the next or previous difference and, unless only asked, selects it.
	 *
	 * @return whether there is one
	 */
	protected boolean gotoDelta(IStructDeltaModel sdModel, boolean queryOnly) {
		return sdModel.gotoDelta(go, queryOnly, Collections.<Delta> emptySet());
	}

	@Override
	public void run() {
		IStructDeltaModel sdModel = structModel();
		if (sdModel != null && !sdModel.isEmpty() && gotoDelta(sdModel, false)) {
			view.fireDeltaSelectionChanged(true);
		}
	}

	@Override
	public void update() {
		IStructDeltaModel sdModel = structModel();
		setEnabled(sdModel != null && !sdModel.isEmpty() && gotoDelta(sdModel, true));
	}
}
