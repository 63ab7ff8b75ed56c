package com.garmedor.script;

import com.garmedor.interfaces.IFilter;

/**
 * The base of the filters of a comparison (folder filters and text filters): an id and an
 * enabled flag.
 */
public abstract class Filter implements IFilter {

	private volatile boolean enabled;
	private final String id;

	/**
	 * @param enabled whether the filter is on
	 * @param id the filter's id, or null
	 */
	protected Filter(final boolean enabled, final String id) {
		this.enabled = enabled;
		this.id = id;
	}

	/** The filter's id, or null. */
	public String getId() {
		return id;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}
}
