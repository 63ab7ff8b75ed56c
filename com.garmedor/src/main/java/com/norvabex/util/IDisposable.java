package com.norvabex.util;

/**
 * An object that holds resources and releases them when it is disposed.
 */
public interface IDisposable {

	/**
	 * Releases the resources of this object; it is not used afterwards.
	 */
	void dispose();
}
