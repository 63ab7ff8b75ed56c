package com.garmedor.resources;

import com.garmedor.interfaces.IFileContentListener;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A resource whose content can be replaced.
 */
public interface IPersistableResource extends IResource {

	/**
	 * Replaces the content with the bytes of the stream (which the caller closes), reads the file
	 * info anew and tells the listeners of the parent folder that this resource changed.
	 * 
	 * @param requestor the listener that asked for the save and is not told of it, or null to
	 *            tell all listeners
	 * @param content the new content
	 * @param pm progress monitor, may be null
	 * @throws IOException when the content cannot be written
	 */
	void save(IFileContentListener requestor, InputStream content, IProgressMonitor pm) throws IOException;
}
