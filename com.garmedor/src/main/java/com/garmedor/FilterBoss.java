package com.garmedor;

import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.text.Filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the filter sets of the comparisons, by id: the default set of each document type is kept
 * under the type's name, and a document runs with the set of the id it was made with (the set of
 * the comparison it was opened from), so every comparison sharing a set follows its changes.
 */
public class FilterBoss {

	private final Map<String, IFilters> filterSets = new HashMap<>();
	/** The filters each default set was registered with, in order, each with whether it was on. */
	private final Map<String, Map<IFilter, Boolean>> registered = new HashMap<>();

	/**
	 * The id of the default filter set of a document type.
	 */
	public static String defaultFiltersId(DocType docType) {
		return docType.name();
	}

	/**
	 * The default filters of a document type; an empty set until a plug-in registers them.
	 */
	public synchronized IFilters getDefaultFilters(DocType docType) {
		String id = defaultFiltersId(docType);
		IFilters filters = filterSets.get(id);
		if (filters == null) {
			filters = new Filters(new ArrayList<>(), docType);
			filterSets.put(id, filters);
		}
		return filters;
	}

	/**
	 * Registers the default filters of the document type they are for; the filters page restores
	 * them as registered.
	 */
	public synchronized void setDefaultFilters(IFilters filters) {
		String id = defaultFiltersId(((Filters) filters).docType());
		filterSets.put(id, filters);
		Map<IFilter, Boolean> states = new LinkedHashMap<>();
		for (IFilter filter : filters.getAllAsList()) {
			states.put(filter, filter.isEnabled());
		}
		registered.put(id, states);
	}

	/**
	 * The filters registered as the defaults of a document type, in order, each with whether it
	 * was on; empty when none were registered.
	 */
	public synchronized Map<IFilter, Boolean> getRegisteredFilters(DocType docType) {
		Map<IFilter, Boolean> states = registered.get(defaultFiltersId(docType));
		return states != null ? new LinkedHashMap<>(states) : new LinkedHashMap<>();
	}

	/**
	 * The filter set of an id, or null when there is none.
	 */
	public synchronized IFilters getFilters(String filtersId) {
		return filtersId != null ? filterSets.get(filtersId) : null;
	}
}
