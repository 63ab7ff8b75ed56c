package com.norvabex.util;

import org.eclipse.core.runtime.ListenerList;

/**
 * A thread-safe list of listener objects, each held once (by identity).
 */
public class Listeners {

	private final ListenerList<Object> list = new ListenerList<>(ListenerList.IDENTITY);

	/**
	 * Adds the listener unless it is already held.
	 */
	public void addListenerObject(Object listener) {
		list.add(listener);
	}

	/**
	 * Removes the listener if it is held.
	 */
	public void removeListenerObject(Object listener) {
		list.remove(listener);
	}

	/**
	 * @return a snapshot of the listeners in the order they were added
	 */
	public Object[] getListeners() {
		return list.getListeners();
	}
}
