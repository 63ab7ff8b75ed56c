/*
 * Orders merge-tree nodes in the folder viewer. Each node is compared through the element of the
 * focus role, or through another role's element when the focus side is missing. Folders and files
 * are separated first, when enabled, and that result is returned without regard to direction.
 * Otherwise the nodes are ordered by name, date or size according to the selected column, and the
 * sign is flipped unless the direction is SWT.UP. The setters change these settings, and the next
 * sort uses them.
 */
package com.garmedor.structure.ui;

import com.garmedor.FileType;
import com.garmedor.IElement;
import com.garmedor.Role;
import com.garmedor.resources.IResource;
import com.garmedor.structure.MergeTreeNode;
import com.garmedor.structure.internal.SizedMergeTreeNode;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

public class FolderViewerComparator extends ViewerComparator {
	/**
	 * Defaults: sort by the name column, use the first role, put folders first, and direction
	 * SWT.DOWN, which negates the column result.
	 */
	private ColumnType columnType;
	private Role focusRole;
	private boolean listFoldersFirst;
	private int direction;
	
	public FolderViewerComparator() {
		columnType = ColumnType.EXPAND;
		focusRole = Role.FIRST;
		listFoldersFirst = true;
		direction = SWT.DOWN;
	}
	
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int result = 0;
		MergeTreeNode node1 = (MergeTreeNode) e1;
		MergeTreeNode node2 = (MergeTreeNode) e2;
		
		IElement element1 = node1.getElement(focusRole);
		IElement element2 = node2.getElement(focusRole);
		
		// A node missing the focus role's element is compared through another side, so rows that
		// exist on only one side still sort. Pairs where neither element is an IResource compare
		// as 0.
		if (element1 == null)
			element1 = fallbackElement(node1);
		
		if (element2 == null)
			element2 = fallbackElement(node2);
		
		if (element1 instanceof IResource || element2 instanceof IResource) {
			IResource resource1 = (IResource) element1;
			IResource resource2 = (IResource) element2;

			int foldersFirst = compareFoldersFirst(resource1, resource2);
			if (foldersFirst != 0) {
				// The folders-first result is negated and returned directly, so it ignores the
				// sort direction. For example, a missing element against a present file gives -1
				// from compareFoldersFirst, which becomes 1 here.
				foldersFirst = -foldersFirst;
				return foldersFirst;
			}

			result = compareByColumn(node1, node2, resource1, resource2);
		}

		return (direction == SWT.UP) ? result : -result;
	}
	
	private int compareByColumn(MergeTreeNode node1, MergeTreeNode node2, IResource resource1,
			IResource resource2) {
		
		int result = 0;
		
		switch (columnType) {
		// A null resource sorts before a present one, and two nulls are equal; otherwise names are
		// compared with String.compareTo, which is case-sensitive.
		case EXPAND:
			if (resource1 == null || resource2 == null)
				result = (resource1 == null) ? ((resource2 == null) ? 0 : -1) : 1;
			else
				result = resource1.getName().compareTo(resource2.getName());
			break;
		case DATE:
			// A missing resource counts as date 0 and therefore as the oldest.
			long date1 = (resource1 != null) ? resource1.getLastModified() : 0;
			long date2 = (resource2 != null) ? resource2.getLastModified() : 0;

			if (date1 < date2)
				result = -1;
			else if (date1 > date2)
				result = 1;

			break;
		case SIZE:
			long size1 = 0;
			if (resource1 != null) {
				// Files report their own size. Other types take the size the node computes for the
				// focus role, which requires the node to be a SizedMergeTreeNode. A missing
				// resource counts as size 0.
				if (resource1.getType() == FileType.FILE)
					size1 = resource1.getSize();
				else {
					SizedMergeTreeNode sizedNode = (SizedMergeTreeNode) node1;
					size1 = sizedNode.sizeOf(focusRole);
				}
			}
			
			long size2 = 0;
			if (resource2 != null) {
				if (resource2.getType() == FileType.FILE)
					size2 = resource2.getSize();
				else {
					SizedMergeTreeNode sizedNode = (SizedMergeTreeNode) node2;
					size2 = sizedNode.sizeOf(focusRole);
				}
			}

			if (size1 < size2)
				result = -1;
			else if (size1 > size2)
				result = 1;

			break;
		}
		
		return result;
	}
	
	private int compareFoldersFirst(IResource resource1, IResource resource2) {
		int result = 0;
		
		// Returns 0 when folders-first is off. With both resources present, FileType.compare
		// decides. With one side missing, the present side's type decides: a file gives -1 and a
		// folder gives 1.
		if (listFoldersFirst) {
			if (resource1 != null && resource2 != null)
				result = FileType.compare(resource1.getType(), resource2.getType());
			else if ((resource1 == null && resource2 != null && resource2.getType() == FileType.FILE)
					|| (resource1 != null && resource2 == null && resource1.getType() == FileType.FILE))
				result = -1;
			else if ((resource1 == null && resource2 != null && resource2.getType() == FileType.FOLDER)
					|| (resource1 != null && resource2 == null && resource1.getType() == FileType.FOLDER))
				result = 1;
			
			assert(resource1 != null || resource2 != null);
		}
		
		return result;
	}
	
	private IElement fallbackElement(MergeTreeNode node) {
		IElement element;
		
		// The fallback order is: focus FIRST tries SECOND then ANCESTOR; focus SECOND tries FIRST
		// then ANCESTOR; any other focus tries FIRST then SECOND. It can still return null.
		if (focusRole == Role.FIRST) {
			element = node.getElement(Role.SECOND);
			
			if (element == null)
				element = node.getElement(Role.ANCESTOR);
		}
		else if (focusRole == Role.SECOND) {
			element = node.getElement(Role.FIRST);
			
			if (element == null)
				element = node.getElement(Role.ANCESTOR);
		}
		else {
			element = node.getElement(Role.FIRST);
			
			if (element == null)
				element = node.getElement(Role.SECOND);
		}
		
		return element;
	}
	
	public void setColumnType(ColumnType type, int direction) {
		// Only SWT.UP keeps the natural ascending order; any other value reverses it.
		this.columnType = type;
		this.direction = direction;
	}
	
	public void setFocusRole(Role focusRole) {
		this.focusRole = focusRole;
	}
	
	public void setListFoldersFirst(boolean listFoldersFirst) {
		this.listFoldersFirst = listFoldersFirst;
	}
}
