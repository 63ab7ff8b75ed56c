package com.norvabex.eclipse.util;

/**
 * The direction of a move to another difference.
 */
public enum Goto {
	/** Towards the end. */
	NEXT,
	/** Towards the start. */
	PREVIOUS;
}
