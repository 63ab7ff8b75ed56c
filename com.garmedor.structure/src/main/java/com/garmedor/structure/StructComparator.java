package com.garmedor.structure;

import com.garmedor.IStruct;
import com.garmedor.IStructElement;
import com.norvabex.util.OS;

import java.io.IOException;
import java.util.Locale;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The comparator of a folder or file: elements of two sides are the same entry when their names
 * are equal, case-sensitively on Linux and ignoring case elsewhere. It adapts to its element, which
 * is how the core's differencer reaches the elements it compares.
 */
public class StructComparator implements IStructComparator, IAdaptable {

	/** No comparators. */
	public static final IStructComparator[] EMPTY_ARRAY = new IStructComparator[0];

	private final IStructElement element;
	private final String key;
	private volatile boolean disposed;

	protected StructComparator(IStructElement element) {
		this.element = element;
		String name = element.getName();
		if (name == null) {
			name = ""; //$NON-NLS-1$
		}
		key = OS.LINUX ? name : name.toLowerCase(Locale.ROOT);
	}

	/**
	 * Creates the comparator of an element.
	 *
	 * @param context the context of the comparison; none is needed for folders and files
	 * @param element the element, not null
	 */
	public static IStructComparator staticCreate(Object context, IStructElement element) {
		return new StructComparator(element);
	}

	@Override
	public IStructElement getElement() {
		return element;
	}

	/**
	 * Returns the element for a type the element is an instance of (IStructElement, IResource
	 * ...), else null.
	 */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return adapter.isInstance(element) ? adapter.cast(element) : null;
	}

	/**
	 * Lists the children of a folder element. A disposed comparator and an element that is no
	 * folder have none.
	 */
	@Override
	public IStructComparator[] getChildren(IProgressMonitor pm) throws IOException {
		if (disposed || !(element instanceof IStruct)) {
			return EMPTY_ARRAY;
		}
		IStructElement[] children = ((IStruct) element).getChildren(pm);
		if (children == null || children.length == 0) {
			return EMPTY_ARRAY;
		}
		IStructComparator[] compars = new IStructComparator[children.length];
		for (int ix = 0; ix < children.length; ix++) {
			compars[ix] = staticCreate(null, children[ix]);
		}
		return compars;
	}

	/**
	 * Stops the listing of children. The element belongs to its node and stays usable.
	 */
	@Override
	public void dispose() {
		disposed = true;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof StructComparator)) {
			return false;
		}
		return key.equals(((StructComparator) obj).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return element.getName();
	}
}
