package com.norvabex.util;

import org.eclipse.swt.graphics.Point;

/**
 * Shared constants.
 */
public final class Const {

	/** The line separator of the platform. */
	public static final String LINE_ENDING = System.lineSeparator();

	/**
	 * Separates the patterns of a filter expression. It is used both as a regular expression
	 * (String.split) and literally, so it is a character without meaning in regular expressions.
	 */
	public static final String PATTERN_SEPARATOR = ";"; //$NON-NLS-1$

	/** An empty array, to return instead of a new one. */
	public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

	/** Arc width (x) and height (y) of the rounded rectangles drawn behind tree rows. */
	public static final Point ARC = new Point(6, 6);

	private Const() {
	}
}
