package com.garmedor.interfaces;

/**
 * An object whose state is kept in preferences.
 */
public interface IPrefSerializer {

	/** Restores the state from the preferences. */
	void fromPrefs();

	/** Stores the state in the preferences. */
	void toPrefs();
}
