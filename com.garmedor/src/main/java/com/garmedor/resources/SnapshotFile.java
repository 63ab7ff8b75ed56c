package com.garmedor.resources;

import com.norvabex.io.IFile;
import com.norvabex.io.StructFileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder of a snapshot: the info a saved folder tree holds, without content.
 */
public class SnapshotFile implements IFile {

	private final StructFileInfo info;
	private final SnapshotFile parent;

	/**
	 * @param info the saved info of this entry
	 * @param parent the snapshot folder holding it, null for the root of the tree
	 */
	public SnapshotFile(StructFileInfo info, SnapshotFile parent) {
		this.info = info;
		this.parent = parent;
	}

	/**
	 * @return the entries of a folder, empty for a file
	 */
	List<SnapshotFile> listFiles() {
		List<SnapshotFile> files = new ArrayList<>();
		for (StructFileInfo child : info.children()) {
			files.add(new SnapshotFile(child, this));
		}
		return files;
	}

	@Override
	public String getName() {
		return info.name();
	}

	/**
	 * The names from the root of the tree, '/' separated.
	 */
	@Override
	public String getPath() {
		return parent != null ? parent.getPath() + '/' + getName() : getName();
	}

	@Override
	public boolean isDirectory() {
		return info.isDirectory();
	}

	@Override
	public long lastModified() {
		return info.lastModified();
	}

	@Override
	public long length() {
		return info.isDirectory() ? 0L : info.size();
	}

	@Override
	public boolean isHidden() {
		return getName().startsWith("."); //$NON-NLS-1$
	}

	/**
	 * A snapshot cannot be changed.
	 */
	@Override
	public boolean canWrite() {
		return false;
	}

	@Override
	public boolean canExecute() {
		return false;
	}

	@Override
	public boolean isSymbolicLink() {
		return false;
	}

	@Override
	public String scheme() {
		return "snapshot"; //$NON-NLS-1$
	}

	@Override
	public boolean isReadable() {
		return true;
	}

	@Override
	public boolean isMoveToTrashSupported() {
		return false;
	}

	@Override
	public String toString() {
		return getPath();
	}
}
