package com.norvabex.util;

/**
 * Argument checks.
 */
public final class Checker {

	private Checker() {
	}

	/**
	 * Throws when the argument is null.
	 *
	 * @param object the argument
	 * @param name the argument's name, for the message
	 * @throws NullPointerException if object is null
	 */
	public static void notNull(Object object, String name) {
		if (object == null) {
			throw new NullPointerException("'" + name + "' cannot be null."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
