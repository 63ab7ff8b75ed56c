package com.norvabex.regex;

import com.norvabex.util.Const;

/**
 * Constants for the regular expressions of path filters.
 */
public final class RegexUtil {

	/**
	 * Separates the sub-expressions of a filter expression; the same as
	 * {@link Const#PATTERN_SEPARATOR}, which splits the same expressions.
	 */
	public static final String SUB_EXPRESSION_SEPARATOR = Const.PATTERN_SEPARATOR;

	/** A regular expression matching the separator of the paths filters see ('/'). */
	public static final String REGEX_SEPARATOR = "/"; //$NON-NLS-1$

	private RegexUtil() {
	}
}
