package com.garmedor;

/**
 * The kinds of comparison documents; a document factory and a view factory are registered for
 * each kind they handle.
 */
public enum DocType {
	/** Folders (or archives opened as folders) compared side by side. */
	FOLDER,
	/** Files compared as text. */
	TEXT,
	/** A read-only preview of what an operation would make of a side. */
	PREVIEW
}
