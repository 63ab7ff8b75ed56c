package com.garmedor.text;

import com.garmedor.DocType;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.IFiltersListener;
import com.garmedor.interfaces.IFolderFilter;
import com.garmedor.script.Filter;
import com.norvabex.io.IFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ListenerList;

/**
 * The ordered filter list of one kind of comparison (folder filters and text filters together).
 * Comparisons read it while the user edits it; every change tells the listeners which filters it
 * concerned.
 */
public class Filters implements IFilters {

	private final List<IFilter> filters;
	private final DocType docType;
	private final ListenerList<IFiltersListener> listeners = new ListenerList<IFiltersListener>();

	/**
	 * @param filters the filters, in order (copied)
	 * @param docType the kind of comparison the filters are for
	 */
	public Filters(List<? extends IFilter> filters, DocType docType) {
		this.filters = new CopyOnWriteArrayList<IFilter>(filters);
		this.docType = docType;
	}

	/**
	 * @return the kind of comparison the filters are for
	 */
	public DocType docType() {
		return docType;
	}

	/**
	 * Moves a filter one place up or down among the filters of its kind (folder filters or other
	 * filters), swapping it with its neighbour of that kind; nothing when it has none.
	 */
	public static void moveUpDown(IFilters filters, Filter filter, boolean moveUp) {
		List<IFilter> list = filters.getAllAsList();
		int ix = list.indexOf(filter);
		if (ix < 0) {
			return;
		}
		boolean folderFilter = filter instanceof IFolderFilter;
		int step = moveUp ? -1 : 1;
		int otherIx = ix + step;
		while (otherIx >= 0 && otherIx < list.size() && (list.get(otherIx) instanceof IFolderFilter) != folderFilter) {
			otherIx += step;
		}
		if (otherIx < 0 || otherIx >= list.size()) {
			return;
		}
		if (filters instanceof Filters) {
			((Filters) filters).swap(ix, otherIx);
		} else {
			filters.remove(ix);
			filters.add(filter, otherIx);
		}
	}

	private void swap(int ix, int otherIx) {
		Set<IFilter> concerned = new LinkedHashSet<IFilter>();
		synchronized (filters) {
			IFilter filter = filters.get(ix);
			IFilter other = filters.get(otherIx);
			filters.set(ix, other);
			filters.set(otherIx, filter);
			concerned.add(filter);
			concerned.add(other);
		}
		fireFiltersChanged(concerned);
	}

	/**
	 * Switches a filter of the list on or off, telling the listeners when the flag changes.
	 */
	public void setEnabled(IFilter filter, boolean enabled) {
		if (filter.isEnabled() == enabled) {
			return;
		}
		filter.setEnabled(enabled);
		fireFiltersChanged(Collections.singleton(filter));
	}

	@Override
	public void add(IFilter filter) {
		filters.add(filter);
		fireFiltersChanged(Collections.singleton(filter));
	}

	@Override
	public void add(IFilter filter, int index) {
		filters.add(index, filter);
		fireFiltersChanged(Collections.singleton(filter));
	}

	@Override
	public void addAll(Collection<? extends IFilter> newFilters) {
		if (newFilters.isEmpty()) {
			return;
		}
		filters.addAll(newFilters);
		fireFiltersChanged(new LinkedHashSet<IFilter>(newFilters));
	}

	@Override
	public void addFilterListener(IFiltersListener listener) {
		listeners.add(listener);
	}

	@Override
	public List<IFilter> getAllAsList() {
		return new ArrayList<IFilter>(filters);
	}

	@Override
	public int getCount() {
		return filters.size();
	}

	@Override
	public boolean matches(IFile file) {
		return IFolderFilter.passes(filters, file);
	}

	@Override
	public void remove(int index) {
		IFilter filter = filters.remove(index);
		fireFiltersChanged(Collections.singleton(filter));
	}

	@Override
	public void removeFilterListener(IFiltersListener listener) {
		listeners.remove(listener);
	}

	private void fireFiltersChanged(Set<? extends IFilter> concerned) {
		for (IFiltersListener listener : listeners) {
			listener.filtersChanged(concerned);
		}
	}
}
