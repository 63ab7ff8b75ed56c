package com.garmedor.interfaces;

import java.util.Set;

/**
 * Listens to a filter list.
 */
public interface IFiltersListener {

	/** Filters were added, removed, changed, enabled or disabled; filters are the ones concerned. */
	void filtersChanged(Set<? extends IFilter> filters);
}
