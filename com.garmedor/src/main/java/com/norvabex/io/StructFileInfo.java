package com.norvabex.io;

import java.util.List;

/**
 * A node of a file tree recorded in a snapshot: a file or a folder with its children.
 */
public class StructFileInfo {

	private final String name;
	private final boolean directory;
	private final long size;
	private final long lastModified;
	private final List<StructFileInfo> children;

	/**
	 * @param name the entry's name
	 * @param directory true for a folder
	 * @param size the size in bytes
	 * @param lastModified the modification time, in milliseconds since the epoch
	 * @param children the entries of a folder; null or empty for a file
	 */
	public StructFileInfo(String name, boolean directory, long size, long lastModified,
			List<StructFileInfo> children) {
		this.name = name;
		this.directory = directory;
		this.size = size;
		this.lastModified = lastModified;
		this.children = children == null ? List.of() : List.copyOf(children);
	}

	/** @return the entry's name */
	public String name() {
		return name;
	}

	/** @return true for a folder */
	public boolean isDirectory() {
		return directory;
	}

	/** @return the size in bytes */
	public long size() {
		return size;
	}

	/** @return the modification time, in milliseconds since the epoch */
	public long lastModified() {
		return lastModified;
	}

	/** @return the entries of a folder, unmodifiable; empty for a file */
	public List<StructFileInfo> children() {
		return children;
	}
}
