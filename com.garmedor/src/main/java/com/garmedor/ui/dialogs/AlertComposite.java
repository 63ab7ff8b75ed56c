package com.garmedor.ui.dialogs;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

/**
 * A composite that can show alert lines below its contents, each under an id: a warning icon and
 * the message, across the whole width.
 */
public class AlertComposite extends Composite {

	private final Map<Integer, CLabel> alerts = new HashMap<>();

	public AlertComposite(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Shows the alert line of the id with the message, or removes it.
	 *
	 * @param show whether to show the alert line (false removes it)
	 * @param message the message shown
	 * @param alertId the id of the alert line; showing an id again replaces its message
	 */
	public void showAlert(boolean show, String message, int alertId) {
		CLabel label = alerts.get(alertId);
		if (!show) {
			if (label != null) {
				alerts.remove(alertId);
				label.dispose();
				requestLayout();
			}
			return;
		}
		if (label == null || label.isDisposed()) {
			label = new CLabel(this, SWT.NONE);
			label.setImage(getDisplay().getSystemImage(SWT.ICON_WARNING));
			Layout layout = getLayout();
			if (layout instanceof GridLayout) {
				GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
				data.horizontalSpan = ((GridLayout) layout).numColumns;
				label.setLayoutData(data);
			}
			alerts.put(alertId, label);
		}
		label.setText(message != null ? message : ""); //$NON-NLS-1$
		label.setToolTipText(message);
		requestLayout();
	}
}
