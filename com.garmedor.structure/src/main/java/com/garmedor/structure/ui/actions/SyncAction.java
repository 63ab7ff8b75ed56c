/*
 * Runs a folder synchronization chosen in a companion dropdown action on the nodes of a structure
 * delta view. A property listener follows the view's input document, and a document listener
 * disables the action during a compare, re-enables it when a compare ends with a sync chosen, and
 * holds it off in three-way mode. On run it reads the operation, nodes and roles from the checked
 * ChooseSyncMenuAction and asks a SyncModel to confirm replacements, then passes all of it to a
 * SyncOperationLauncher. setEnabled masks every enable with the FOLDER_SYNC capability.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.Capability;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaDocListener;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.StructPlugin;
import com.garmedor.structure.internal.SyncOp;
import com.garmedor.structure.internal.ui.ConfirmReplaceDialog;
import com.garmedor.structure.internal.ui.SyncModel;
import com.garmedor.structure.internal.ui.SyncOperationLauncher;
import com.garmedor.structure.ui.FolderAlerts;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.actions.CopyMenuAction;
import com.garmedor.ui.actions.DropdownMenuAction;
import com.garmedor.ui.actions.IActionAccessor;
import com.garmedor.ui.actions.ResourceAction;
import com.norvabex.util.IDisposable;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public class SyncAction extends ResourceAction implements IDisposable {
	private IActionAccessor actAccessor;
	/**
	 * Package-visible view reference; dispose sets it to null, so the action must not run after
	 * disposal.
	 */
	StructDeltaView sdView;
	/**
	 * Document currently listened to, changed only through setInput.
	 */
	private IDeltaDoc dDoc;
	/**
	 * Default tooltip saved in the constructor and restored whenever the action is enabled while
	 * the capability is offered.
	 */
	private String toolTipText;
	private final IDeltaDocListener onDiffDoc = new IDeltaDocListener() {
		@Override
		public void comparing() {
			setEnabled(false); // disable during compare
		}
		@Override
		public void done() {
			// Re-enabling only when the chooser has a checked item keeps the action off until a
			// sync is chosen.
			if (getCheckedAction() != null) {
				update(true, toolTipText); // enable on done
			}
		}
		@Override
		public void threeWayChanged(boolean threeWay) {
			String text = NLS.bind(com.garmedor.structure.StructMsg.SyncAction_compositeTooltip, com.garmedor.structure.StructMsg.SyncAction_twoWayOnly);
			// In three-way mode the action is disabled with a tooltip saying only two-way compares
			// can sync; leaving three-way mode enables it and clears the tooltip.
			update(!threeWay, threeWay ? text : ""); // turn on/off on 3 way //$NON-NLS-1$
		}
	};
	private final IPropertyChangeListener onProp = new IPropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			String property = event.getProperty();
			if ("INPUT".equals(property)) { //$NON-NLS-1$
				// When the view's input changes, the document listener moves to the new document.
				setInput(sdView.getInput());
			}
		}
	};
	public SyncAction(ResourceBundle bundle, StructDeltaView sdView, IActionAccessor actAccessor) {
		super(StructPlugin.getPluginId(), bundle, "SyncAction.", IAction.AS_PUSH_BUTTON); //$NON-NLS-1$
		this.sdView = sdView; 
		// The listener is registered and the current input bound first, so the action tracks the
		// document at once; it then starts disabled with a tooltip asking for a sync choice.
		this.sdView.addPropertyListener(onProp);
		setInput(sdView.getInput());
		this.actAccessor = actAccessor;
		setId("com.garmedor.structure.sync"); //$NON-NLS-1$
		// Captured before update replaces the tooltip, so the bundle text can be restored later.
		toolTipText = getToolTipText();
		update(false, NLS.bind(StructMsg.SyncAction_compositeTooltip, StructMsg.SyncAction_chooseFirst));
	}
	@Override
	public void dispose() {
		sdView.removePropertyListener(onProp);
		setInput(null);
		sdView = null;
	}
	private IAction getCheckedAction() {
		// The chooser is looked up by id on each call and cast to DropdownMenuAction; its checked
		// menu item is the chosen sync.
		DropdownMenuAction chooseSync = (DropdownMenuAction) actAccessor.getAction("com.garmedor.structure.chooseSync"); //$NON-NLS-1$
		return chooseSync.getCheckedAction();
	}
	@Override
	public void runWithEvent(Event event) {
		Capability.FOLDER_SYNC.checkExecutable();
		IAction act = getCheckedAction();
		if (act == null) {
			return; // nothing chosen
		}
		SyncModel syncModel = new SyncModel(sdView.deltaModel());
		// The adapter supplies the view's control to the model; it is attached only for the
		// confirmation step and removed right after it.
		SyncModel.SyncModelEventAdapter onSync = syncModel.new SyncModelEventAdapter() {
			@Override
			public Control getControl() {
				return sdView.getControl();
			}
		};
		syncModel.addListener(onSync);
		final ChooseSyncMenuAction actChooseOp = (ChooseSyncMenuAction) act;
		final SyncOp syncOp = actChooseOp.syncOp();
		final SyncModel.SyncNodes syncNodes = actChooseOp.syncNodes(true);
		final Role src = actChooseOp.source();
		final Role dst = actChooseOp.destination();
		FolderAlerts.SyncOpInfo syncInfo2 = actChooseOp.syncOpInfo2();
		// Total size covers both passes when a second pass exists: for example, 300 from the first
		// and 200 from the second give 500, and a missing second info adds 0.
		long totalSize = actChooseOp.syncOpInfo1().totalSize() + ((syncInfo2 != null) ? syncInfo2.totalSize() : 0L);
		// A one-slot array lets confirmNodes report the user's choice; it starts as DONT_REPLACE,
		// and only CANCEL stops the run.
		ConfirmReplaceDialog.Choice choice[] = new ConfirmReplaceDialog.Choice[] { ConfirmReplaceDialog.Choice.DONT_REPLACE };
		// Whether a replace is confirmed is decided from the triggering event.
		syncModel.confirmNodes(actChooseOp.syncOp(), syncNodes, src, dst, choice, () -> CopyMenuAction.shouldConfirmReplace(event));
		syncModel.removeListener(onSync);
		if (choice[0] == ConfirmReplaceDialog.Choice.CANCEL) { // canceled
			return;
		}
		// With no destination role the title names both sides; the role's display name depends on
		// whether the document is three-way.
		final String title = NLS.bind(syncOp.progressText(),
				(dst != null) ? dst.getDisplayName(dDoc.isThreeWay()) : com.garmedor.structure.StructMsg.SyncAction_both);
		// The launcher gets runnables that disable this action and the chosen menu action, and
		// others that enable them again.
		final SyncOperationLauncher.Builder b = SyncOperationLauncher.builder()
				.shell(sdView.getControl().getShell())
				.syncModel(syncModel)
				.title(title)
				.errorLabel(SyncOp.COPY.errorLabel())
				.syncOp(syncOp)
				.src(src)
				.dst(dst)
				.nodes(syncNodes)
				.totalSize(totalSize)
				.disableActions(
						new Runnable() { @Override public void run() { setEnabled(false); } },
						new Runnable() { @Override public void run() { actChooseOp.setEnabled(false); } })
				.enableActions(
						new Runnable() { @Override public void run() { setEnabled(true); } },
						new Runnable() { @Override public void run() { actChooseOp.setEnabled(true); } });
		final SyncOperationLauncher syncOpLauncher = b.build();
		syncOpLauncher.launch();
	}
	@Override
	public void setEnabled(boolean enabled) {
		// Enabling is combined with the capability being offered, so the action stays off without
		// it. When the capability is not offered the tooltip shows the unavailable message; when
		// disabled while offered, the tooltip is left as the caller set it.
		boolean offered = Capability.FOLDER_SYNC.isOffered();
		super.setEnabled(enabled && offered); // disable in code and UI
		if (!offered) {
			setToolTipText(Capability.FOLDER_SYNC.unavailableMessage());
		} else if (enabled) {
			setToolTipText(toolTipText);
		}
	}
	private void setInput(IDeltaDoc dDoc) {
		// The same document is a no-op; otherwise the listener moves from the old document to the
		// new one, and null only detaches it.
		if (this.dDoc != dDoc) {
			if (this.dDoc != null) {
				this.dDoc.removeDiffDocListener(onDiffDoc);
			}
			this.dDoc = dDoc;
			if (this.dDoc != null) {
				this.dDoc.addDiffDocListener(onDiffDoc);
			}
		}
	}
	private void update(boolean enable, String toolTipText) {
		// setEnabled may set a tooltip, so the given text is applied after it and wins.
		setEnabled(enable);
		setToolTipText(toolTipText);
	}
}
