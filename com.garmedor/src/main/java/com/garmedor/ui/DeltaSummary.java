package com.garmedor.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A summary of a comparison: rows under named columns. A summary without columns of its own takes
 * them from the names of its first row's values as they are set.
 */
public class DeltaSummary implements IDeltaSummary {

	protected final boolean threeWay;
	private final List<String> columns = new ArrayList<>();
	private final List<IDeltaSummaryItem> items = new ArrayList<>();
	private String title;
	private String description;
	private IDeltaSummary next;

	public DeltaSummary(boolean threeWay) {
		this.threeWay = threeWay;
	}

	public DeltaSummary(String[] columns, boolean threeWay) {
		this(threeWay);
		Collections.addAll(this.columns, columns);
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String[] getColumns() {
		return columns.toArray(new String[columns.size()]);
	}

	/**
	 * Adds a row; its value names become columns where the summary has not got them yet.
	 */
	public void addItem(IDeltaSummaryItem item) {
		items.add(item);
		if (item instanceof DeltaSummaryItem)
			for (String column : ((DeltaSummaryItem)item).columns())
				if (!columns.contains(column))
					columns.add(column);
	}

	@Override
	public List<IDeltaSummaryItem> getItems() {
		return Collections.unmodifiableList(items);
	}

	@Override
	public IDeltaSummary getNextSummary() {
		return next;
	}

	/**
	 * Appends a summary after this one and those already following it.
	 */
	public void setNextSummary(IDeltaSummary summary) {
		if (next == null)
			next = summary;
		else if (next instanceof DeltaSummary)
			((DeltaSummary)next).setNextSummary(summary);
		else
			next = summary;
	}

	@Override
	public boolean isThreeWay() {
		return threeWay;
	}
}
