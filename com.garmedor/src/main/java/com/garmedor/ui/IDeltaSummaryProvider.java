package com.garmedor.ui;

/**
 * Gives the current summary of a comparison and its counts of differences.
 */
public interface IDeltaSummaryProvider {

	/**
	 * @return the summary, <code>null</code> while there is none
	 */
	IDeltaSummary getSummary();

	int deletedCount();

	int addedCount();

	int changedCount();

	int conflictCount();
}
