/*
 * Represents one local file by its Path. File info comes from LocalFileFactory.stat through apply
 * into the base class fields. Delete, trash, rename and writing the modification time delegate to
 * LocalFileFactory or Files on that path. Rename replaces the held path, so later calls act on the
 * new name.
 */
package com.garmedor.internal.resources.local;

import com.garmedor.resources.AbstractResource;
import com.garmedor.resources.FileResource;
import com.norvabex.util.OS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

/**
 * A file on the local disk.
 */
public class LocalFileResource extends FileResource {

	/**
	 * Whether the default file system offers the posix attribute view; it decides whether
	 * copyAttributesFrom also copies permissions.
	 */
	private static final boolean POSIX = FileSystems.getDefault().supportedFileAttributeViews().contains("posix"); //$NON-NLS-1$

	private Path path;

	/**
	 * @param st the file info, or null for a file that does not exist yet
	 */
	LocalFileResource(LocalFolderResource parent, Path path, LocalFileFactory.Stat st) {
		// fileName falls back to the whole path when the path has no file name, as for a root.
		super(parent, LocalFileFactory.fileName(path));
		this.path = path;
		// A null Stat leaves the info unset, so exists() stays false until readInfo succeeds.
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

	@Override
	protected void readInfo() throws IOException {
		// For a file, extendedInfo() follows the parent folder's listFieldMask, so owner, group
		// and the created and opened times are read only when it is set.
		apply(LocalFileFactory.stat(path, extendedInfo()));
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
		// Only the path changes here; renameTo in the base class then sets the name and rereads
		// the info.
		path = LocalFileFactory.rename(path, newName, overwrite);
	}

	@Override
	protected void writeLastModifiedTime(long time) throws IOException {
		Files.setLastModifiedTime(path, FileTime.fromMillis(time));
	}

	/**
	 * Also keeps the POSIX permissions of a local source (an executable stays executable).
	 */
	@Override
	protected void copyAttributesFrom(AbstractResource src) throws IOException {
		super.copyAttributesFrom(src);
		if (POSIX && src instanceof LocalFileResource) {
			// The base class has already copied the modification time; permissions follow only
			// between two local files on a POSIX system.
			Files.setPosixFilePermissions(path, Files.getPosixFilePermissions(((LocalFileResource) src).path));
		}
	}

	@Override
	public boolean canEverWrite() throws IOException {
		return LocalFileFactory.canEverWrite(path);
	}

	@Override
	public InputStream getContents() throws IOException {
		return Files.newInputStream(path);
	}

	@Override
	protected OutputStream openOutputStream() throws IOException {
		return Files.newOutputStream(path);
	}

	/**
	 * The size of the macOS resource fork; 0 elsewhere.
	 */
	@Override
	public long resourceForkSize() {
		if (!OS.OSX) {
			return 0L;
		}
		// On macOS the resource fork is reached as a named fork path below the file; File.length
		// gives 0 when that does not exist.
		return new File(path.toFile(), "..namedfork/rsrc").length(); //$NON-NLS-1$
	}
}
