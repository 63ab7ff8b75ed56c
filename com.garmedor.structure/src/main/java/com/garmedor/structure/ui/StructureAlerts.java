/*
 * Shows, updates and removes alerts through the alert service: two limit alerts kept in slots 0
 * (open-file limit) and 1 (tree-item limit), plus one structure-exception alert. An existing slot
 * alert is updated or removed at once, while a new one is added later on the display thread.
 * requestedTexts records the latest request so the deferred add uses current text and skips if the
 * alert was hidden meanwhile. Subclasses supply the tree-item-limit message text.
 */
package com.garmedor.structure.ui;

import com.garmedor.IInput;
import com.garmedor.structure.StructureMessages;
import com.garmedor.ui.Alert;
import com.garmedor.ui.Alerts;
import com.garmedor.ui.GarmeDorUI;
import com.garmedor.ui.IAlert;
import com.garmedor.ui.IAlertService;
import com.garmedor.ui.MergeController;

import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

public abstract class StructureAlerts extends Alerts {

	public static final int TREE_ITEM_LIMIT = 200000;
	/**
	 * Service ids of the slot alerts, written by the deferred add.
	 */
	final String[] alertIds = new String[2];
	/**
	 * Latest requested text by slot, or null when the alert is to be hidden.
	 */
	private final String[] requestedTexts = new String[2];
	/**
	 * Null until the exception alert is first shown.
	 */
	private String structureExceptionAlertId;

	public StructureAlerts(MergeController controller) {
		super(controller);
	}

	protected abstract String getTreeItemLimitText();

	/**
	 * @param message Must accept one integer argument.
	 */
	private void showAlert(final int index, final String message, boolean show,
			final int limit) {
		final IAlertService service = getService();
		// The message is bound with the limit, so the tree-item slot receives 200000.
		requestedTexts[index] = show ? NLS.bind(message, new Integer(limit)) : null;
		IAlert alert = service.getAlert(alertIds[index]);
		if (alert != null) {
			if (show) {
				alert.setText(requestedTexts[index]);
				GarmeDorUI.getStandardDisplay().beep();
			} else
				service.removeAlert(alert.getKey());
		} else if (show) {
			final Display display = GarmeDorUI.getStandardDisplay();
			// The runnable rereads requestedTexts, so a hide queued before it runs cancels the
			// add. It also skips when an alert already exists, which avoids duplicates.
			display.asyncExec(new Runnable() {

				public void run() {
					String text = requestedTexts[index];
					if (text == null || service.getAlert(alertIds[index]) != null)
						return;
					display.beep();
					alertIds[index] = service.addAlert(new Alert(null, text, 2,
							64));
				}
			});
		}
	}

	public void showOpenFileLimit(boolean show, int limit) {
		showAlert(0, StructureMessages.StructureMergeController_windowLimitMessage,
				show, limit);
	}

	/**
	 * resources and exceptions are parallel lists read by the same index, and an exception may be
	 * null. Hiding removes by the stored id. An empty resource list leaves any shown alert
	 * unchanged.
	 */
	public void showStructureException(boolean show, List resources,
			List exceptions) {
		IAlertService service = getService();
		if (!show) {
			service.removeAlert(structureExceptionAlertId);
			return;
		}

		if (resources.size() <= 0)
			return;

		String message = StructureMessages.StructureMergeController_errorStructureViewCreate;

		for (int i=0; i < resources.size(); ++i) {
			// Each resource adds a line "- name", followed by ": message" when its exception has a
			// non-empty localized message.
			message += "\n- " + ((IInput) resources.get(i)).getName(); //$NON-NLS-1$
			Exception e = (Exception) exceptions.get(i);
			if (e != null && e.getLocalizedMessage() != null && e.getLocalizedMessage().length() > 0)
				message += ": " + e.getLocalizedMessage(); //$NON-NLS-1$
		}

		IAlert alert = service.getAlert(structureExceptionAlertId);
		if (alert != null) {
			alert.setText(message);
		} else {
			structureExceptionAlertId = service.addAlert(new Alert(null,
					message, 1, 64));
		}
	}

	public void showTreeItemLimit(boolean show) {
		showAlert(1, getTreeItemLimitText(), show, TREE_ITEM_LIMIT);
	}

}
