/*
 * A read-only file entry of a snapshot. It takes its name, path, scheme and info from an IFile and
 * serves no content. Each write method shown here (output stream, delete, rename, setting the
 * time) throws the read-only IOException built by SnapshotFolderResource.unchangeable. The
 * constructor and readInfo both go through SnapshotFolderResource.readInfo, which sets mode 0444
 * plus the regular-file type bit.
 */
package com.garmedor.resources;

import com.garmedor.Msg;
import com.norvabex.io.IFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.osgi.util.NLS;

/**
 * A file of a snapshot: its info without content; it cannot be changed.
 */
class SnapshotFileResource extends FileResource {

	private final IFile file;

	SnapshotFileResource(IFile file, FolderResource parent) {
		super(parent, file.getName());
		this.file = file;
		// Sets type, size, time and mode here, so an entry made by a listing already has its info
		// before any readInfo call.
		SnapshotFolderResource.readInfo(this, file);
	}

	@Override
	public IFile file() {
		return file;
	}

	@Override
	protected void readInfo() {
		SnapshotFolderResource.readInfo(this, file);
	}

	@Override
	public String getUri() {
		return file.getPath();
	}

	@Override
	public String getDisplayUri() {
		return file.getPath();
	}

	@Override
	public String getPath() {
		return file.getPath();
	}

	@Override
	protected String scheme() {
		return file.scheme();
	}

	@Override
	protected boolean isMoveToTrashSupported() {
		return false;
	}

	@Override
	public boolean canEverWrite() {
		return false;
	}

	/**
	 * A snapshot holds no content.
	 */
	@Override
	public InputStream getContents() throws IOException {
		throw new IOException(NLS.bind(Msg.SnapshotFileResource_noContent, getDisplayUri()));
	}

	/**
	 * FileResource.save opens this stream before reading the content, so saving a snapshot file
	 * fails before a byte is taken from the stream.
	 */
	@Override
	protected OutputStream openOutputStream() throws IOException {
		throw SnapshotFolderResource.unchangeable(this);
	}

	@Override
	protected void deletePermanently() throws IOException {
		throw SnapshotFolderResource.unchangeable(this);
	}

	@Override
	protected void rename(String newName, boolean overwrite) throws IOException {
		throw SnapshotFolderResource.unchangeable(this);
	}

	@Override
	protected void writeLastModifiedTime(long time) throws IOException {
		throw SnapshotFolderResource.unchangeable(this);
	}
}
