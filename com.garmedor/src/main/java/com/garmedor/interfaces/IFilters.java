package com.garmedor.interfaces;

import com.norvabex.io.IFile;

import java.util.Collection;
import java.util.List;

/**
 * An ordered list of filters that tells its listeners when it changes.
 */
public interface IFilters {

	/** Appends a filter. */
	void add(IFilter filter);

	/** Inserts a filter at index. */
	void add(IFilter filter, int index);

	/** Appends filters, telling the listeners once. */
	void addAll(Collection<? extends IFilter> filters);

	void addFilterListener(IFiltersListener listener);

	/** A copy of the filters, in order. */
	List<IFilter> getAllAsList();

	/** The number of filters. */
	int getCount();

	/**
	 * True when the file passes the enabled folder filters of the list, see
	 * {@link IFolderFilter#passes(Collection, IFile)}.
	 */
	boolean matches(IFile file);

	/** Removes the filter at index. */
	void remove(int index);

	void removeFilterListener(IFiltersListener listener);

	/** Switches a filter of the list on or off, telling the listeners (with that filter) once. */
	void setEnabled(IFilter filter, boolean enabled);
}
