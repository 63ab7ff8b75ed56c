package com.garmedor.ui;

import org.eclipse.swt.SWT;

/**
 * The alerts a controller shows in its view's alert bar; the plug-ins add their own messages.
 */
public class Alerts {

	private static final String INTRO = "INTRO"; //$NON-NLS-1$

	private final DeltaActionController controller;

	public Alerts(DeltaActionController controller) {
		this.controller = controller;
	}

	public DeltaActionController controller() {
		return controller;
	}

	/**
	 * @return the alert bar of the controller's view
	 */
	public IAlertService service() {
		return controller.view().alertService();
	}

	/**
	 * @return the text that invites the user to choose what to compare
	 */
	protected String getIntroText() {
		return controller.getIntroMessageText();
	}

	/**
	 * Shows or removes the invitation to choose what to compare.
	 */
	void showIntro(boolean show) {
		IAlertService alertService = service();
		if (!show) {
			alertService.removeAlert(INTRO);
			return;
		}
		String text = getIntroText();
		if (text == null || text.isEmpty())
			return;
		IAlert alert = alertService.getAlert(INTRO);
		if (alert != null)
			alert.setText(text);
		else
			alertService.addAlert(new Alert(INTRO, text, SWT.ICON_INFORMATION, SWT.NONE));
	}

	/**
	 * Shows or removes the message about sides that could not be read.
	 */
	void showError(String key, String text) {
		IAlertService alertService = service();
		if (text == null) {
			alertService.removeAlert(key);
			return;
		}
		IAlert alert = alertService.getAlert(key);
		if (alert != null)
			alert.setText(text);
		else
			alertService.addAlert(new Alert(key, text, SWT.ICON_ERROR, SWT.CLOSE));
	}
}
