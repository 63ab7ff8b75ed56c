package com.garmedor;

import com.garmedor.interfaces.IFolderFilter;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A structure element that holds elements (a folder): lists its children through the folder
 * filters it was given.
 */
public interface IStruct extends IStructElement {

	/**
	 * The children that pass the filters.
	 *
	 * @param pm progress monitor, may be null
	 * @throws IOException if the children cannot be read
	 */
	IStructElement[] getChildren(IProgressMonitor pm) throws IOException;

	/**
	 * The folder filters the children are listed through (never null).
	 */
	List<IFolderFilter> getFilters();

	/**
	 * Sets the folder filters for this structure and the structures below it.
	 */
	void setFilters(List<IFolderFilter> filters);

	/**
	 * Marks the structure as excluded from the comparison (filtered out), or not.
	 */
	void setExcluded(boolean excluded);
}
