package com.garmedor.ui;

/**
 * Shows, finds and removes the alerts of a comparison view.
 */
public interface IAlertService {

	/**
	 * @return the alert shown under the key, or <code>null</code> for a <code>null</code> or
	 *         unknown key
	 */
	IAlert getAlert(String key);

	/**
	 * Shows the alert, replacing one with the same key.
	 * @return the key of the alert, made up when the alert has none
	 */
	String addAlert(IAlert alert);

	/**
	 * Removes the alert of the key; a <code>null</code> or unknown key does nothing.
	 */
	void removeAlert(String key);
}
