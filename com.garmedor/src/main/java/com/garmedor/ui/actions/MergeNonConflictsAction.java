package com.garmedor.ui.actions;

import com.garmedor.Capability;
import com.garmedor.DeltaModel;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.ui.DeltaView;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Merges the differences of a three-way comparison that are not in conflict, in the background;
 * the model asks the user to confirm the planned operations and checks the licence before it
 * changes anything. Enabled while the model has such differences and the edition includes folder
 * synchronization (else it is shown as licence refusals are, see {@link LicensedAction}). The
 * texts come from the bundle prefix <code>MergeNonConflictsAction.</code>.
 */
public class MergeNonConflictsAction extends LicensedAction implements IUpdate {

	private final DeltaView view;

	/**
	 * @param bundle the core's bundle of the texts
	 * @param view the view whose comparison is merged
	 * @param global whether the action is the view's handler of the window's global action of that
	 *            id (with its key binding) rather than a menu item of the view
	 */
	public MergeNonConflictsAction(ResourceBundle bundle, DeltaView view, boolean global) {
		super(GarmeDorPlugin.getPluginId(), bundle, "MergeNonConflictsAction.", IAction.AS_PUSH_BUTTON, //$NON-NLS-1$
				Capability.FOLDER_SYNC);
		this.view = view;
		if (global) {
			setId("com.garmedor.ui.mergeNonConflicts"); //$NON-NLS-1$
			setActionDefinitionId(getId());
		} else {
			setId("mergeNonConflicts"); //$NON-NLS-1$
		}
	}

	private DeltaModel model() {
		IDeltaModel dModel = view.deltaModel();
		return dModel instanceof DeltaModel && !dModel.isEmpty() ? (DeltaModel) dModel : null;
	}

	@Override
	public void run() {
		DeltaModel dModel = model();
		if (dModel != null && dModel.canMergeNonConflicts()) {
			dModel.mergeNonConflicts();
		}
	}

	@Override
	public void update() {
		DeltaModel dModel = model();
		setEnabled(dModel != null && dModel.canMergeNonConflicts());
	}
}
