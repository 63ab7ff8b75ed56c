package com.garmedor.script;

/**
 * The direction of a sort.
 */
public enum SortDirection {
	ASCENDING, DESCENDING
}
