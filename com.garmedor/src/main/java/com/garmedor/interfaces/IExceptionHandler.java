package com.garmedor.interfaces;

/**
 * Receives the errors of a long operation that goes on after them.
 */
public interface IExceptionHandler {

	/** Handles an error; true when it was handled (shown or recorded). */
	boolean handleException(Throwable ex);
}
