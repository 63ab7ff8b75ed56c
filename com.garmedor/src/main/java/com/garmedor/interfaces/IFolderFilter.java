package com.garmedor.interfaces;

import com.norvabex.io.IFile;

import java.util.Collection;

/**
 * A filter of the files and folders a folder comparison shows (by path, time, size or
 * attributes), or an align filter that pairs differently named folders.
 * <p>
 * Its kind, action and target are enums of the plug-in that offers the filters (the implementing
 * class narrows the return types). A file passes a list of folder filters when an enabled
 * inclusion filter matches it and no enabled exclusion filter does ({@link #passes}).
 */
public interface IFolderFilter extends IFilter {

	/**
	 * True when file passes the enabled folder filters among filters (the other filters are
	 * ignored): no enabled exclusion filter matches it and an enabled inclusion filter does. With
	 * no inclusion filter covering its kind (file or folder), a file does not pass.
	 */
	static boolean passes(final Collection<? extends IFilter> filters, final IFile file) {
		boolean included = false;
		for (final IFilter filter : filters) {
			if (!(filter instanceof IFolderFilter) || !filter.isEnabled()) {
				continue;
			}
			final IFolderFilter folderFilter = (IFolderFilter) filter;
			if (!folderFilter.matches(file)) {
				continue;
			}
			if (!folderFilter.isInclusion()) {
				return false;
			}
			included = true;
		}
		return included;
	}

	/** What the filter does with the files it matches (include or exclude). */
	Enum<?> action();

	/** The filter's condition as shown in the filter tables. */
	String getDisplayExpression();

	/** True for a filter that includes the files it matches, false for one that excludes them. */
	boolean isInclusion();

	/**
	 * True when file is of the filter's target (file, folder or both) and meets its condition,
	 * whatever the action. False for an align filter.
	 */
	boolean matches(IFile file);

	/**
	 * For an align filter: true when the names name0 and name1 of two sides are to be paired.
	 * False for the other filters.
	 */
	boolean matches(String name0, String name1);

	/** True when a change of this filter needs the folders to be scanned and compared again. */
	boolean requiresRecompare();

	/** What the filter applies to (files, folders or both). */
	Enum<?> target();

	/** The kind of filter. */
	Enum<?> type();
}
