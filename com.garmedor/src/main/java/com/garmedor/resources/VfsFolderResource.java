package com.garmedor.resources;

import com.garmedor.Msg;
import com.garmedor.internal.resources.local.LocalFileFactory;
import com.norvabex.io.VfsUtil;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * A folder reached through Commons VFS: on a remote server (sftp, ftp) or inside an archive (zip,
 * jar, tar ...), whose root is the archive's content.
 */
class VfsFolderResource extends FolderResource {

	private static final int S_IFDIR = 0040000;
	private static final int S_IFREG = 0100000;

	/**
	 * The path of an sftp or ftp URI is absolute, not below the user's home folder; sftp needs no
	 * command channel (servers offering sftp only do not answer one); ftp asks the server for a
	 * file's exact time (MDTM), which a listing gives only to the day for older files.
	 */
	private static final FileSystemOptions OPTIONS = new FileSystemOptions();
	static {
		SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(OPTIONS, false);
		SftpFileSystemConfigBuilder.getInstance().setDisableDetectExecChannel(OPTIONS, true);
		FtpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(OPTIONS, false);
		FtpFileSystemConfigBuilder.getInstance().setPassiveMode(OPTIONS, true);
		FtpFileSystemConfigBuilder.getInstance().setMdtmLastModifiedTime(OPTIONS, true);
	}

	private FileObject fo;

	VfsFolderResource(VfsFolderResource parent, FileObject fo, boolean listFieldMask, boolean excluded) {
		super(parent, name(fo), listFieldMask, excluded);
		this.fo = fo;
	}

	/**
	 * Resolves a VFS URI; a file with an archive extension opens as its content.
	 */
	static IResource resolveUri(String uri) throws IOException {
		return open(VFS.getManager().resolveFile(uri, OPTIONS));
	}

	/**
	 * Opens a local archive file as a folder.
	 */
	static IResource openArchive(Path path) throws IOException {
		return open(VFS.getManager().resolveFile(path.toUri()));
	}

	private static AbstractResource open(FileObject fo) throws IOException {
		if (!fo.exists()) {
			throw new NoSuchFileException(fo.getName().getFriendlyURI());
		}
		FileObject file = fo;
		if (file.isFile() && VfsUtil.hasArchiveExtension(file.getName().getBaseName())) {
			FileSystemManager manager = VFS.getManager();
			// A compressed tar opens as the tar's content, not as the one file the compression holds
			String name = file.getName().getBaseName().toLowerCase(Locale.ROOT);
			String tar = name.endsWith(".tar.gz") ? "tgz" : name.endsWith(".tar.bz2") ? "tbz2" : null; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			file = tar != null ? manager.resolveFile(tar + ':' + file.getName().getURI() + "!/") //$NON-NLS-1$
					: manager.createFileSystem(file);
		}
		AbstractResource resource = file.isFolder() ? new VfsFolderResource(null, file, false, false)
				: new VfsFileResource(null, file);
		stat(resource, file);
		return resource;
	}

	/**
	 * The base name; for the root of a file system the name of the archive file or the URI.
	 */
	static String name(FileObject fo) {
		String baseName = fo.getName().getBaseName();
		if (!baseName.isEmpty()) {
			return baseName;
		}
		try {
			FileObject layer = fo.getFileSystem().getParentLayer();
			if (layer != null) {
				return layer.getName().getBaseName();
			}
		} catch (FileSystemException ex) {
			// The URI names it then.
		}
		return fo.getName().getFriendlyURI();
	}

	/**
	 * Reads the file info VFS holds for fo (a listing already brought it from a server). VFS gives
	 * no owner, group or POSIX mode, so the mode is made from the type and this user's rights.
	 */
	static void stat(AbstractResource resource, FileObject fo) throws IOException {
		if (!fo.exists()) {
			throw new NoSuchFileException(fo.getName().getFriendlyURI());
		}
		boolean folder = fo.isFolder();
		long length = folder ? 0L : fo.getContent().getSize();
		long modified = 0L;
		if (fo.getFileSystem().hasCapability(Capability.GET_LAST_MODIFIED)) {
			try {
				modified = fo.getContent().getLastModifiedTime();
			} catch (FileSystemException ex) {
				// An archive's root and the folders it only implies have no time.
				if (!folder) {
					throw ex;
				}
			}
		}
		boolean readable = fo.isReadable();
		boolean writable = fo.isWriteable();
		boolean executable = !folder && fo.isExecutable();
		int mode = (folder ? S_IFDIR : S_IFREG) | (readable ? 0400 : 0) | (writable ? 0200 : 0)
				| (executable ? 0100 : 0);
		resource.setInfo(folder, fo.isSymbolicLink(), length, modified, mode, fo.isHidden(), readable, writable,
				executable);
	}

	/**
	 * @return the renamed file object
	 */
	static FileObject rename(FileObject fo, String newName, boolean overwrite) throws IOException {
		FileObject parentFo = fo.getParent();
		if (parentFo == null) {
			throw new IOException(NLS.bind(Msg.VfsFolderResource_rootRename, fo.getName().getFriendlyURI()));
		}
		FileObject target = parentFo.resolveFile(newName, NameScope.CHILD);
		if (target.exists() && !overwrite) {
			throw new FileAlreadyExistsException(target.getName().getFriendlyURI());
		}
		fo.moveTo(target);
		return target;
	}

	static void deleteAll(FileObject fo) throws IOException {
		fo.deleteAll();
		if (fo.exists()) {
			throw new IOException(NLS.bind(Msg.VfsFolderResource_notDeleted, fo.getName().getFriendlyURI()));
		}
	}

	@Override
	protected void readInfo() throws IOException {
		fo.refresh();
		stat(this, fo);
	}

	@Override
	protected List<AbstractResource> list(IProgressMonitor pm) throws IOException {
		List<AbstractResource> children = new ArrayList<>();
		boolean extended = extendedInfo();
		for (FileObject child : fo.getChildren()) {
			if (pm.isCanceled()) {
				break;
			}
			AbstractResource resource = child.isFolder() ? new VfsFolderResource(this, child, extended, false)
					: new VfsFileResource(this, child);
			try {
				stat(resource, child);
			} catch (NoSuchFileException ex) {
				// Deleted since the folder was read.
				continue;
			}
			children.add(resource);
			checkChildCount(children.size());
		}
		LocalFileFactory.countListed(scheme(), children.size());
		return children;
	}

	@Override
	protected FileResource newFile(String childName) throws IOException {
		VfsFileResource file = new VfsFileResource(this, fo.resolveFile(childName, NameScope.CHILD));
		if (file.fileObject().exists()) {
			stat(file, file.fileObject());
		}
		return file;
	}

	@Override
	protected FolderResource newFolder(String childName) throws IOException {
		VfsFolderResource folder = new VfsFolderResource(this, fo.resolveFile(childName, NameScope.CHILD),
				extendedInfo(), false);
		if (folder.fo.exists()) {
			stat(folder, folder.fo);
		}
		return folder;
	}

	@Override
	protected void mkdir() throws IOException {
		fo.createFolder();
		readInfo();
	}

	/**
	 * A source in the same file system that does not exist here yet is renamed into this folder.
	 */
	@Override
	protected AbstractResource moveHere(AbstractResource src, String childName) throws IOException {
		FileObject from = src instanceof VfsFileResource ? ((VfsFileResource) src).fileObject()
				: src instanceof VfsFolderResource ? ((VfsFolderResource) src).fo : null;
		if (from == null || from.getFileSystem() != fo.getFileSystem()) {
			return null;
		}
		FileObject to = fo.resolveFile(childName, NameScope.CHILD);
		if (to.exists() || !from.canRenameTo(to)) {
			return null;
		}
		from.moveTo(to);
		AbstractResource moved = to.isFolder() ? new VfsFolderResource(this, to, extendedInfo(), false)
				: new VfsFileResource(this, to);
		stat(moved, to);
		return moved;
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
		deleteAll(fo);
	}

	@Override
	protected void rename(String newName, boolean overwrite) throws IOException {
		fo = rename(fo, newName, overwrite);
	}

	@Override
	protected void writeLastModifiedTime(long time) throws IOException {
		fo.getContent().setLastModifiedTime(time);
	}

	@Override
	public boolean canEverWrite() throws IOException {
		return fo.getFileSystem().hasCapability(Capability.WRITE_CONTENT);
	}
}
