package com.garmedor.resources;

import com.garmedor.Msg;
import com.norvabex.io.IFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * A folder of a snapshot; it and its tree cannot be changed.
 */
public class SnapshotFolderResource extends FolderResource {

	private static final int S_IFDIR = 0040000;
	private static final int S_IFREG = 0100000;

	private final IFile file;

	/**
	 * @param file the snapshot entry (a SnapshotFile lists its children)
	 * @param parent the snapshot folder that lists this one, null for the root
	 * @param listFieldMask whether the extended info is read (a snapshot holds none)
	 * @param excluded whether the folder is excluded from the comparison (it then lists no
	 *            children)
	 */
	public SnapshotFolderResource(IFile file, FolderResource parent, boolean listFieldMask, boolean excluded) {
		super(parent, file.getName(), listFieldMask, excluded);
		this.file = file;
		readInfo(this, file);
	}

	static void readInfo(AbstractResource resource, IFile file) {
		resource.setInfo(file.isDirectory(), false, file.length(), file.lastModified(),
				(file.isDirectory() ? S_IFDIR : S_IFREG) | 0444, file.isHidden(), true, false, false);
	}

	static IOException unchangeable(AbstractResource resource) {
		return new IOException(NLS.bind(Msg.SnapshotFolderResource_readOnly, resource.getDisplayUri()));
	}

	@Override
	public IFile file() {
		return file;
	}

	@Override
	protected void readInfo() {
		readInfo(this, file);
	}

	@Override
	protected List<AbstractResource> list(IProgressMonitor pm) {
		List<AbstractResource> children = new ArrayList<>();
		if (file instanceof SnapshotFile) {
			for (SnapshotFile child : ((SnapshotFile) file).listFiles()) {
				children.add(child.isDirectory() ? new SnapshotFolderResource(child, this, listFieldMask(), false)
						: new SnapshotFileResource(child, this));
				checkChildCount(children.size());
			}
		}
		return children;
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

	@Override
	protected FileResource newFile(String childName) throws IOException {
		throw unchangeable(this);
	}

	@Override
	protected FolderResource newFolder(String childName) throws IOException {
		throw unchangeable(this);
	}

	@Override
	protected void mkdir() throws IOException {
		throw unchangeable(this);
	}

	@Override
	protected void deletePermanently() throws IOException {
		throw unchangeable(this);
	}

	@Override
	protected void rename(String newName, boolean overwrite) throws IOException {
		throw unchangeable(this);
	}

	@Override
	protected void writeLastModifiedTime(long time) throws IOException {
		throw unchangeable(this);
	}
}
