package com.garmedor.interfaces;

import org.w3c.dom.Element;

/**
 * A filter of a comparison (of folders or of text) that can be switched on and off.
 */
public interface IFilter {

	/** True when the filter is applied. */
	boolean isEnabled();

	/** Writes the filter as a child element of parent (for reports). */
	void report(Element parent);

	/**
	 * Switches the filter on or off. The filter does not know its list: the caller makes the list's
	 * listeners hear of the change.
	 */
	void setEnabled(boolean enabled);
}
