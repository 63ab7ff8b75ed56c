package com.garmedor.script;

/**
 * A comparison, as scripts see it.
 */
public final class Comparison {

	/**
	 * The ways files are compared: by SIZE, by ATTRIBUTES, by DATE_MODIFIED, and by content either
	 * BYTE_BY_BYTE or AS_TEXT (with the text filters). The order is kept: preferences store a set
	 * of methods by the methods' positions.
	 */
	public enum Method {
		SIZE, ATTRIBUTES, DATE_MODIFIED, BYTE_BY_BYTE, AS_TEXT
	}

	private Comparison() {
	}
}
