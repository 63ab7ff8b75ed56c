package com.garmedor.ui;

/**
 * A row of a comparison summary: a name, a value per column and optional sub-rows.
 */
public interface IDeltaSummaryItem {

	String getName();

	/**
	 * @return the value of the column, <code>null</code> when the row has none
	 */
	Object getValue(String column);

	/**
	 * @return the sub-rows, empty when there are none
	 */
	IDeltaSummaryItem[] getChildren();
}
