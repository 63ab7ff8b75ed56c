package com.norvabex.util;

import com.norvabex.interfaces.IPredicate;

import java.util.Collection;

/**
 * Helpers for collections.
 */
public final class CollectionUtil {

	private CollectionUtil() {
	}

	/**
	 * Adds to result, in iteration order, the elements of source that the predicate matches.
	 *
	 * @return result
	 */
	public static <T, C extends Collection<? super T>> C select(Iterable<? extends T> source,
			IPredicate<? super T> predicate, C result) {
		for (T element : source) {
			if (predicate.matches(element)) {
				result.add(element);
			}
		}
		return result;
	}
}
