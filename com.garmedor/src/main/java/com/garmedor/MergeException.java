package com.garmedor;

/**
 * A merge could not be completed; the cause tells why.
 */
public class MergeException extends Exception {

	private static final long serialVersionUID = 1L;

	public MergeException(Throwable cause) {
		super(cause != null ? cause.getMessage() : null, cause);
	}
}
