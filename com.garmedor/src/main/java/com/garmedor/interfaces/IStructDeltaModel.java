package com.garmedor.interfaces;

import com.garmedor.IStructElement;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The model of a structure (folder) comparison: a tree of {@link IDiffNode}s under one root,
 * with its selection, its sorting, its filters and its synchronisation. It is the MVC model the
 * tree views connect to.
 */
public interface IStructDeltaModel extends IDeltaModel, IMvcModel {

	/** Starts a bulk update of children: UI refreshes are collected until the outermost end. */
	void beginBulkChildrenUpdate();

	/** Copies or moves the selected nodes from src to dst, asking before replacing files. */
	void copy(Role src, Role dst, boolean move, IReplaceable replaceable);

	/** The document compared. */
	IDeltaDoc deltaDoc();

	/** Enables or disables UI updates; updates held while disabled are sent on enabling. */
	void enableUpdate(boolean enable);

	/** Ends a bulk update of children started by {@link #beginBulkChildrenUpdate()}. */
	void endBulkChildrenUpdate();

	/** The filters of the document. */
	IFilters filters();

	/** Every node below the root, in tree order. */
	List<IDiffNode> getAllDeltas();

	/** The viewable descendants of topNode (null: the root). */
	List<IDiffNode> getChildren(IDiffNode topNode);

	/** The children of node (null: the root); waits for the scan when wait is set. */
	IDiffNode[] getChildren(IDiffNode node, boolean wait);

	/** Every node whose overall kind is kind. */
	Set<IDiffNode> getDeltasOfKind(Delta.Kind kind);

	/** Every node whose overall kind is the one of delta. */
	Set<IDiffNode> getDeltasOfOverallKind(com.garmedor.Delta delta);

	/** The nodes among nodes (null or empty: all) whose src file is newer than its dst file. */
	Set<IDiffNode> getNewer(Set<IDiffNode> nodes, Role src, Role dst);

	/** The root elements by role (the compared folders). */
	Map<Role, IStructElement> getRootElements();

	/** The node selected last. */
	IDiffNode getOldSelected();

	/** The root node. */
	IDiffNode getRoot();

	/** The selected nodes. */
	List<IDiffNode> getSelected();

	/** The elements of a role of the selected nodes. */
	List<IStructElement> getSelectedElements(Role role);

	/** The order of children, or null. */
	Comparator<IDiffNode> getSorter();

	/** The list of viewable nodes last published to the views. */
	List<IDiffNode> getViewableSnapshot();

	/** Inverts the selection of the viewable descendants of topNode. */
	void invertSelected(IDiffNode topNode);

	/**
	 * Goes to (selects) the next or previous difference from the selection; with queryOnly only
	 * answers whether there is one. With one delta in deltas only nodes of its overall kind count.
	 */
	boolean gotoDelta(Goto go, boolean queryOnly, Set<com.garmedor.Delta> deltas);

	/** True while a bulk update of children runs. */
	boolean isBulkChildrenUpdateActive();

	/** Compares the nodes again; with updateFileInfo their file information is read again. */
	void recompare(Set<IDiffNode> nodes, boolean updateFileInfo);

	/** Removes from listNodes the nodes whose ancestor is in it too. */
	void removeDescendants(Set<IDiffNode> listNodes);

	/** True when the elements pass the document's folder filters (a node with them is shown). */
	boolean runByFilter(Map<Role, IStructElement> elements);

	/** The number of roles compared: 2, or 3 in three-way. */
	int roleCount();

	/** Selects or deselects a node. */
	void select(IDiffNode node, boolean select, boolean keep, boolean notify);

	/** Selects (or with invert, deselects) the viewable descendants of topNode of a kind. */
	void select(IDiffNode topNode, Delta.Kind kind, boolean invert, boolean keepOld);

	/** Selects nodes, keeping or dropping the other selected nodes. */
	void select(List<IDiffNode> nodes, boolean keepOld);

	/** Remembers the node selected last. */
	void setOldSelected(IDiffNode node);

	/** Sets the order of children and sorts the tree. */
	void setSorter(Comparator<IDiffNode> sorter);

	/**
	 * Copies or moves the nodes' elements from src to dst (each node's failure goes to exHandler,
	 * null for the default one, and the batch goes on).
	 */
	SyncBatchResult sync(Set<IDiffNode> nodes, Role src, Role dst, Set<IDiffNode.SyncAction> actions,
			ISyncProgressMonitor spm, IExceptionHandler exHandler) throws IOException;
}
