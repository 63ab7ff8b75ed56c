package com.norvabex.interfaces;

/**
 * A user or group that owns files.
 */
public interface IPrincipal {

	/**
	 * @return the principal's name, e.g. "root"
	 */
	String getName();
}
