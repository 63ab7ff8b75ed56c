package com.garmedor.resources;

/**
 * Thrown when a folder holds more entries than a comparison can take; it cancels the comparison.
 */
public class TooManyResourcesException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message names the folder (without any password) and the limit
	 */
	public TooManyResourcesException(String message) {
		super(message);
	}
}
