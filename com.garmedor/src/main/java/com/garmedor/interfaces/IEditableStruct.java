package com.garmedor.interfaces;

import com.garmedor.IStructElement;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.IOException;

/**
 * A structure (folder) whose children can be added and deleted.
 */
public interface IEditableStruct {

	/**
	 * Adds a copy of src as a child: with create a new child is made (else an existing one of the
	 * same name is replaced), deep copies the subtree, move removes src afterwards. Returns the
	 * new child, or null when the monitor was cancelled or the copy failed.
	 */
	IStructElement addChild(IStructElement src, boolean create, boolean deep, boolean move, ISyncProgressMonitor spm,
			IExceptionHandler exHandler) throws IOException;

	/** Deletes a child (with its subtree); notify tells the listeners. */
	void deleteChild(IStructElement child, boolean notify, ISyncProgressMonitor spm) throws IOException;
}
