package com.norvabex;

/**
 * Helpers for objects.
 */
public final class ObjectUtil {

	private ObjectUtil() {
	}

	/**
	 * @return true when both are null or a equals b
	 */
	public static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
