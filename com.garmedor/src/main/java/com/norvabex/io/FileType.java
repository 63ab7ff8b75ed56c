package com.norvabex.io;

/**
 * The kind of a file system entry.
 */
public enum FileType {
	/** A file. */
	FILE,
	/** A folder, or an archive opened as one. */
	FOLDER,
	/** Not known (e.g. not read yet, or no entry). */
	UNKNOWN;

	/**
	 * Orders kinds as folders after files after unknown ones; null counts as UNKNOWN.
	 *
	 * @return less than 0, 0 or more than 0 as a orders before, with or after b
	 */
	public static int compare(FileType a, FileType b) {
		return Integer.compare(rank(a), rank(b));
	}

	private static int rank(FileType type) {
		if (type == FOLDER) {
			return 2;
		}
		return type == FILE ? 1 : 0;
	}
}
