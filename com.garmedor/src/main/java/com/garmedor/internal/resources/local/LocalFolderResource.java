/*
 * Represents a local folder by its Path and builds its children. list streams the folder's
 * entries, turns each into a file or folder resource through LocalFileFactory.create, and adds the
 * count to this thread's listing counts. newFile and newFolder make child resources that may not
 * exist yet, and mkdir creates one on disk. moveHere tries a file-system move and returns null so
 * the caller copies instead. Delete, trash, rename and time writes go through LocalFileFactory or
 * Files on the held path.
 */
package com.garmedor.internal.resources.local;

import com.garmedor.resources.AbstractResource;
import com.garmedor.resources.FileResource;
import com.garmedor.resources.FolderResource;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A folder on the local disk (or a symbolic link to one).
 */
public class LocalFolderResource extends FolderResource {

	private Path path;

	/**
	 * @param st the file info, or null for a folder that does not exist yet
	 */
	LocalFolderResource(LocalFolderResource parent, Path path, boolean listFieldMask, boolean excluded,
			LocalFileFactory.Stat st) {
		// listFieldMask goes to FolderResource; extendedInfo() of this folder and of its files
		// reads it.
		super(parent, LocalFileFactory.fileName(path), listFieldMask, excluded);
		this.path = path;
		if (st != null) {
			apply(st);
		}
	}

	Path path() {
		return path;
	}

	private void apply(LocalFileFactory.Stat st) {
		setInfo(st.directory, st.link, st.length, st.modified, st.attributes, st.hidden, st.readable, st.writable,
				st.executable);
		setExtendedInfo(st.created, st.opened, st.owner, st.group);
	}

	/**
	 * @return the bytes free for this user on the folder's disk, 0 when unknown
	 */
	public long getUsableSpace() {
		// File.getUsableSpace gives 0 when the path names no partition, for example a folder that
		// does not exist.
		return path.toFile().getUsableSpace();
	}

	@Override
	protected void readInfo() throws IOException {
		apply(LocalFileFactory.stat(path, extendedInfo()));
	}

	@Override
	protected List<AbstractResource> list(IProgressMonitor pm) throws IOException {
		List<AbstractResource> children = new ArrayList<>();
		// Read once, so every child is built with the same setting; create passes it to stat and
		// to each child folder as its listFieldMask.
		boolean extended = extendedInfo();
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
			for (Path entry : entries) {
				// A cancel ends the loop and returns the children made so far, without an
				// exception.
				if (pm.isCanceled()) {
					break;
				}
				try {
					// An entry removed between listing and stat throws NoSuchFileException and is
					// skipped; any other IOException ends the listing.
					children.add(LocalFileFactory.create(this, entry, extended));
				} catch (NoSuchFileException ex) {
					// Deleted since the folder was read.
					continue;
				}
				checkChildCount(children.size());
			}
		}
		// Counted only when folderCompareListDebugBegin ran on this thread; scheme "file" adds to
		// the local count.
		LocalFileFactory.countListed(scheme(), children.size());
		return children;
	}

	@Override
	protected FileResource newFile(String childName) throws IOException {
		LocalFileResource file = new LocalFileResource(this, path.resolve(childName), null);
		// NOFOLLOW_LINKS makes a broken link count as present, so its own info is read; a missing
		// child stays non-existent.
		if (Files.exists(file.path(), LinkOption.NOFOLLOW_LINKS)) {
			file.readInfo();
		}
		return file;
	}

	@Override
	protected FolderResource newFolder(String childName) throws IOException {
		// The new folder takes this folder's extended setting as its listFieldMask.
		LocalFolderResource folder = new LocalFolderResource(this, path.resolve(childName), extendedInfo(), false, null);
		if (Files.exists(folder.path(), LinkOption.NOFOLLOW_LINKS)) {
			folder.readInfo();
		}
		return folder;
	}

	@Override
	protected void mkdir() throws IOException {
		Files.createDirectory(path);
		// Reread so the new folder is marked as existing, with its info.
		readInfo();
	}

	/**
	 * A local source that does not exist here yet is moved by the file system; null when that
	 * fails (a folder to another disk), so the caller copies.
	 */
	@Override
	protected AbstractResource moveHere(AbstractResource src, String childName) throws IOException {
		Path from = src instanceof LocalFileResource ? ((LocalFileResource) src).path()
				: src instanceof LocalFolderResource ? ((LocalFolderResource) src).path() : null;
		Path to = path.resolve(childName);
		// Sources that are not local and a target name already taken both return null, so an
		// existing entry is never replaced.
		if (from == null || Files.exists(to, LinkOption.NOFOLLOW_LINKS)) {
			return null;
		}
		try {
			Files.move(from, to);
		} catch (IOException ex) {
			return null;
		}
		return LocalFileFactory.create(this, to, extendedInfo());
	}

	@Override
	public String getUri() {
		return path.toString();
	}

	@Override
	public String getDisplayUri() {
		return path.toString();
	}

	@Override
	public String getPath() {
		return path.toString();
	}

	@Override
	protected String scheme() {
		return "file"; //$NON-NLS-1$
	}

	@Override
	protected boolean isMoveToTrashSupported() {
		return LocalFileFactory.isMoveToTrashSupported();
	}

	@Override
	protected void moveToTrash() throws IOException {
		LocalFileFactory.moveToTrash(path);
	}

	@Override
	protected void deletePermanently() throws IOException {
		LocalFileFactory.deleteTree(path);
	}

	@Override
	protected void rename(String newName, boolean overwrite) throws IOException {
		path = LocalFileFactory.rename(path, newName, overwrite);
	}

	@Override
	protected void writeLastModifiedTime(long time) throws IOException {
		Files.setLastModifiedTime(path, FileTime.fromMillis(time));
	}

	@Override
	public boolean canEverWrite() throws IOException {
		return LocalFileFactory.canEverWrite(path);
	}
}
