package com.garmedor.script;

/**
 * The difference between the sides of a comparison, as scripts see it.
 */
public final class Delta {

	/**
	 * The kind of difference of a relation (from one side to another): SAME, CHANGED, ADDED (only
	 * in the second side) or DELETED (only in the first).
	 */
	public enum Kind {
		SAME, CHANGED, ADDED, DELETED
	}

	private Delta() {
	}
}
