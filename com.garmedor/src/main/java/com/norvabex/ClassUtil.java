package com.norvabex;

/**
 * Helpers for classes.
 */
public final class ClassUtil {

	private ClassUtil() {
	}

	/**
	 * @return the name of the class's package, e.g. "com.norvabex"; "" for the unnamed package
	 */
	public static String getPackageName(Class<?> clazz) {
		return clazz.getPackageName();
	}

	/**
	 * @return the class's name without its package, e.g. "ClassUtil"
	 */
	public static String getSimpleName(Class<?> clazz) {
		return clazz.getSimpleName();
	}
}
