package com.norvabex.util;

import java.util.ArrayList;

/**
 * Helpers for array lists.
 */
public final class ArrayListUtil {

	private ArrayListUtil() {
	}

	/**
	 * Appends the elements of the array in their order.
	 */
	public static <T> void addAll(ArrayList<? super T> list, T[] elements) {
		addAll(list, elements, false);
	}

	/**
	 * Appends the elements of the array.
	 *
	 * @param reverse true to append them last to first, so that removing from the end of the list
	 *            yields them in array order
	 */
	public static <T> void addAll(ArrayList<? super T> list, T[] elements, boolean reverse) {
		list.ensureCapacity(list.size() + elements.length);
		if (reverse) {
			for (int i = elements.length - 1; i >= 0; i--) {
				list.add(elements[i]);
			}
		} else {
			for (T element : elements) {
				list.add(element);
			}
		}
	}
}
