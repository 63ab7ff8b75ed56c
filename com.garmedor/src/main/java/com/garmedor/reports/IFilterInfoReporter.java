package com.garmedor.reports;

import org.w3c.dom.Node;

/**
 * Writes the filters of a comparison into a report.
 */
public interface IFilterInfoReporter {

	/** Writes the filter information into the report document of domNode. */
	void reportFilterInfo(Node domNode);
}
