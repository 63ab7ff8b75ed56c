package com.garmedor.interfaces;

/**
 * Tells a copy whether replacing existing files must be confirmed.
 */
public interface IReplaceable {

	/** True when the user is asked before a file is replaced. */
	boolean shouldConfirm();
}
