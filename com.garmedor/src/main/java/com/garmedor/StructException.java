package com.garmedor;

/**
 * A structure could not be read or built (a folder tree, a document structure).
 */
public class StructException extends Exception {

	private static final long serialVersionUID = 1L;

	public StructException(Throwable cause) {
		super(cause != null ? cause.getMessage() : null, cause);
	}
}
