/*
 * A row of a comparison summary: a name, values keyed by column, and fixed child rows.
 * DeltaSummary.addItem reads columns() to add the row's value names to its own columns.
 */
package com.garmedor.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of a comparison summary.
 */
public class DeltaSummaryItem implements IDeltaSummaryItem {

	private static final IDeltaSummaryItem[] NO_CHILDREN = new IDeltaSummaryItem[0];

	private String name;
	/**
	 * Insertion order is kept, so a column set again keeps its first place.
	 */
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final IDeltaSummaryItem[] children;

	public DeltaSummaryItem() {
		this(null, NO_CHILDREN);
	}

	public DeltaSummaryItem(String name, IDeltaSummaryItem[] children) {
		this.name = name;
		this.children = children != null ? children : NO_CHILDREN;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Object getValue(String column) {
		return values.get(column);
	}

	public void setValue(String column, Object value) {
		values.put(column, value);
	}

	/**
	 * @return the names of the values set, in the order they were first set
	 */
	List<String> columns() {
		// A copy: values set on the row later do not change the list returned.
		return new ArrayList<>(values.keySet());
	}

	@Override
	public IDeltaSummaryItem[] getChildren() {
		return children;
	}

	@Override
	public String toString() {
		return name + values;
	}
}
