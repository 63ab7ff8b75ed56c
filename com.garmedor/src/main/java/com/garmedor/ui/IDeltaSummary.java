package com.garmedor.ui;

import java.util.List;

/**
 * A summary of a comparison: a table of rows under named columns, followed by further summaries.
 */
public interface IDeltaSummary {

	String getTitle();

	String getDescription();

	/**
	 * @return the column names; the values of the rows are looked up by them
	 */
	String[] getColumns();

	List<IDeltaSummaryItem> getItems();

	/**
	 * @return the summary that follows this one, <code>null</code> for the last
	 */
	IDeltaSummary getNextSummary();

	boolean isThreeWay();
}
