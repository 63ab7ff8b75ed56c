package com.norvabex.io;

/**
 * The name and kind of a file system entry, as a file chooser offers it.
 */
public class FileInfo {

	private final String name;
	private final boolean directory;

	/**
	 * @param name the entry's name
	 * @param directory true for a folder
	 */
	public FileInfo(String name, boolean directory) {
		this.name = name;
		this.directory = directory;
	}

	/** @return the entry's name */
	public String name() {
		return name;
	}

	/** @return true for a folder */
	public boolean isDirectory() {
		return directory;
	}
}
