package com.norvabex.io;

/**
 * A file or folder of some file system: the local disk, a remote host or an archive.
 */
public interface IFile {

	/** @return the name, the last part of the path */
	String getName();

	/** @return the full path, with '/' separators */
	String getPath();

	/** @return true for a folder (or an archive opened as one) */
	boolean isDirectory();

	/** @return the time of the last modification, in milliseconds since the epoch */
	long lastModified();

	/** @return the size in bytes (0 for a folder) */
	long length();

	/** @return true when the file is hidden */
	boolean isHidden();

	/** @return true when the file can be written */
	boolean canWrite();

	/** @return true when the file can be executed */
	boolean canExecute();

	/** @return true when the file is a symbolic link */
	boolean isSymbolicLink();

	/** @return the scheme of its file system: "file" for the local disk, else e.g. "sftp" or "zip" */
	String scheme();

	/** @return true when the file can be read */
	boolean isReadable();

	/** @return true when the file can be moved to the trash instead of deleted */
	boolean isMoveToTrashSupported();
}
