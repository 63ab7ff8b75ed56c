package com.garmedor.resources;

import com.garmedor.IStruct;
import com.garmedor.IStructElement;
import com.garmedor.Msg;
import com.garmedor.interfaces.IContentChangeNotifier;
import com.garmedor.interfaces.IEditableStruct;
import com.garmedor.interfaces.IExceptionHandler;
import com.garmedor.interfaces.IFileContentListener;
import com.garmedor.interfaces.IFolderFilter;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.ContentType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * A folder (or the root of an archive): lists its children anew on each request, holds the
 * folder filters of its tree, and copies, moves and deletes children. Its size is the one set by
 * the comparison (the sum of its files).
 */
public abstract class FolderResource extends AbstractResource
		implements IStruct, IEditableStruct, IContentChangeNotifier {

	/**
	 * The most entries one folder may list; more cancel the comparison
	 * (TooManyResourcesException).
	 */
	protected static final int MAX_CHILDREN = 1_000_000;

	static final int BUFFER_SIZE = 64 * 1024;

	private static final IStructElement[] NO_CHILDREN = new IStructElement[0];

	private volatile boolean listFieldMask;
	private volatile boolean excluded;
	private volatile List<IFolderFilter> filters;
	private final List<IFileContentListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * @param parent the folder that lists this one, null for a root
	 * @param name the name
	 * @param listFieldMask whether the extended info (created and opened times, owner, group) is
	 *            read for this folder and the children it lists
	 * @param excluded whether the folder is excluded from the comparison (it then lists no
	 *            children)
	 */
	protected FolderResource(FolderResource parent, String name, boolean listFieldMask, boolean excluded) {
		super(parent, name);
		this.listFieldMask = listFieldMask;
		this.excluded = excluded;
	}

	/**
	 * Lists the children anew.
	 * 
	 * @param pm progress monitor, never null; on cancel the list may be incomplete
	 */
	protected abstract List<AbstractResource> list(IProgressMonitor pm) throws IOException;

	/**
	 * @return the file of that name in this folder; it need not exist yet
	 */
	protected abstract FileResource newFile(String childName) throws IOException;

	/**
	 * @return the folder of that name in this folder; it need not exist yet
	 */
	protected abstract FolderResource newFolder(String childName) throws IOException;

	/**
	 * Creates this folder on the file system.
	 */
	protected abstract void mkdir() throws IOException;

	/**
	 * Moves src into this folder under the name by a rename within one file system.
	 * 
	 * @return the moved resource, or null when no such move is possible (the caller then copies
	 *         and deletes)
	 */
	protected AbstractResource moveHere(AbstractResource src, String childName) throws IOException {
		return null;
	}

	/**
	 * Throws TooManyResourcesException when a listing reaches more than {@link #MAX_CHILDREN}.
	 */
	protected void checkChildCount(int count) {
		if (count > MAX_CHILDREN) {
			throw new TooManyResourcesException(
					NLS.bind(Msg.FolderResource_tooMany, Integer.valueOf(MAX_CHILDREN), getDisplayUri()));
		}
	}

	boolean listFieldMask() {
		return listFieldMask;
	}

	/**
	 * Turns the reading of the extended info on or off for this folder and the children it lists
	 * from now on.
	 */
	public void setListFieldMask(boolean collectInfoEx) {
		if (listFieldMask != collectInfoEx) {
			listFieldMask = collectInfoEx;
			updateFileInfo();
		}
	}

	/**
	 * The children sorted by name; none while the folder is excluded or when pm is cancelled.
	 */
	@Override
	public IStructElement[] getChildren(IProgressMonitor pm) throws IOException {
		if (excluded) {
			return NO_CHILDREN;
		}
		IProgressMonitor monitor = pm != null ? pm : new NullProgressMonitor();
		List<AbstractResource> children = list(monitor);
		if (monitor.isCanceled()) {
			return NO_CHILDREN;
		}
		children.sort(Comparator.comparing(AbstractResource::getName));
		return children.toArray(new IStructElement[children.size()]);
	}

	/**
	 * @return the folder filters set on this folder, else those of its parent; empty when none
	 */
	@Override
	public List<IFolderFilter> getFilters() {
		List<IFolderFilter> own = filters;
		if (own != null) {
			return own;
		}
		return parent != null ? parent.getFilters() : Collections.emptyList();
	}

	/**
	 * Sets the folder filters of this folder's tree (the children read them through
	 * {@link #getFilters()}).
	 */
	@Override
	public void setFilters(List<IFolderFilter> filters) {
		this.filters = filters != null ? Collections.unmodifiableList(filters) : null;
	}

	@Override
	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}

	@Override
	public void addContentChangeListener(IFileContentListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeContentChangeListener(IFileContentListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Tells the listeners (the comparison nodes of this folder) that cause, a child, changed or
	 * went away.
	 * 
	 * @param requestor a listener not to tell, or null
	 */
	protected void fireContentChanged(IStructElement cause, IFileContentListener requestor) {
		for (IFileContentListener listener : listeners) {
			if (listener != requestor) {
				listener.contentChanged(cause, false);
			}
		}
	}

	/**
	 * Copies or moves src into this folder.
	 * 
	 * @param srcElement the resource to add, of any kind (local, archive, remote)
	 * @param create true when the destination does not exist yet (then a move is a rename where
	 *            the file system allows it); false to replace the existing one (a folder is
	 *            merged into)
	 * @param deep whether a folder is copied with its content (else it is only created)
	 * @param move whether src is removed afterwards
	 * @param spm progress and cancel, may be null
	 * @param exHandler asked about each failure inside a deep copy; true goes on with the rest
	 * @return the new resource, or null when cancelled
	 */
	@Override
	public IStructElement addChild(IStructElement srcElement, boolean create, boolean deep, boolean move,
			ISyncProgressMonitor spm, IExceptionHandler exHandler) throws IOException {

		if (!(srcElement instanceof AbstractResource)) {
			throw new IOException(NLS.bind(Msg.FolderResource_cannotAdd, srcElement, getDisplayUri()));
		}
		AbstractResource src = (AbstractResource) srcElement;

		if (move && create) {
			AbstractResource moved = moveHere(src, src.getName());
			if (moved != null) {
				if (spm != null) {
					spm.bytesTransferred(src.getSize());
					spm.itemTransferred();
				}
				return moved;
			}
		}

		int[] failures = new int[1];
		AbstractResource copy = copy(src, this, deep, spm, exHandler, failures);
		// A source is only removed when all of it arrived.
		if (copy != null && move && failures[0] == 0) {
			src.deletePermanently();
		}
		return copy;
	}

	/**
	 * @param failures counts the failures the handler let the copy go on after
	 * @return the copy, null when cancelled
	 */
	private static AbstractResource copy(AbstractResource src, FolderResource dstParent, boolean deep,
			ISyncProgressMonitor spm, IExceptionHandler exHandler, int[] failures) throws IOException {

		if (spm != null && spm.isCanceled()) {
			return null;
		}

		if (src.isDirectory()) {
			FolderResource dst = dstParent.newFolder(src.getName());
			if (dst.exists() && !dst.isDirectory()) {
				// A file of that name is replaced by the folder.
				dst.deletePermanently();
				dst.mkdir();
			} else if (!dst.exists()) {
				dst.mkdir();
			}
			if (deep) {
				IStructElement[] children = ((FolderResource) src).getChildren(spm);
				if (spm != null && spm.isCanceled()) {
					return null;
				}
				for (IStructElement child : children) {
					try {
						if (copy((AbstractResource) child, dst, true, spm, exHandler, failures) == null) {
							return null;
						}
					} catch (IOException | RuntimeException ex) {
						if (spm != null) {
							spm.itemFailed(ex);
						}
						if (exHandler == null || !exHandler.handleException(ex)) {
							throw ex;
						}
						failures[0]++;
					}
				}
			}
			return dst;
		}

		FileResource dst = dstParent.newFile(src.getName());
		if (dst.exists() && dst.isDirectory()) {
			// A folder of that name is replaced by the file.
			dst.deletePermanently();
		}
		if (spm != null) {
			spm.subTask(src.getDisplayUri());
		}
		boolean cancelled = false;
		try (InputStream in = src.getContents(); OutputStream out = dst.openOutputStream()) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				if (spm != null && !spm.bytesTransferred(count)) {
					cancelled = true;
					break;
				}
			}
		}
		if (cancelled) {
			// A half-written file is not left behind.
			dst.deletePermanently();
			return null;
		}
		dst.copyAttributesFrom(src);
		dst.readInfo();
		if (spm != null) {
			spm.itemTransferred();
		}
		return dst;
	}

	/**
	 * Deletes a child (to the trash where the file system offers one) and, when notify is set,
	 * tells the listeners of this folder.
	 */
	@Override
	public void deleteChild(IStructElement element, boolean notify, ISyncProgressMonitor spm) throws IOException {
		if (!(element instanceof AbstractResource)) {
			throw new IOException(NLS.bind(Msg.FolderResource_cannotDelete, element, getDisplayUri()));
		}
		AbstractResource child = (AbstractResource) element;
		long childSize = child.getSize();
		child.delete();
		if (spm != null) {
			spm.bytesTransferred(childSize);
			spm.itemTransferred();
		}
		if (notify) {
			fireContentChanged(child, null);
		}
	}

	/**
	 * A folder has no content to read.
	 */
	@Override
	public InputStream getContents() throws IOException {
		throw new IOException(NLS.bind(Msg.FolderResource_isFolder, getDisplayUri()));
	}

	/**
	 * A folder is not text.
	 */
	@Override
	public ContentType contentType() {
		return ContentType.of(name, null);
	}

	@Override
	public Image getImage() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
	}
}
