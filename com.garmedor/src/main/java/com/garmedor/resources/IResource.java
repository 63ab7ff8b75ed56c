package com.garmedor.resources;

import com.garmedor.IStructElement;
import com.garmedor.script.Resource;
import com.norvabex.interfaces.IPrincipal;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.io.IFile;
import com.norvabex.io.UriInfoKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A file or folder on the local disk, in an archive, on a remote server (Commons VFS) or in a
 * snapshot; the element type of a folder comparison side. Times are milliseconds since the epoch,
 * 0 when unknown.
 */
public interface IResource extends IStructElement, Resource {

	/**
	 * @return the location that resolves to this resource again: a local path for the local disk,
	 *         the VFS URI (with its credentials) otherwise
	 */
	String getUri();

	/**
	 * @return the location for display: as {@link #getUri()}, but without a password
	 */
	String getDisplayUri();

	/**
	 * @return the path: the file system path for the local disk, the path inside the file system
	 *         for VFS resources
	 */
	String getPath();

	/**
	 * @return the path below the comparison root, '/' separated; "" for the root
	 */
	String rootlessPath();

	/**
	 * @return the text after the name's last dot, <code>null</code> when there is none
	 */
	String getExtension();

	/**
	 * @return FOLDER or FILE, UNKNOWN when the resource does not exist (any more)
	 */
	FileType getType();

	boolean isDirectory();

	boolean isSymbolicLink();

	/**
	 * @return whether the resource may be written now
	 */
	boolean isWritable();

	/**
	 * @return false when the file system can never be written (archives, snapshots, read-only
	 *         stores)
	 * @throws IOException when the file system cannot be asked
	 */
	boolean canEverWrite() throws IOException;

	/**
	 * @return the file info the filters match
	 */
	IFile file();

	/**
	 * @return the content type, by name and, when asked, by content
	 * @throws IOException when it cannot be made
	 */
	ContentType contentType() throws IOException;

	/**
	 * @return a new stream on the content of a file; the caller closes it
	 * @throws IOException for a folder or when the content cannot be read
	 */
	InputStream getContents() throws IOException;

	/**
	 * @return the size in bytes of a file; of a folder, the size set by {@link #setSize(long)}
	 */
	long getSize();

	void setSize(long size);

	long getLastModifiedTime();

	/**
	 * Sets the modification time on the file system and in this resource.
	 */
	void setLastModifiedTime(long time) throws IOException;

	/**
	 * @return the creation time, read only with the extended info (0 otherwise)
	 */
	long createdTime();

	/**
	 * @return the last access time, read only with the extended info (0 otherwise)
	 */
	long lastOpenedTime();

	/**
	 * @return the POSIX mode (type and permission bits), or the DOS attribute bits where the file
	 *         system has no POSIX attributes
	 */
	int attributes();

	/**
	 * @return the owner, read only with the extended info (null otherwise)
	 */
	IPrincipal getOwner();

	/**
	 * @return the group, read only with the extended info (null otherwise)
	 */
	IPrincipal getGroup();

	/**
	 * @return the size of the macOS resource fork, 0 when there is none
	 */
	long resourceForkSize();

	/**
	 * @return the folder that listed this resource, null for a comparison root
	 */
	@Override
	FolderResource getParent();

	/**
	 * Renames the resource in its folder; afterwards this resource has the new name.
	 * 
	 * @param name the new name
	 * @param props the properties of the side's URI (the resource renames within its own file
	 *            system and needs none of them)
	 * @param overwrite whether an existing resource of that name is replaced
	 * @throws IOException when the rename fails or the name exists and overwrite is false
	 */
	void renameTo(String name, Map<UriInfoKey, Object> props, boolean overwrite) throws IOException;

	/**
	 * Reads the file info anew; a resource that is gone gets the type UNKNOWN.
	 */
	void updateFileInfo();
}
