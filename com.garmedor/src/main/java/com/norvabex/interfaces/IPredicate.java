package com.norvabex.interfaces;

/**
 * A test on objects of type T.
 *
 * @param <T> the type of the objects tested
 */
public interface IPredicate<T> {

	/**
	 * @return true when the object passes the test
	 */
	boolean matches(T object);
}
