/*
 * Holds the tree of comparison nodes built from one root element per role and serves flat node
 * lists, selection and navigation to the viewer. The root node, its worker, the preferences and
 * the differencer are created lazily from the current root elements and dropped together when the
 * roots change or the model is disposed. Flat lists come from depth-first walks kept in reusable
 * caches that pending update flags invalidate. Selection is a separate list, and its changes are
 * reported as model events that nested enableUpdate(false) calls can hold back. Per-role soft maps
 * link elements to nodes, and three-way merging of non-conflicting selected leaves writes into the
 * ancestor side after a confirmation dialog.
 */
package com.garmedor.structure;

import com.garmedor.AbstractDiffModel;
import com.garmedor.DiffMethod;
import com.garmedor.DiffModelEvent;
import com.garmedor.DiffResult;
import com.garmedor.DiffType;
import com.garmedor.EncodingUtil;
import com.garmedor.IDiffModelVisitor;
import com.garmedor.IDiffNode;
import com.garmedor.IEditableStruct;
import com.garmedor.IExceptionHandler;
import com.garmedor.IStructElement;
import com.garmedor.MergeNonConflictsOp;
import com.garmedor.PrefKey;
import com.garmedor.Role;
import com.garmedor.StructException;
import com.garmedor.differencer.Differencer;
import com.garmedor.differencer.range.Diff;
import com.garmedor.differencer.range.IDiffProvider;
import com.garmedor.reports.IFilterInfoReporter;
import com.garmedor.resources.IPersistableResource;
import com.garmedor.resources.IResource;
import com.garmedor.structure.internal.DiffNodeWorker;
import com.garmedor.structure.internal.IDiffNodeImpl;
import com.garmedor.structure.internal.StructFilterReporter;
import com.garmedor.structure.internal.ui.CompositeDiffFilter;
import com.garmedor.structure.internal.ui.dialogs.MergeNonConflictsDialog;
import com.garmedor.structure.ui.StructDiffController;
import com.garmedor.structure.ui.actions.Select;
import com.garmedor.text.TextMergeNonConflictingUtil;
import com.norvabex.IAdapter;
import com.norvabex.ObjectUtil;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.FileType;
import com.norvabex.io.IFile;
import com.norvabex.io.NullSyncProgressMonitor;
import com.norvabex.util.ArrayListUtil;
import com.norvabex.util.Goto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Control;
import org.w3c.dom.Node;

public class DiffModel extends AbstractDiffModel implements IFilterInfoReporter, IDiffModelImpl
{
	/**
	 * Sizing hint only: the filtered cache starts at this capacity, the selection at half, the
	 * viewable cache at three quarters and the work stack at a tenth.
	 */
	private static int INITIAL_CAPACITY = 2000;
	List<IDiffNode> cacheFiltered = new ArrayList<IDiffNode>(INITIAL_CAPACITY);
	private List<IDiffNode>	cacheSelected = new ArrayList<IDiffNode>(INITIAL_CAPACITY/2);
	List<IDiffNode>	cacheViewable = new ArrayList<IDiffNode>((int)(INITIAL_CAPACITY *0.75));
	private final CompositeDiffFilter cmpFilter = new CompositeDiffFilter(this);
	private final StructDiffController controller;
	private Differencer differencer;
	/**
	 * One lazily created element-to-node map per role, indexed by Role.index(). Soft references
	 * let the maps be reclaimed under memory pressure, so a missing entry means only that nothing
	 * is cached.
	 */
	private final SoftReference<HashMap<IStructElement, IDiffNode>>[] elementMaps = new SoftReference[Role.count()];
	private boolean initialized;
	private IPreferenceStore prefs;
	private final IStructElement[] rootElements;
	private IDiffNodeImpl rootNode;
	protected Comparator<IDiffNode> sorter;
	/**
	 * Work stack shared by every getNodes walk; it is cleared at the start of each rebuild.
	 */
	List<IDiffNode> tempList = new ArrayList<IDiffNode>(INITIAL_CAPACITY/10);
	/**
	 * Nesting depth of enableUpdate(false) calls; events held back while it is above zero are
	 * fired when it returns to zero.
	 */
	private int updateCounter;
	/**
	 * Pending invalidations recorded by update(); getNodes consumes FILTERED and EXPANDED, and
	 * enableUpdate reads EXPANDED and SELECTED.
	 */
	private EnumSet<IDiffModelImpl.Update> updates = EnumSet.noneOf(Update.class);
	private DiffNodeWorker worker;
	

	/**
	 * Descendants are removed first, so a subtree is refreshed only once through its topmost
	 * listed node. The elements of each node for the roles in Role.roles(false) go into a set, so
	 * an element shared by two roles appears once.
	 */
	public static void compareNodes(Set<IDiffNode> nodes)
	{
		removeDescendants(nodes);
		Iterator<IDiffNode> it = nodes.iterator();
		while (it.hasNext()) {
			IDiffNode node = it.next();
			IStructElement[] elements = node.getElements();
			Set<Role> roles = Role.roles(false);
			Set<IStructElement> changes = new HashSet<IStructElement>(Role.count());
			Iterator<Role> roleIt = roles.iterator();
			while (roleIt.hasNext()) {
				Role role = roleIt.next();
				changes.add(elements[role.index()]);
			}
			node.update(changes, false);
			node.deepEnableUpdate(true);
		}
	}

	private static boolean isAncestor(IDiffNode ancestor, IDiffNode descendant)
	{
		while (descendant != null) {
			if (descendant == ancestor) {
				return true;
			}
			descendant = descendant.parent();
		}
		return false;
	}

	/**
	 * Remove all nodes which have at least one ancestor in given list.
	 */
	public static void removeDescendants(Set<IDiffNode> listNodes)
	{
		// Pairwise check of every node against each later one. When the earlier node is an
		// ancestor, the later one is nulled; when the later node is the ancestor, the earlier one
		// is nulled and its inner loop ends. For example, {P, C, Q} with C a child of P keeps {P,
		// Q}. Because isAncestor counts a node as its own ancestor, the walk up the parent chain
		// stops at the first match.
		int nodeCount = listNodes.size();
		IDiffNode[] nodes = listNodes.toArray(new IDiffNode[nodeCount]); 
		int ancestorChainLength = nodeCount - 1;
		boolean removed = false;
		for (int i = 0; i < ancestorChainLength; i++) {
			IDiffNode nodeI = nodes[i];
			if (nodeI == null)
				continue;
			for (int j = i + 1; j < nodeCount; j++) {
				IDiffNode nodeJ = nodes[j];
				if (nodeJ == null)
					continue;
				if (isAncestor(nodeI, nodeJ)) {
					nodes[j] = null;
					removed = true;
				}
				else if (isAncestor(nodeJ, nodeI)) {
					nodes[i] = null;
					removed = true;
					break;
				}
			}
		}
		// The set is rebuilt only when something was nulled, so unchanged input keeps its original
		// set contents.
		if (removed) {
			listNodes.clear();
			for (int i = 0; i < nodeCount; i++) {
				IDiffNode node = nodes[i];
				if (node != null)
					listNodes.add(node);
			}
		}
	}

	public static void setExpanded(IDiffNode root, boolean expanded)
	{
		// Iterative depth-first walk using the list as a stack. Every node reached is cast to
		// DiffNode, so the whole subtree must consist of DiffNode instances.
		ArrayList<IDiffNode>children = new ArrayList<IDiffNode>();
		children.add(root);
		int nodeCount;
		DiffNode node;
		while ((nodeCount = children.size()) > 0) {
			node = (DiffNode)children.remove(nodeCount-1);
			node.setExpanded(expanded);
			IDiffNode[] grandchildren = node.getChildren(false);
			if (grandchildren.length > 0) {
				ArrayListUtil.addAll(children, grandchildren);
			}
		}			
	}

	public DiffModel(StructDiffController controller)
	{
		// Filters come from the controller's input and are stored in the inherited field that
		// differencer() and runByFilter read.
		super(controller.viewer().getInput());
		rootElements = new IStructElement[Role.count()];
		super.filters = controller.input().filters();
		this.controller = controller;
	}

	public boolean canMergeNonConflicting()
	{
		try {
			// A check-only pass stops at the first selected leaf that qualifies and changes
			// nothing. Any I/O or structure failure during the check counts as nothing to merge.
			return mergeNonConflicts(true, null, new NullSyncProgressMonitor());
		}
		catch (IOException x) {
			return false;
		}
		catch (StructException x) {
			return false;
		}
	}
	
	protected boolean canUpdate()
	{
		if (updateCounter == 0)
			return true;
		else
			return false;
	}
	
	private void clearCache()
	{
		cacheFiltered.clear();
		// The selection is cleared through clearSelection so that listeners get a SELECTED_CHANGED
		// event for the nodes that were deselected.
		clearSelection();
		cacheViewable.clear();
	}

	public void clearSelection()
	{
		for (IDiffNode selNode : cacheSelected) {
			((IDiffNodeImpl)selNode).setSelected(false);
		}
		// A copy is handed to listeners because cacheSelected is emptied right after the event is
		// fired.
		List<IDiffNode> nodes = new ArrayList<IDiffNode>(cacheSelected.size());
		nodes.addAll(cacheSelected);
		fireEvent(DiffModelEvent.Type.SELECTED_CHANGED, nodes);
		cacheSelected.clear();
	}

	public final CompositeDiffFilter compositeFilter()
	{
		return cmpFilter;
	}

	public StructDiffController controller()
	{
		return controller;
	}

	public List<IDiffNode> copy(
			List<IDiffNode> nodes,
			Role srcRole,
			Role dstRole,
			boolean move,
			boolean deleteMissing,
			ISyncProgressMonitor spm,
			IExceptionHandler exHandler) 
	throws IOException, StructException
	{
		// Copies are always deep; missing targets are deleted and sources moved only on request.
		// The loop stops at cancellation, and the result lists only nodes whose copy returned a
		// non-null operation.
		EnumSet<IDiffNode.Transfer> flags = EnumSet.of(IDiffNode.Transfer.DEEP);
		if (deleteMissing)
			flags.add(IDiffNode.Transfer.DELETE_MISSING);
		if (move)
			flags.add(IDiffNode.Transfer.MOVE);
		List<IDiffNode> changedNodes = new ArrayList<IDiffNode>(nodes.size());
		for (IDiffNode node : nodes) {
			if (spm.isCanceled()) {
				break;
			}
			MergeNonConflictsOp op = node.copy(srcRole, dstRole, flags, spm, exHandler);
			if (op != null) {
				changedNodes.add(node);
			}
		}
		return changedNodes;
	}

	public IDiffNodeImpl createNode(IStructElement[] elements)
	{
		return new DiffNode(this, elements);
	}

	private DiffNodeWorker createWorker(final IDiffNode node)
	{
		// A worker may run for any node, but only the root's job resets the summary and fires the
		// begin and end compare events. After the root's job has run, a new summary is built from
		// the controller.
		DiffNodeWorker worker = new DiffNodeWorker(){
			@Override
			protected void jobAboutToRun(Job job)
			{
				if (node.equals(rootNode)) {
					setSummary(null);
					fireEvent(DiffModelEvent.Type.BEGIN_COMPARE, job);
				}
			}
			@Override
			protected void jobDone(IStatus result)
			{
				if (node.equals(rootNode)) {
					fireEvent(DiffModelEvent.Type.END_COMPARE, result);
				}
			}
			@Override
			protected IStatus jobRun(IProgressMonitor pm)
			{
				IStatus result = super.jobRun(pm);
				if (node.equals(rootNode)) {
					handleWorkerFinishing(pm);
				}
				return result;
			}
		};
		return worker;
	}
	
	public int descendantCount(IDiffNode root, boolean viewable)
	{
		return getNodes(root, viewable).size();
	}	

	public synchronized Differencer differencer()
	{
		// Built once and kept until disposeRoot. The prefs field is only assigned in rootNodeImpl,
		// so the root node must have been created since the last reset before the first call.
		if (differencer == null) {
			Set<DiffMethod> method = DiffMethod.fromInt(prefs.getInt(PrefKey.D_DIFF_METHOD.toString()));
			differencer = new Differencer(DiffMethod.prune(method, prefs), prefs, filters);
		}
		return differencer;
	}

	public void dispose()
	{
		// The root is disposed before the caches are cleared and the root elements nulled, and the
		// superclass is disposed last.
		disposeRoot();
		initialized = false;
		clearCache();
		for (Role role : Role.values()) {
			rootElements[role.index()] = null;
		}
		super.dispose();
	}

	private void disposeRoot()
	{
		// Worker, root, differencer and preferences are dropped together so the next rootNodeImpl
		// call rebuilds all of them from the current root elements.
		worker = null;
		if (rootNode != null) {
			rootNode.dispose();
			rootNode = null;
		}
		differencer = null;
		prefs = null;
	}

	public void enableUpdate(boolean enable)
	{
		// Calls nest: enable(false) increments the counter and enable(true) decrements it. When
		// the counter reaches zero, only one held-back event is fired: EXPANDED takes precedence
		// over SELECTED. The updates set is left unchanged here, and getNodes consumes it later.
		if (enable) {
			updateCounter--;
		}
		else {
			updateCounter++;
		}
		if (updateCounter == 0) {
			if (updates.contains(Update.EXPANDED)) {
				fireEvent(DiffModelEvent.Type.EXPANDED_CHANGED, this);
			}
			else if (updates.contains(Update.SELECTED)) {
				fireEvent(DiffModelEvent.Type.SELECTED_CHANGED, this.cacheSelected);
			}
		}
	}
	
	private IDiffNode findNode(Role role, IStructElement element)
	{
		return rootNodeImpl().findNode(role, element);
	}
	
	public IDiffNode[] getChildren(IDiffNode parent, boolean wait)
	{
		// Before root elements with at least one present input are set, the model reports no
		// children and never builds a root node. A null parent stands for the root.
		if (!initialized) {
			return IDiffNode.NO_CHILDREN; 
		}
		if (parent == null) {
			parent = rootNodeImpl();
		}
		return parent.getChildren(wait);
	}

	public IDiffNode getMapping(Role role, IStructElement element)
	{
		// An entry whose node belongs to another model is removed and treated as absent. A null
		// result can also mean that the soft map was reclaimed, so callers need another way to
		// find the node.
		synchronized (elementMaps) {
			SoftReference<HashMap<IStructElement, IDiffNode>> elementMapRef = elementMaps[role.index()];
			if (elementMapRef != null) {
				HashMap<IStructElement, IDiffNode> elementMap = elementMapRef.get();
				if (elementMap != null) {
					IDiffNode node = elementMap.get(element);
					if (node != null) {
						if (this == node.model())
							return node;
						else
							elementMap.remove(element);
					}
				}
			}
			return null;
		}
	}
	
	public List<IDiffNode> getNewerNodes(Role srcRole, Role dstRole)
	{
		return getNodes(Select.DIFFERENT, srcRole, dstRole, false);
	}
	
	public List<IDiffNode> getNodes()
	{
		return getNodes(rootNode(), false);
	}

	public List<IDiffNode> getNodes(IDiffNode topNode)
	{
		if (topNode == null)
			topNode = rootNode();
		return getNodes(topNode, false);
	}
	
	private List<IDiffNode> getNodes(IDiffNode root, boolean viewable)
	{
		// FILTERED empties both caches because the viewable list is a subset of the filtered walk;
		// EXPANDED empties only the viewable cache.
		if (updates.contains(Update.FILTERED)) {
			cacheFiltered.clear();
			updates.remove(Update.FILTERED);
			cacheViewable.clear();
			updates.remove(Update.EXPANDED);
		}
		if (updates.contains(Update.EXPANDED)) {
			cacheViewable.clear();
			updates.remove(Update.EXPANDED);
		}
		// A non-empty cache is returned as is, and root is only read when the list has to be
		// rebuilt. The returned list is the cache itself, not a copy.
		if (viewable) {
			if (!cacheViewable.isEmpty())
				return cacheViewable;
		}
		else {
			if (!cacheFiltered.isEmpty())
				return cacheFiltered;
		}
		tempList.clear();
		if (root == null) {
			root = rootNode();
		}
		// For the top node its children are seeded instead of the node itself, so the root never
		// appears in the list. Pushing in reverse makes the first child pop first, which gives
		// pre-order.
		if (root.parent() == null) {
			IDiffNode[] children = root.getChildren(false);
			for (int i = children.length - 1; i >= 0; i--) {
				tempList.add(children[i]);
			}
		}
		else {
			tempList.add(root);
		}
		IDiffNode node = null;
		while (true) {
			// The children of the node popped on the previous pass are pushed whether or not that
			// node passed the filter, so a rejected node's descendants are still visited. In
			// viewable mode, collapsed nodes are not descended into.
			if (node != null && (!viewable || node.isExpanded())) {
				IDiffNode[] children = node.getChildren(false);
				for (int i = children.length - 1; i >= 0; i--) {
					tempList.add(children[i]);
				}
			}
			if (tempList.isEmpty())
				break;
			node = tempList.remove(tempList.size() - 1);
			if (!node.isExcluded() && cmpFilter.select(node)) {
				if (viewable) {
					cacheViewable.add(node);
				}
				else {
					cacheFiltered.add(node);
				}
			}
		}
		return viewable ? cacheViewable : cacheFiltered;
	}

	public List<IDiffNode> getNodes(Select select, boolean parents)
	{
		return getNodes(select, null, null, parents);
	}

	private List<IDiffNode> getNodes(Select select, Role srcRole, Role dstRole, boolean parents)
	{
		// Works on the filtered list, so excluded and filtered-out nodes never match. SAME nodes
		// match only when SAME is requested.
		assert select != Select.DIFFS : "Not supported yet";
		DiffType dType = select.diffType();
		List<IDiffNode> all = getNodes();
		List<IDiffNode> matches = new ArrayList<IDiffNode>(all.size());
		for (IDiffNode node : all) {
			DiffType _dType = DiffResult.getDiffType(node.getResult());
			if (_dType == DiffType.SAME && dType != DiffType.SAME)
				continue;
			if (_dType != dType)
				continue;
			// Applies only when a role is given and the node is DIFFERENT: the node is kept only
			// if the source side is newer than the destination. For example, getNewerNodes passes
			// both roles, so DIFFERENT nodes without a newer source are dropped.
			if ((srcRole != null || dstRole != null) && _dType == DiffType.DIFFERENT && !((DiffNode)node).isSourceNewer(srcRole, dstRole))
				continue;
			// With parents false, only leaves are returned.
			if (parents || !node.hasChildren(false)) {
				matches.add(node);
			}
		}
		return matches;
	}
	
	public IDiffNode[] getNodesOfType(DiffType dType)
	{
		return getNodesOfType(dType, false);
	}
	
	private IDiffNode[] getNodesOfType(final DiffType type, final boolean invert)
	{
		final List<IDiffNode> matches = new ArrayList<IDiffNode>();
		// The visitor returns false for SAME nodes unless SAME is requested, and true for every
		// other node. Without invert it collects matching nodes; with invert it collects non-SAME
		// nodes of another type. Excluded nodes are never collected.
		rootNode().accept(new IDiffModelVisitor() {
			public boolean visit(IDiffNode node) 
			{
				DiffType dType = DiffResult.getDiffType(node.getResult());
				if (dType == DiffType.SAME && type != DiffType.SAME)
					return false;
				
				boolean doInvert = dType == type ? !invert : invert;
				if (doInvert && !node.isExcluded()) {
					matches.add(node);
				}
				return true;
			}
		});
		return matches.toArray(new IDiffNode[matches.size()]);
	}

	public Object getParent(Role role, Object element)
	{
		return element instanceof DiffNode ? ((DiffNode) element).parent() : null;
	}

	/**
	 * Must not modify array contents.
	 */
	public IStructElement[] getRootElements()
	{
		// The internal array itself is returned, so changing its contents changes the model's
		// roots without disposing the root node.
		return rootElements;
	}

	public List<IStructElement> getSelectedElements(Role role)
	{
		List<IStructElement> elements = new ArrayList<IStructElement>(cacheSelected.size());
		for (IDiffNode node : cacheSelected) {
			elements.add(node.<IStructElement>getElement(role));
		}
		return elements;
	}

	public List<IDiffNode> getSelectedNodes()
	{
		// The live selection list is returned; it changes with every later selection call.
		return cacheSelected;
	}

	public Comparator<IDiffNode> getSorter()
	{
		return this.sorter;
	}
	
	public List<IDiffNode> getViewableNodes()
	{
		return getNodes(rootNode(), true);
	}

	public DiffNodeWorker getWorker()
	{
		return worker;
	}

	public boolean gotoDiff(Goto go, boolean queryOnly, int typeAndDir)
	{
		// A query always answers true without checking that a difference exists.
		if (queryOnly)
			return true;
		
		List<IDiffNode> filtered = getNodes();
		if (filtered.isEmpty())
			return false;
		
		//Determine node to start searching
		List<IDiffNode> selNodes = getSelectedNodes();
		int nodeIx = 0;
		IDiffNode startNode = null;
		boolean noSelection = selNodes.isEmpty(); 
		if (noSelection) {
			// With no selection, NEXT starts at the first filtered node and PREVIOUS at the last,
			// and the start node itself may be the match. With a selection, NEXT starts after the
			// last selected node and PREVIOUS before the first.
			startNode = (go == Goto.NEXT) ? filtered.get(0) : filtered.get(filtered.size() - 1);
			if (go == Goto.PREVIOUS) {
				nodeIx = filtered.indexOf(startNode);
			}
		}
		else {
			startNode = (go == Goto.NEXT) ? selNodes.get(selNodes.size() - 1) : selNodes.get(0);
			// indexOf gives -1 for a selected node outside the filtered list. NEXT then resumes at
			// index 0, while PREVIOUS drops to -2 and ends the search.
			nodeIx = filtered.indexOf(startNode);
		}
		
		//Try to find next/previous difference node
		IDiffNode nextDiff = startNode;
		while (nextDiff != null) {
			int nextTypeAndDir = nextDiff.getDisplayDiffTypeAndDirection(Role.FIRST, true);
			if (nextTypeAndDir != DiffType.SAME.value()) {
				// A value of -1 accepts any difference; otherwise the type-and-direction value
				// must match exactly. Structure nodes are never chosen.
				if (typeAndDir == -1 || nextTypeAndDir == typeAndDir) {
					if (!nextDiff.isStructure()) {
						if (nextDiff != startNode || noSelection) {
							if (!queryOnly) {
								IDiffNode parent = nextDiff.parent();
								// A collapsed parent is expanded first so that the selected node
								// can be shown.
								if (!parent.isExpanded()) {
									parent.setExpanded(true);
								}
								nextDiff.setSelected(true, false);
							}
							return true;
						}
					}
				}
			}
			if (go == Goto.NEXT) {
				nodeIx++;
				nextDiff = nodeIx < filtered.size() ? filtered.get(nodeIx) : null;
			}
			else {
				nextDiff = --nodeIx >= 0 ? filtered.get(nodeIx) : null;
			}
		}
		return false;
	}

	private void handleWorkerFinishing(IProgressMonitor pm)
	{
		setSummary(controller.createDiffSummary(false));
	}

	public void invertSelectedNodes(IDiffNode topNode)
	{
		// Only leaves are toggled, and the selection list is rebuilt from the leaves that turned
		// selected. Leaves that were selected become unselected and are left out.
		cacheSelected.clear();
		List<IDiffNode> nodes = getNodes(topNode);
		for (IDiffNode node : nodes) {
			IDiffNodeImpl nodeImpl = (IDiffNodeImpl)node;
			if (nodeImpl.hasChildren()) {
				continue;
			}
			boolean selected = node.isSelected();
			if (selected) {
				nodeImpl.setSelected(false);
			}
			else {
				nodeImpl.setSelected(true);
				cacheSelected.add(node);
			}
		}
		fireEvent(DiffModelEvent.Type.SELECTED_CHANGED, cacheSelected);
	}

	public boolean isEmpty()
	{
		// An uninitialized model counts as empty without a root node being built.
		return initialized ? !((IDiffNodeImpl)this.rootNode()).hasChildren() : true;
	}

	private boolean isInitialized()
	{
		int inputCount = 0;
		for (int i = 0; i < rootElements.length; i++) {
			// The ancestor slot counts only in three-way mode, and a root adapter whose adaptee is
			// missing is not counted. For example, in two-way mode with FIRST missing and SECOND
			// present, the count is 1 and the model is initialized.
			if (isThreeWay() || (Role.fromIndex(i) != Role.ANCESTOR)) {
				IStructElement root = rootElements[i];
				if ((root instanceof IAdapter) && isMissing(((IAdapter) root).getAdaptee())) {
				    // Missing input .. does not count
				}
				else {
					inputCount++;
				}
			}
		}
		if (inputCount > 0)
			return true;
		else
			return false;
	}
	
	public void map(Role role, IStructElement element, IDiffNode node)
	{
		assert element != null && node != null;
		synchronized (elementMaps) {
			int roleIx = role.index();
			SoftReference<HashMap<IStructElement, IDiffNode>> elementMapRef = elementMaps[roleIx];
			HashMap<IStructElement, IDiffNode> elementMap;
			// A new map is made when none exists yet or when the old one was reclaimed. A later
			// put for the same element replaces the node.
			if (elementMapRef == null || (elementMap = elementMapRef.get()) == null) {
				elementMaps[roleIx] = new SoftReference(elementMap = new HashMap());
			}
			elementMap.put(element, node);
		}
	}

	private boolean mergeNonConflicts(boolean checkOnly, final List<Object>ops, ISyncProgressMonitor spm) throws IOException, StructException
	{
		// Passing an ops list means query mode: merge operations are collected instead of applied.
		// The assert forbids asking for a check together with a query.
		boolean queryOnly = ops != null;
		assert !checkOnly || !queryOnly;
		if (!isThreeWay())
			return false;
		IDiffNode root = rootNode();
		DiffType dType = DiffResult.getDiffType(root.getResult());
		if (dType == DiffType.SAME)
			return false;
		// Pairs of entries: the first present, non-folder role of each qualifying selected leaf,
		// followed by that role's element. Identical, parent and all-missing nodes are skipped.
		final List<Object> leaves = new ArrayList<Object>(cacheSelected.size() * 2);
		for (IDiffNode node : cacheSelected) {
			int typeAndDir = node.getDiffTypeAndDirection();
			if (typeAndDir == DiffType.SAME.value()) {
				continue;
			}
			if (node.hasChildren(false)) {
				continue;
			}
			for (Role role : Role.values()) {
				Object element = node.getElement(role);
				if (isMissing(element)) {
					continue;
				}
				if ((element instanceof IResource) && ((IResource)element).getType() == FileType.FOLDER) {
					continue;
				}
				leaves.add(role);
				leaves.add(element);
				break;
			}
			if (checkOnly && leaves.size() > 0)
				break;
		}
		if (!checkOnly) {
			Iterator<Object> leafIt = leaves.iterator();
			while (leafIt.hasNext()) {
				// Nodes are found again from the root by the recorded role and element before each
				// merge.
				IDiffNode node = findNode((Role)leafIt.next(), (IStructElement)leafIt.next());
				assert node != null;
				Object mergeOp = mergeNonConflictsLeaf(node, queryOnly, spm, prefs);
				if (queryOnly && mergeOp != null) {
					ops.add(mergeOp);
				}
			}
		}
		if (leaves.size() > 0)
			return true;
		else
			return false;
	}
	
	public void mergeNonConflicts(ISyncProgressMonitor spm) throws IOException, StructException
	{
		// Two passes: a query pass collects the operations for the dialog, and only if the user
		// confirms does a second pass apply them. Nothing is shown when no selected leaf qualifies
		// or when the query yields no operations.
		final List<Object> ops = new ArrayList<Object>();
		if (!mergeNonConflicts(false, ops, spm)) {
			return;
		}
		if (ops.isEmpty()) {
			return;
		}
		final Control control = controller.viewer().getControl();
		final int confirmation[] = new int[] {Window.CANCEL};
		// The dialog must be built on the UI thread; syncExec blocks until it closes, and the
		// one-element array carries the result out of the Runnable.
		control.getDisplay().syncExec(new Runnable() {
			public void run() {
				MergeNonConflictsDialog dialog = new MergeNonConflictsDialog(control.getShell());
				dialog.setOperations(ops);
				confirmation[0] = dialog.open();
			}
		});
		if (confirmation[0] != Window.OK) {
			return;
		}
		mergeNonConflicts(false, null, spm);
	}

	private MergeNonConflictsOp mergeNonConflictsLeaf(
			IDiffNode node,
			boolean queryOnly,
			ISyncProgressMonitor spm,
			IPreferenceStore prefs) 
	throws IOException, StructException
	{
		// Cancellation skips the leaf and yields no operation.
		if (spm.isCanceled()) {
			return null;
		}
		int typeAndDir = node.getDiffTypeAndDirection();
		// bits 2-3 hold the direction, bits 0-1 the diff type
		int direction = typeAndDir & 0xc;
		MergeNonConflictsOp op = null;
		// Leaf merges always deep-copy changed content and delete what is missing in the source;
		// query mode only adds the QUERY_ONLY flag.
		EnumSet<IDiffNode.Transfer> flags = EnumSet.of(IDiffNode.Transfer.CONTENT_CHANGED, IDiffNode.Transfer.DEEP, IDiffNode.Transfer.DELETE_MISSING);
		if (queryOnly) {
			flags.add(IDiffNode.Transfer.QUERY_ONLY);
		}
		// With both direction bits set, bit 0x10 chooses a copy from SECOND into ANCESTOR;
		// otherwise only a DIFFERENT leaf gets a text merge.
		if (direction == 12) {
			if ((typeAndDir & 0x10) != 0) {
				op = node.<DiffNode>copy(Role.SECOND, Role.ANCESTOR, flags, spm, null);
			}
			else {
				if ((typeAndDir & 3) == DiffType.DIFFERENT.value()) {
					op = textMergeNonConflictsLeaf(node, queryOnly, spm, prefs);					
				}
			}
		}
		else {
			DiffType dType = DiffType.fromValue(typeAndDir);
			// With one direction bit set, a DIFFERENT leaf is text-merged, and an ADDED leaf is
			// copied into ANCESTOR from FIRST when the direction value is 4 and from SECOND when
			// it is 8. Other types yield no operation.
			switch (dType) {
				case DIFFERENT:
					op = textMergeNonConflictsLeaf(node, queryOnly, spm, prefs);
					break;
				case ADDED:
					switch (direction) {
					case 4:
						op = node.<DiffNode>copy(Role.FIRST, Role.ANCESTOR, flags, spm, null);
						break;
					case 8:
						op = node.<DiffNode>copy(Role.SECOND, Role.ANCESTOR, flags, spm, null);
						break;
					}
					break;
			}
		}
		return op;
	}

	public int nodeCount(boolean viewable)
	{
		return descendantCount(rootNode(), viewable);
	}

	public void reportFilterInfo(Node domNode)
	{
		new StructFilterReporter(this).reportFilterInfo(domNode);
	}

	public IDiffNode rootNode()
	{
		return rootNodeImpl();
	}
	
	private IDiffNodeImpl rootNodeImpl()
	{
		// Creating the root also fixes the preference store and the worker, so all three always
		// belong to the same root elements.
		if (rootNode == null) {
			rootNode = createNode(rootElements);
			prefs = controller.input().preferences();
			worker = createWorker(rootNode);
		}
		return rootNode;
	}
	
	public boolean runByFilter(IStructElement[] elements) throws NullPointerException
	{
		// Null slots are skipped. Any element that is not a resource counts as a match, and a
		// resource matches when its file passes the filters. The result is false only when every
		// present element is a resource whose file does not match.
		if (elements == null)
			throw new NullPointerException("elements");
		for (IStructElement element : elements) {
			if (element == null)
				continue;
			if (!(element instanceof IResource))
				return true;
			IFile file = ((IResource)element).file();
			if (filters.matches(file)) {
				return true;
			}
		}
		return false;
	}
	
	public void selectNode(IDiffNode node, boolean selected, boolean keep, boolean notify)
	{
		if (node == null)
			throw new NullPointerException("node");
		// Without keep, the earlier selection is cleared first, which fires its own
		// SELECTED_CHANGED event before any notify event for this node.
		if (!keep) {
			clearSelection();	
		}
		if (selected) {
			if (!cacheSelected.contains(node))
				cacheSelected.add(node);
		}
		else {
			cacheSelected.remove(node);
		}
		if (notify) {
			fireEvent(DiffModelEvent.Type.SELECTED_CHANGED, node);
		}
	}

	private boolean selectNodeImpl(IDiffNodeImpl node)
	{
		// Only leaves enter the selection. The true result reports that a collapsed parent was
		// expanded through setExpandedImpl.
		if (!node.hasChildren()) {
			node.setSelected(true);
			cacheSelected.add(node);
		}
		IDiffNodeImpl parent = (IDiffNodeImpl) node.parent();
		if (parent != null && !parent.isExpanded()) {
			parent.setExpandedImpl(true);
			return true;
		}
		return false;
	}

	public void selectNodes(DiffType dType, boolean invert, IDiffNode topNode, boolean keepOld) throws NullPointerException
	{
		if (dType == null)
			throw new NullPointerException("dType");
		if (topNode == null)
			throw new NullPointerException("topNode");
		// The walk runs over the filtered nodes below topNode. Matching nodes are selected unless
		// invert is set, and non-matching nodes only when it is. SAME nodes are skipped unless
		// SAME was asked for.
		if (!keepOld) {
			clearSelection();	
		}
		boolean expanded = false;
		List<IDiffNode> nodes = getNodes(topNode);
		for (IDiffNode node : nodes) {
			IDiffNodeImpl nodeImpl = (IDiffNodeImpl)node;
			DiffType _dType = DiffResult.getDiffType(node.getResult());
			if (_dType == DiffType.SAME && dType != DiffType.SAME)
				continue;
			if (_dType == dType) {
				if (!invert) {
					if (selectNodeImpl(nodeImpl))
						expanded = true;
				}
			}
			else {
				if (invert) {
					if (selectNodeImpl(nodeImpl))
						expanded = true;
				}
			}
		}
		// FILTERED empties both caches on the next getNodes, and the list being iterated is the
		// filtered cache, so this is recorded only after the loop.
		update(EnumSet.of(Update.FILTERED));
		fireEvent(DiffModelEvent.Type.SELECTED_CHANGED, cacheSelected);
		if (expanded) {
			update(EnumSet.of(Update.EXPANDED));
			fireEvent(DiffModelEvent.Type.EXPANDED_CHANGED, this);
		}
	}

	public void selectNodes(List<IDiffNode> nodes, boolean keepOld)
	{
		if (!keepOld) {
			clearSelection();	
		}
		// Parent nodes are skipped, and nodes are appended without checking whether they are
		// already selected.
		for (IDiffNode node : nodes) {
			IDiffNodeImpl nodeImpl = (IDiffNodeImpl)node;
			if (!nodeImpl.hasChildren()) {
				nodeImpl.setSelected(true);
				cacheSelected.add(node);
			}
		}
		fireEvent(DiffModelEvent.Type.SELECTED_CHANGED, cacheSelected);
	}
	
	public void setRootElements(IStructElement[] elements) throws IllegalArgumentException
	{
		// The array must hold one slot per role. The old root is disposed before the copy, and
		// initialized is recomputed from the new roots.
		if (rootElements.length != elements.length)
			throw new IllegalArgumentException("Wrong elements[].length");
		disposeRoot();
		System.arraycopy(elements, 0, rootElements, 0, elements.length);
		initialized = isInitialized();
	}
		
	public void setSorter(Comparator<IDiffNode> sorter)
	{
		// Setting an equal sorter does nothing. Otherwise the root and each filtered node are
		// re-sorted, and an EXPANDED_CHANGED event asks the view to refresh.
		if (ObjectUtil.areEqual(this.sorter, sorter))
			return;
		this.sorter = sorter;
		rootNode().sort();
		List<IDiffNode> filtered = getNodes();
		for (IDiffNode node : filtered) {
			node.sort();
		}
		fireEvent(DiffModelEvent.Type.EXPANDED_CHANGED, this);
	}

	private IDocument textMergeNonConflictingLeafInDocument(final IDiffNode node, final IPreferenceStore prefs) throws StructException
	{
		int typeAndDir = node.getDiffTypeAndDirection();
		// Only DIFFERENT leaves are text-merged. If any role's document is missing the result is
		// null and nothing is written, and a provider without diffs raises IllegalStateException.
		assert  (typeAndDir & 3) == DiffType.DIFFERENT.value();
		IDiffProvider provider;
		try {
			provider = ((IDiffNodeImpl)node).diffProvider(false, prefs);
		}
		catch (IOException x) {
			throw new StructException(x);
		}
		IDocument[] documents = new IDocument[Role.count()];
		for (Role role : Role.values()) {
			IDocument document = documents[role.index()] = provider.getDocument(role);
			if (document == null)
				return null;
		}
		Diff[] diffs = provider.getDiffs();
		if (diffs == null) {
			throw new IllegalStateException();
		}
		TextMergeNonConflictingUtil.mergeNonConflicting(documents, diffs, prefs);
		// The caller saves the ANCESTOR document after the merge.
		return documents[Role.ANCESTOR.index()];
	}
	
	public MergeNonConflictsOp textMergeNonConflictsLeaf(
			IDiffNode node,
			boolean queryOnly, 
			ISyncProgressMonitor spm,
			IPreferenceStore prefs) 
		throws IOException, StructException
	{
		// Merging needs an editable ancestor parent and an element present in every role;
		// otherwise null is returned.
		IStructElement parentElement = node.parent().getElement(Role.ANCESTOR);
		if (!(parentElement instanceof IEditableStruct)) {
			return null;
		}
		for (Role r : Role.values()) {
			if (isMissing(node.getElement(r))) {
				return null;
			}
		}
		// In query mode, an operation describing the merge is returned and nothing is written. The
		// real merge saves the result and returns null.
		if (queryOnly) {
			return new MergeNonConflictsOp(node, 3, null, null, null);
		}
		IResource aResource = (IResource) node.getElement(Role.ANCESTOR);
		IDocument document = textMergeNonConflictingLeafInDocument(node, prefs);
		if (document != null) {
			// Saved in the encoding the texts were read with.
			byte bytes[] = document.get().getBytes(EncodingUtil.getEncoding(prefs));
			((IPersistableResource)aResource).save(null, new ByteArrayInputStream(bytes), new NullProgressMonitor());
		}
		return null;
	}

	public void unmap(Role role, IStructElement element, DiffNode node)
	{
		synchronized (elementMaps) {
			assert element != null && node != null;
			SoftReference<HashMap<IStructElement, IDiffNode>> elementMapRef = elementMaps[role.index()];
			if (elementMapRef == null)
				return;
			HashMap<IStructElement, IDiffNode> elementMap = elementMapRef.get();
			// An entry is removed only while it still points to this node, so a newer mapping for
			// the same element survives.
			if (elementMap != null && node.equals(elementMap.get(element))) {
				elementMap.remove(element);
			}
		}
	}

	public void update(EnumSet<Update> change)
	{
		// Only records the invalidation; the caches are cleared lazily on the next getNodes call.
		updates.addAll(change);
	}
}
