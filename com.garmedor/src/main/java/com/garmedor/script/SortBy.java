package com.garmedor.script;

/**
 * The properties the nodes of a folder comparison can be sorted by.
 */
public enum SortBy {
	NAME, SIZE, MODIFIED_TIME, ATTRIBUTES, OWNER, GROUP
}
