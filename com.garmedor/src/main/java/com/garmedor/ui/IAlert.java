package com.garmedor.ui;

/**
 * A message shown in the alert bar of a comparison view, found again through its key.
 */
public interface IAlert {

	/**
	 * @return the key the alert service knows this alert by, <code>null</code> until it is added
	 */
	String getKey();

	String getText();

	/**
	 * Changes the message; an alert that is shown is updated at once.
	 */
	void setText(String text);
}
