/*
 * A file reached through a Commons VFS FileObject. The static helpers of VfsFolderResource do the
 * work it shares with folders: naming, reading the info (stat), renaming and deleting. Content
 * streams come straight from the FileObject's content. Because a rename replaces the FileObject,
 * later URI, path and stream calls go to the new name.
 */
package com.garmedor.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;

/**
 * A file reached through Commons VFS: on a remote server or inside an archive.
 */
class VfsFileResource extends FileResource {

	/**
	 * Not final: rename swaps in the moved file object, and every other method reads this field.
	 */
	private FileObject fo;

	VfsFileResource(VfsFolderResource parent, FileObject fo) {
		super(parent, VfsFolderResource.name(fo));
		this.fo = fo;
	}

	FileObject fileObject() {
		return fo;
	}

	@Override
	protected void readInfo() throws IOException {
		// Refreshing drops what VFS cached, so stat sees the file as it is now, such as the new
		// size after save wrote it; stat throws NoSuchFileException when the file is gone.
		fo.refresh();
		VfsFolderResource.stat(this, fo);
	}

	@Override
	public String getUri() {
		return fo.getName().getURI();
	}

	@Override
	public String getDisplayUri() {
		return fo.getName().getFriendlyURI();
	}

	@Override
	public String getPath() {
		return fo.getName().getPath();
	}

	@Override
	protected String scheme() {
		return fo.getName().getScheme();
	}

	@Override
	protected boolean isMoveToTrashSupported() {
		return false;
	}

	@Override
	protected void deletePermanently() throws IOException {
		VfsFolderResource.deleteAll(fo);
	}

	@Override
	protected void rename(String newName, boolean overwrite) throws IOException {
		fo = VfsFolderResource.rename(fo, newName, overwrite);
	}

	@Override
	protected void writeLastModifiedTime(long time) throws IOException {
		fo.getContent().setLastModifiedTime(time);
	}

	/**
	 * The modification time is kept where the file system can set it (ftp cannot).
	 */
	@Override
	protected void copyAttributesFrom(AbstractResource src) throws IOException {
		if (fo.getFileSystem().hasCapability(Capability.SET_LAST_MODIFIED_FILE)) {
			super.copyAttributesFrom(src);
		}
	}

	@Override
	public boolean canEverWrite() throws IOException {
		// Asks the file system's capabilities, not this file's own write right.
		return fo.getFileSystem().hasCapability(Capability.WRITE_CONTENT);
	}

	@Override
	public InputStream getContents() throws IOException {
		return fo.getContent().getInputStream();
	}

	@Override
	protected OutputStream openOutputStream() throws IOException {
		return fo.getContent().getOutputStream();
	}
}
