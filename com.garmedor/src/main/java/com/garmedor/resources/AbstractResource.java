package com.garmedor.resources;

import com.garmedor.Msg;
import com.garmedor.StructProperty;
import com.garmedor.internal.resources.local.LocalFileFactory;
import com.norvabex.interfaces.IPrincipal;
import com.norvabex.io.FileType;
import com.norvabex.io.IFile;
import com.norvabex.io.UriInfoKey;
import com.norvabex.io.VfsUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * Base of all resources: the file info read from the file system, the properties shown in the
 * columns, and the entry that resolves a URI or path to a resource.
 */
public abstract class AbstractResource implements IResource {

	/**
	 * The properties of a resource, in column order (the order of ColumnType.toInt()); NAME is
	 * the tree column.
	 */
	public static final List<StructProperty> umPROPS = Collections.unmodifiableList(Arrays.asList(
			StructProperty.NAME, StructProperty.GROUP, StructProperty.OWNER, StructProperty.ATTRIBUTES,
			StructProperty.DATE_OPENED, StructProperty.DATE_CREATED, StructProperty.DATE_MODIFIED,
			StructProperty.SIZE));

	private static final Logger LOG = LoggerFactory.getLogger(AbstractResource.class);

	protected final FolderResource parent;
	protected String name;

	private boolean exists;
	private boolean directory;
	private boolean symbolicLink;
	private boolean hidden;
	private boolean readable;
	private boolean writable;
	private boolean executable;
	/** File length; for a folder the size set through setSize. */
	private long size;
	private long modified;
	private long created;
	private long opened;
	private int attributes;
	private IPrincipal owner;
	private IPrincipal group;

	private final IFile info = new Info();

	/**
	 * Resolves a local path, a file: URI or a Commons VFS URI (sftp, ftp, zip, jar, tar ...) to a
	 * resource. A file with an archive extension opens as the folder of its content.
	 * 
	 * @param uriOrPath what a side of a comparison names
	 * @return a FolderResource for folders and archives, a FileResource for other files; its
	 *         parent is null
	 * @throws IOException when nothing exists there or it cannot be reached (the message holds no
	 *             password)
	 */
	public static IResource resolve(String uriOrPath) throws IOException {
		String s = uriOrPath.trim();
		if (VfsUtil.hasVfsScheme(s)) {
			return VfsFolderResource.resolveUri(s);
		}

		Path path;
		if (s.regionMatches(true, 0, "file:", 0, 5)) { //$NON-NLS-1$
			try {
				path = Paths.get(new URI(s));
			} catch (Exception ex) {
				// An opaque form such as "file:C:/x" has no URI path.
				path = Paths.get(s.substring(5));
			}
		} else {
			path = Paths.get(s);
		}
		path = path.toAbsolutePath().normalize();

		AbstractResource local = LocalFileFactory.create(null, path, false);
		if (!local.isDirectory() && VfsUtil.hasArchiveExtension(local.getName())) {
			return VfsFolderResource.openArchive(path);
		}
		return local;
	}

	protected AbstractResource(FolderResource parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	/**
	 * Reads the file info from the file system into the fields.
	 * 
	 * @throws IOException when the resource does not exist or cannot be read
	 */
	protected abstract void readInfo() throws IOException;

	/**
	 * @return the scheme of the file system: "file" for the local disk, else the VFS scheme
	 */
	protected abstract String scheme();

	/**
	 * @return whether a delete moves this resource to the trash
	 */
	protected abstract boolean isMoveToTrashSupported();

	/**
	 * Moves the resource to the trash; only called when {@link #isMoveToTrashSupported()}.
	 */
	protected void moveToTrash() throws IOException {
		throw new IOException(NLS.bind(Msg.AbstractResource_noTrash, getDisplayUri()));
	}

	/**
	 * Deletes the resource, a folder with all its content, without the trash.
	 */
	protected abstract void deletePermanently() throws IOException;

	/**
	 * Renames the resource on the file system and points this resource at the new name.
	 */
	protected abstract void rename(String newName, boolean overwrite) throws IOException;

	/**
	 * Writes the modification time to the file system.
	 */
	protected abstract void writeLastModifiedTime(long time) throws IOException;

	/**
	 * After a copy from src: gives this resource src's modification time (and what else of src's
	 * attributes the file system keeps).
	 */
	protected void copyAttributesFrom(AbstractResource src) throws IOException {
		if (src.getLastModifiedTime() != 0L) {
			writeLastModifiedTime(src.getLastModifiedTime());
		}
	}

	/**
	 * Deletes the resource: to the trash where the file system offers one, else permanently.
	 */
	protected void delete() throws IOException {
		if (isMoveToTrashSupported()) {
			moveToTrash();
		} else {
			deletePermanently();
		}
		exists = false;
	}

	/**
	 * @return whether the extended info (created and opened times, owner, group) is read
	 */
	protected boolean extendedInfo() {
		FolderResource folder = this instanceof FolderResource ? (FolderResource) this : parent;
		return folder != null && folder.listFieldMask();
	}

	/**
	 * Stores the file info read from the file system; the resource exists. A folder keeps the
	 * size set through setSize.
	 * 
	 * @param attributes the POSIX mode, or the DOS attribute bits
	 */
	protected final void setInfo(boolean directory, boolean symbolicLink, long length, long modified,
			int attributes, boolean hidden, boolean readable, boolean writable, boolean executable) {
		this.exists = true;
		this.directory = directory;
		this.symbolicLink = symbolicLink;
		if (!directory) {
			this.size = length;
		}
		this.modified = modified;
		this.attributes = attributes;
		this.hidden = hidden;
		this.readable = readable;
		this.writable = writable;
		this.executable = executable;
	}

	/**
	 * Stores the extended info; 0 and null where it was not read.
	 */
	protected final void setExtendedInfo(long created, long opened, String ownerName, String groupName) {
		this.created = created;
		this.opened = opened;
		this.owner = ownerName != null ? new Principal(ownerName) : null;
		this.group = groupName != null ? new Principal(groupName) : null;
	}

	/**
	 * @return whether the resource existed when its info was last read
	 */
	protected boolean exists() {
		return exists;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public FolderResource getParent() {
		return parent;
	}

	@Override
	public String rootlessPath() {
		if (parent == null) {
			return ""; //$NON-NLS-1$
		}
		String parentPath = parent.rootlessPath();
		return parentPath.isEmpty() ? name : parentPath + '/' + name;
	}

	@Override
	public String getExtension() {
		int dot = name.lastIndexOf('.');
		// A leading dot (".profile") starts a name, not an extension.
		return dot > 0 ? name.substring(dot + 1) : null;
	}

	@Override
	public FileType getType() {
		if (!exists) {
			return FileType.UNKNOWN;
		}
		return directory ? FileType.FOLDER : FileType.FILE;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isSymbolicLink() {
		return symbolicLink;
	}

	@Override
	public boolean isWritable() {
		return writable;
	}

	@Override
	public IFile file() {
		return info;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public long getLastModifiedTime() {
		return modified;
	}

	@Override
	public void setLastModifiedTime(long time) throws IOException {
		writeLastModifiedTime(time);
		readInfo();
	}

	@Override
	public long createdTime() {
		return created;
	}

	@Override
	public long lastOpenedTime() {
		return opened;
	}

	@Override
	public int attributes() {
		return attributes;
	}

	@Override
	public IPrincipal getOwner() {
		return owner;
	}

	@Override
	public IPrincipal getGroup() {
		return group;
	}

	@Override
	public long resourceForkSize() {
		return 0L;
	}

	@Override
	public void renameTo(String newName, Map<UriInfoKey, Object> props, boolean overwrite) throws IOException {
		if (newName.isEmpty() || newName.indexOf('/') >= 0 || newName.indexOf(File.separatorChar) >= 0) {
			throw new IOException(NLS.bind(Msg.AbstractResource_invalidName, newName));
		}
		rename(newName, overwrite);
		name = newName;
		readInfo();
	}

	@Override
	public void updateFileInfo() {
		try {
			readInfo();
		} catch (IOException ex) {
			exists = false;
			if (LOG.isDebugEnabled()) {
				LOG.debug("Cannot read the file info of " + getDisplayUri() + ": " + ex); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	@Override
	public List<StructProperty> getProperties() {
		return umPROPS;
	}

	/**
	 * NAME a String; SIZE a Long; the times a Long (ms since the epoch), null when unknown;
	 * ATTRIBUTES an Integer; OWNER and GROUP an IPrincipal, null when not read. A resource gone
	 * since it was read has only its name.
	 */
	@Override
	public Object getValue(StructProperty property) {
		if (!exists && property != StructProperty.NAME) {
			return null;
		}
		switch (property) {
		case NAME:
			return name;
		case SIZE:
			return getSize();
		case DATE_MODIFIED:
			return modified != 0L ? Long.valueOf(modified) : null;
		case DATE_CREATED:
			return created != 0L ? Long.valueOf(created) : null;
		case DATE_OPENED:
			return opened != 0L ? Long.valueOf(opened) : null;
		case ATTRIBUTES:
			return attributes;
		case OWNER:
			return owner;
		case GROUP:
			return group;
		default:
			return null;
		}
	}

	/**
	 * Resources are equal when they are of the same kind and have the same URI.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return getUri().equals(((AbstractResource) obj).getUri());
	}

	@Override
	public int hashCode() {
		return getUri().hashCode();
	}

	/**
	 * The display URI: it never holds a password, so it can be logged.
	 */
	@Override
	public String toString() {
		return getDisplayUri();
	}

	/**
	 * Owner or group, equal by name.
	 */
	private static final class Principal implements IPrincipal {
		private final String name;

		Principal(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Principal && ((Principal) obj).name.equals(name);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * The file info of this resource, as the filters see it.
	 */
	private final class Info implements IFile {

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getPath() {
			return AbstractResource.this.getPath().replace(File.separatorChar, '/');
		}

		@Override
		public boolean isDirectory() {
			return directory;
		}

		@Override
		public long lastModified() {
			return modified;
		}

		@Override
		public long length() {
			return directory ? 0L : size;
		}

		@Override
		public boolean isHidden() {
			return hidden;
		}

		@Override
		public boolean canWrite() {
			return writable;
		}

		@Override
		public boolean canExecute() {
			return executable;
		}

		@Override
		public boolean isSymbolicLink() {
			return symbolicLink;
		}

		@Override
		public String scheme() {
			return AbstractResource.this.scheme();
		}

		@Override
		public boolean isReadable() {
			return readable;
		}

		@Override
		public boolean isMoveToTrashSupported() {
			return AbstractResource.this.isMoveToTrashSupported();
		}

		@Override
		public String toString() {
			return getDisplayUri();
		}
	}
}
