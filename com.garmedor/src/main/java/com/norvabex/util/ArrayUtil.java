package com.norvabex.util;

import java.lang.reflect.Array;
import java.util.Objects;

/**
 * Helpers for arrays.
 */
public final class ArrayUtil {

	private ArrayUtil() {
	}

	/**
	 * @return the index of the first element equal to object, or -1 when there is none
	 */
	public static int indexOf(Object[] array, Object object) {
		for (int i = 0; i < array.length; i++) {
			if (Objects.equals(array[i], object)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @param type the component type of the result
	 * @param first the leading elements
	 * @param second the trailing elements
	 * @return a new array holding the elements of first followed by those of second
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] join(Class<T> type, T[] first, T[] second) {
		T[] result = (T[]) Array.newInstance(type, first.length + second.length);
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
