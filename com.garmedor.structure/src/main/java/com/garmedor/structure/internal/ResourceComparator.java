package com.garmedor.structure.internal;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IElement;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.ui.ColumnType;
import com.norvabex.eclipse.util.AttributesFormatter;
import com.norvabex.interfaces.IPrincipal;
import com.norvabex.io.FileType;

import java.util.Comparator;

import org.eclipse.swt.SWT;

/**
 * Resource comparator. Compares 2 resources in regard to a sort or filter column.
 * Subsumes sorting logic as well as a filter.
 */
public class ResourceComparator implements java.util.Comparator<IDiffNode> {

	/* underlying file filter column */
	private final ColumnType colType;

    /* turned on if folder always precede files */
    private final boolean foldersFirst;

    /* SWT.UP for ascending, SWT.DOWN for descending */
    private final int sort;

    /* designated role */
    private final Role role;


  	/**
  	 * Constructor. Arguments determine sort and filter logic.
     * @param role target role
	 */
    public ResourceComparator(Role role) {
    	// Defaults are the name column, folders before files, and ascending order.
    	this(role, ColumnType.EXPAND, true, SWT.UP);
    }
    
  	/**
  	 * Constructor. Arguments determine sort and filter logic.
     * @param colType filter / underlying file column
     * @param foldersFirst turned on if folder always precede files
     * @param sort ascending/descending
     * @param role target role
	 */
	public ResourceComparator(Role role, ColumnType colType, boolean foldersFirst, int sort) {
		if (role == null) {
			throw new NullPointerException("role");
		}
		if (colType == null) {
			throw new NullPointerException("colType");
		}
		// Only SWT.UP and SWT.DOWN are accepted because compare() negates the column result for
		// anything other than SWT.UP.
		if ((sort != SWT.DOWN) && (sort != SWT.UP)) {
			throw new IllegalArgumentException("sort");
		}
		this.colType = colType;
		this.foldersFirst = foldersFirst;
		this.role = role;
		this.sort = sort;
	}

	
	/**
	 * Compares two resources in regard to file type, folders before files, and a particular column.
	 * The method is not commutative as it inherently assumes number 1 to be the resource being
	 * compared to number 2 for as long as the role is REF or ONE. If sorting is ascending, compare()
	 * is invoked with @param res2 being the target/destination. But if sorting is descending, compare()
	 * is invoked with order swapped so @param res1 becomes the destination. 
	 * Hence the finding on this method must be inverted when sorting descending. This is happening
	 * at each return statement.
	 * @return less then zero if n1 is 'less than' n2, zero if equal, or greater zero if n1 is 'greater than' n2
	 */
	@Override
	public int compare(IDiffNode dNode1, IDiffNode dNode2) {
		// A null node sorts before a non-null one; the first argument is checked before the
		// second.
		if (dNode1 == null) return -1;
		if (dNode2 == null) return 1;

		int result = 0;
		
		IElement element1 = dNode1.getElement(role);
		IElement element2 = dNode2.getElement(role);
		// A node without an element for the designated role falls back to REF, then ONE, then TWO,
		// so nodes present on one side only can still be sorted.
		if (element1 == null) element1 = findValidElement(dNode1);
		if (element2 == null) element2 = findValidElement(dNode2);
		
		// When neither element is a resource the result stays 0 and the pair counts as equal.
		if (element1 instanceof IResource || element2 instanceof IResource) {
			IResource r1 = (IResource)element1;
			IResource r2 = (IResource)element2;

			// file type and folders first
			result = ensureFoldersFirst(r1, r2);
			// either different types or one is a folder
			if (result != 0) return -result;
			
			// compare by column
			result = compareResources(dNode1, dNode2, r1, r2);
		}
	
		// The folders-first early return skips this inversion, so folders stay ahead of files in
		// both directions and only the column order is flipped.
		return sort == SWT.UP ? result : -result;
	}
	
	
	/**
	 * Returns -1, 0 or 1 rather than subtracting, which would overflow when a long difference is
	 * cast to int.
	 */
	private int compareDates(long time1, long time2) {
		int result = 0;
		if (time1 < time2) 
			result = -1;
		else if (time1 > time2) 
			result = 1;
		return result;
	}	
	
	/* compare two resources by the filter column set */
	private int compareResources(IDiffNode n1, IDiffNode n2, IResource r1, IResource r2) {
		int result = 0;
		// For date and size columns a missing resource counts as 0, so an absent side sorts before
		// any real time or size when ascending.
		switch (colType) {
			case ATTRIBUTES:
				// decimal compare
				result = AttributesFormatter.format(r1.attributes(), false).compareTo(
						AttributesFormatter.format(r2.attributes(), false));
				// binary compare
				result = ((Integer)r1.attributes()).compareTo(r2.attributes());				
				break;
			case DATE_CREATED:
				long time1 = 0;
				if (r1 != null) time1 = r1.createdTime();
				long time2 = 0;
				if (r2 != null) time2 = r2.createdTime();
				result = compareDates(time1, time2);
				break;
			case DATE_MODIFIED:
				time1 = 0;
				if (r1 != null) time1 = r1.getLastModifiedTime();
				time2 = 0;
				if (r2 != null) time2 = r2.getLastModifiedTime();
				result = compareDates(time1, time2);
				break;
			case DATE_OPENED:
				time1 = 0;
				if (r1 != null) time1 = r1.lastOpenedTime();
				time2 = 0;
				if (r2 != null) time2 = r2.lastOpenedTime();
				result = compareDates(time1, time2);
				break;
			// Names are compared ignoring case, so "readme" and "README" compare as 0 and keep
			// their relative order from the sort.
			case EXPAND:
				// name compare case insensitive
				result = r1.getName().compareToIgnoreCase(r2.getName());
				break;
			case GROUP:
				IPrincipal p1 = null;
				if (r1 != null) p1 = r1.getGroup();
				IPrincipal p2 = null;
				if (r2 != null) p2 = r2.getGroup();
				// If either side has no group, the pair is equal for this column.
				if (p1 != null && p2 != null) {
					result = p1.getName().compareTo(p2.getName());
				}
				break;
			case OWNER:
				p1 = null;
				if (r1 != null) p1 = r1.getOwner();
				p2 = null;
				if (r2 != null) p2 = r2.getOwner();
				// If either side has no owner, the pair is equal for this column.
				if (p1 != null && p2 != null) {
					result = p1.getName().compareTo(p2.getName());
				}
				break;
			case SIZE:
				long size1 = 0;
				if (r1 != null) size1 = r1.getSize();
				long size2 = 0;
				if (r2 != null) size2 = r2.getSize();
				// Explicit comparison avoids casting a long difference to int.
				if (size1 < size2) 
					result = -1;
				else if (size1 > size2) 
					result = 1;
				break;
		}
		return result;
	}
	
	/* ensure folders are not sorted vs. files but always precede them for a
	 * one-way or basically same type sync, and try to be consistent when no
	 * resource is present for a mixed sync */
	private int ensureFoldersFirst(IResource r1, IResource r2) {
		// With foldersFirst off this is always 0 and the column alone decides; compare() negates a
		// non-zero result and returns it without the descending inversion.
		int result = 0;
		if (foldersFirst) {
			// file type compare
			if (r1 != null && r2 != null) {
				result = FileType.compare(r1.getType(), r2.getType());
			}
			else if (r1 == null && r2 != null && r2.getType() == FileType.FILE ||
					 r1 != null && r2 == null && r1.getType() == FileType.FILE) {
				result = -1;
			}
			else if (r1 == null && r2 != null && r2.getType() == FileType.FOLDER ||
					 r1 != null && r2 == null && r1.getType() == FileType.FOLDER) {
				result = 1;
			}
			// compare() only calls this when at least one element is a resource, so both being
			// null cannot reach here from there.
			assert r1 != null || r2 != null;
		}
		return result;
	}
	
	
	 /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
        if (o == null || (o instanceof ResourceComparator) == false) {
			return false;
		}
        ResourceComparator rc = (ResourceComparator)o;
        // All four settings take part, matching the fields combined in hashCode.
        if (role != rc.role || colType != rc.colType
        	|| foldersFirst != rc.foldersFirst || sort != rc.sort) {
			return false;
		}
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
	@Override
    public int hashCode() {
		// Combines the same four fields as equals, using the usual multiplier of 31.
		int h = role.hashCode();
		h = 31 * h + colType.hashCode();
		h = 31 * h + Boolean.hashCode(foldersFirst);
		h = 31 * h + sort;
		return h;
    }
	
	/* try to find a valid element. Not all nodes have all elements */
	private IElement findValidElement(IDiffNode node) {
		// Search order is REF, ONE, TWO; null is returned when the node has none of them.
		IElement elValid = node.getElement(Role.REF);
		if (elValid != null) {
			return elValid;
		}
		elValid = node.getElement(Role.ONE);
		if (elValid != null) {
			return elValid;
		}
		return node.getElement(Role.TWO);
	}


	public boolean foldersFirst() {
		return foldersFirst;
	}

	public int sort() {
		return sort;
	}

}
