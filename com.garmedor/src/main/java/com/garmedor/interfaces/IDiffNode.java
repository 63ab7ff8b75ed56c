package com.garmedor.interfaces;

import com.garmedor.DeltaNodeDetail;
import com.garmedor.IStructElement;
import com.garmedor.Relation;
import com.garmedor.StructException;
import com.garmedor.SyncOpInfo;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

/**
 * A node of a structure comparison: one element per role, its kinds of difference, its children
 * and its view state (excluded, expanded, selected).
 */
public interface IDiffNode {

	/**
	 * What {@link IDiffNode#syncElements} does: COPY or MOVE the source element to the destination,
	 * DELETE the destination element when the source is missing, DRY_RUN only reports the planned
	 * operations, RECOMPARE compares the changed subtree again afterwards.
	 */
	enum SyncAction {
		COPY, MOVE, DELETE, DRY_RUN, RECOMPARE
	}

	/** The children of a node that has none. */
	IDiffNode[] NO_CHILDREN = new IDiffNode[0];

	/** Visits this node and then, while the visitor returns true, its children (pre-order). */
	void accept(IDeltaModelVisitor visitor);

	/** Compares the elements of this node, unless the node is excluded. */
	void compare(IProgressMonitor pm) throws IOException, StructException;

	/** Enables or disables updating of this node and of its whole subtree. */
	void deepEnableUpdate(boolean enable);

	/** The depth below the root: -1 for the root, 0 for its children. */
	int depth();

	/** The detail of the difference for a relation, or null. */
	DeltaNodeDetail detail(Relation relation);

	/** The detail of the difference for a relation given by its roles, or null. */
	DeltaNodeDetail detail(Role[] relation);

	void dispose();

	/**
	 * Enables or disables updating; enabling replays the pending updates. True when that rebuilt
	 * the children.
	 */
	boolean enableUpdate(boolean enable);

	/** The children already present, without scanning. */
	IDiffNode[] getChildren();

	/** The children; waits for the scan when wait is set, else returns what is there. */
	IDiffNode[] getChildren(boolean wait);

	/** The element of a role, or null. */
	IStructElement getElement(Role role);

	/** The elements by role (only the present ones). */
	Map<Role, IStructElement> getElements();

	/** The parent node, null for the root. */
	IDiffNode getParent();

	/** The index of this node in the model's viewable list, or -1. */
	int getViewIndex();

	boolean hasChildren();

	/** True when this node or a descendant has a true (not pseudo) conflict. */
	boolean hasTrueConflicts();

	/** The image of the element of a role, or null. */
	Image image(Role role);

	boolean isAdded();

	boolean isChanged();

	boolean isConflict();

	boolean isDeleted();

	boolean isDisposed();

	boolean isExcluded();

	boolean isExpanded();

	/** True when the overall kind of this node (over all relations) is kind. */
	boolean isOverallKind(Delta.Kind kind);

	boolean isPseudoConflict();

	boolean isSame();

	boolean isSelected();

	/** True when both sides are files and the source was modified later than the destination. */
	boolean isSourceNewer(Role srcRole, Role dstRole);

	/** True when this node has children or an element of it is a structure (folder). */
	boolean isStructure();

	/** The model the node belongs to. */
	IStructDeltaModel model();

	/** Removes a child; with recompare the node is scanned and compared again. */
	boolean removeChild(IDiffNode childNode, boolean recompare);

	/**
	 * Removes an element from this node; with delete it is also deleted from its parent structure.
	 */
	boolean removeElement(IStructElement element, boolean delete, boolean notify, ISyncProgressMonitor spm)
			throws IOException;

	/** Renames the element of a role on disk and moves it to the node of its new name. */
	void renameElement(Role role, String name) throws IOException;

	/** Scans the children of this node and returns them. */
	IDiffNode[] scan(IProgressMonitor pm);

	void setElement(Role role, IStructElement element);

	void setExcluded(boolean excluded);

	void setExpanded(boolean expanded);

	/** Sets the selected flag only. */
	void setSelected(boolean selected);

	/** Selects or deselects through the model, keeping or dropping the other selected nodes. */
	void setSelected(boolean selected, boolean keep);

	/** Selects or deselects through the model, notifying its listeners or not. */
	void setSelected(boolean selected, boolean keep, boolean notify);

	/** Sorts the children with the model's sorter. */
	void sort();

	/**
	 * Copies, moves or deletes the element of this node from src to dst; returns what was done (or
	 * would be done in a dry run), or null.
	 */
	SyncOpInfo syncElements(Role src, Role dst, Set<SyncAction> actions, ISyncProgressMonitor spm,
			IExceptionHandler exHandler) throws IOException;

	/** Updates the node after a change of one element (null: all), now or when updating resumes. */
	void update(IStructElement change, boolean now);

	/** Updates the node after changes of elements (null: all), now or when updating resumes. */
	void update(Set<IStructElement> changes, boolean now);
}
