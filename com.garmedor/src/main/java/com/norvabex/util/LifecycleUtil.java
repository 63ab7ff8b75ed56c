package com.norvabex.util;

/**
 * Helpers for the life cycle of {@link IDisposable} objects.
 */
public final class LifecycleUtil {

	private LifecycleUtil() {
	}

	/**
	 * Disposes each object of the array; a null array and null slots are skipped.
	 *
	 * @param disposables the objects to dispose, or null
	 */
	public static void disposeAll(IDisposable[] disposables) {
		if (disposables == null) {
			return;
		}
		for (IDisposable disposable : disposables) {
			if (disposable != null) {
				disposable.dispose();
			}
		}
	}
}
