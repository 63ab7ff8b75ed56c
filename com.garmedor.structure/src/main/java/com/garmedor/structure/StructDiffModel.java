/*
 * Keeps a diff tree built from one root element per role, and maintains two preorder flattenings
 * of it: a full list of non-excluded nodes and a viewable list limited to expanded nodes that pass
 * the view filters. Node notifications mark these caches dirty under modelLock. The viewable list
 * is then either patched in place, by splicing a rebuilt subtree slice into a segmented list, or
 * rebuilt in full by a background job; bulk windows hold notifications until the outermost end.
 * Selection lives in a lock-guarded insertion-ordered cache, and enableUpdate counts nested
 * suspensions of expansion and selection events. Delete, copy, mirror, move, update and three-way
 * non-conflict sync run as Eclipse jobs that recompare the affected nodes on success; off the UI
 * thread the caller waits for them.
 */
package com.garmedor.structure;

import com.garmedor.App;
import com.garmedor.DiffMethodUtil;
import com.garmedor.EncodingUtil;
import com.garmedor.DiffModel;
import com.garmedor.DiffModelEvent;
import com.garmedor.IStructElement;
import com.garmedor.MergeException;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.ScriptBoss;
import com.garmedor.StructException;
import com.garmedor.SyncOpInfo;
import com.garmedor.differencer.Differencer;
import com.garmedor.differencer.range.ITextDeltaProvider;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDiffModelVisitor;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IDiffNode.SyncAction;
import com.garmedor.interfaces.IExceptionHandler;
import com.garmedor.interfaces.IFilters;
import com.garmedor.reports.IFilterInfoReporter;
import com.garmedor.resources.FolderResource;
import com.garmedor.resources.IPersistableResource;
import com.garmedor.resources.IResource;
import com.garmedor.script.Comparison;
import com.garmedor.script.Delta;
import com.garmedor.script.Delta.Kind;
import com.garmedor.script.Role;
import com.garmedor.script.SyncOp;
import com.garmedor.structure.internal.DiffNodeWorker;
import com.garmedor.structure.internal.IDiffNodeImpl;
import com.garmedor.structure.internal.StructFilterReporter;
import com.garmedor.structure.internal.StructPlugin;
import com.garmedor.structure.internal.ui.NodeFilters;
import com.garmedor.structure.internal.ui.SyncModel;
import com.garmedor.structure.internal.ui.dialogs.SyncNonConflictsDialog;
import com.garmedor.structure.ui.actions.ElementWorkbenchAdapter;
import com.garmedor.text.TextDiffModel;
import com.garmedor.ui.IDeltaListener;
import com.garmedor.ui.IDeltaNotifier;
import com.garmedor.ui.UiUtil;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.interfaces.IPredicate;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.IFile;
import com.norvabex.io.NullSyncProgressMonitor;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.Checker;
import com.norvabex.util.CollectionUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.w3c.dom.Node;

/**
 * Holds the structural elements and their relationships and deltas; handles synchronization with the folders and files.
 * Updates UI related to sync and compare, except viewers.
 */
public abstract class StructDiffModel extends DiffModel implements IStructDiffModelImpl, IFilterInfoReporter,
		IDeltaNotifier {

	/** Event payload for a throttled folder Size column refresh. */
	public static final Object FOLDER_SIZE_COLUMN_UI_REFRESH = new Object();

	/**
	 * Soft cap on viewable segments after an incremental publish; above the hard cap the incremental publish fails.
	 */
	private static final int VIEWABLE_MAX_SEGMENTS = 32;
	/**
	 * After coalescing, an incremental publish that still has more segments than this is refused,
	 * and the caller falls back to a full rebuild, which again yields a single segment.
	 */
	private static final int VIEWABLE_HARD_CAP_SEGMENTS = 64;
	/**
	 * Two adjacent segments are merged only while their combined node count stays at or below
	 * 8192; e.g. segments of 5000 and 4000 nodes stay separate.
	 */
	private static final int VIEWABLE_MERGE_SIZE_THRESHOLD = 8 * 1024;

	/**
	 * Initial and post-dispose value of viewable: a list of size 0 with no segments, so readers
	 * get an empty list rather than null.
	 */
	private static SegmentedViewableList emptySegmentedViewable() {
		return new SegmentedViewableList(Collections.emptyList());
	}

	/**
	 * The result is a read-only view backed by list, not a copy; it depends on segment node lists
	 * not changing once they are built.
	 */
	private static List<IDiffNode> immutableSubList(List<IDiffNode> list, int from, int to) {
		return Collections.unmodifiableList(list.subList(from, to));
	}

	/**
	 * Mergeable only when a ends exactly where b starts (e.g. a at 0 with 10 nodes and b at 10)
	 * and their total stays within VIEWABLE_MERGE_SIZE_THRESHOLD.
	 */
	private static boolean canMergeViewableSegments(ViewableSegment a, ViewableSegment b) {
		if (a.startIndex + a.size() != b.startIndex) {
			return false;
		}
		if (a.size() + b.size() > VIEWABLE_MERGE_SIZE_THRESHOLD) {
			return false;
		}
		return true;
	}

	/**
	 * Copies both node lists into one new read-only list that starts at a's index; the inputs are
	 * left untouched.
	 */
	private static ViewableSegment mergeViewableSegments(ViewableSegment a, ViewableSegment b) {
		ArrayList<IDiffNode> merged = new ArrayList<>(a.size() + b.size());
		merged.addAll(a.nodes);
		merged.addAll(b.nodes);
		return new ViewableSegment(Collections.unmodifiableList(merged), a.startIndex);
	}

	/** One pass of adjacent merges; caller may iterate until size cap or no change. */
	private static ArrayList<ViewableSegment> coalesceViewableSegments(List<ViewableSegment> segments) {
		// Greedy left to right: a merged segment keeps absorbing its right neighbour until a merge
		// is refused, so segments of 3, 4 and 9000 nodes become two, of 7 and 9000. With zero or
		// one segment a copy is returned unchanged.
		if (segments.size() <= 1) {
			return new ArrayList<>(segments);
		}
		ArrayList<ViewableSegment> result = new ArrayList<>(segments.size());
		ViewableSegment current = segments.get(0);
		for (int i = 1; i < segments.size(); i++) {
			ViewableSegment next = segments.get(i);
			if (canMergeViewableSegments(current, next)) {
				current = mergeViewableSegments(current, next);
			} else {
				result.add(current);
				current = next;
			}
		}
		result.add(current);
		return result;
	}

	/**
	 * Dirty flags for the two caches: VIEWABLE for the expanded, filter-passing list and FILTERED
	 * for the full list of non-excluded nodes.
	 */
	@SuppressWarnings("unused")
	private enum CacheUpdate {
		VIEWABLE, FILTERED
	}

	/**
	 * Read-only List over contiguous segments, where global index i belongs to the segment whose
	 * range startIndex up to startIndex plus size contains it. Because the constructor rejects any
	 * gap or overlap, totalSize equals the end of the last segment and lookups can binary search.
	 */
	private static final class SegmentedViewableList extends AbstractList<IDiffNode> {
		final List<ViewableSegment> segments;
		final int totalSize;

		SegmentedViewableList(List<ViewableSegment> segmentList) {
			// expect holds where the next segment has to start; e.g. segments at 0 with 5 nodes
			// and at 5 with 3 nodes give totalSize 8, while a second segment starting at 6 throws.
			int expect = 0;
			List<ViewableSegment> copy = new ArrayList<>(segmentList.size());
			for (ViewableSegment s : segmentList) {
				if (s.startIndex != expect) {
					throw new IllegalArgumentException("viewable segment gap or overlap");
				}
				expect = s.startIndex + s.nodes.size();
				copy.add(s);
			}
			this.segments = Collections.unmodifiableList(copy);
			this.totalSize = expect;
		}

		List<ViewableSegment> segmentList() {
			return segments;
		}

		@Override
		public int size() {
			return totalSize;
		}

		@Override
		public IDiffNode get(int index) {
			if (index < 0 || index >= totalSize) {
				throw new IndexOutOfBoundsException();
			}
			// Binary search on segment start indices, costing O(log segments) per lookup; it
			// relies on the sorted, contiguous order checked in the constructor. A zero-length
			// segment is stepped over because no index falls below its end.
			int lo = 0;
			int hi = segments.size() - 1;
			while (lo <= hi) {
				int mid = (lo + hi) >>> 1;
				ViewableSegment s = segments.get(mid);
				int segEnd = s.startIndex + s.nodes.size();
				if (index < s.startIndex) {
					hi = mid - 1;
				} else if (index < segEnd) {
					return s.nodes.get(index - s.startIndex);
				} else {
					lo = mid + 1;
				}
			}
			throw new IndexOutOfBoundsException();
		}

		@Override
		public Iterator<IDiffNode> iterator() {
			// Walks indices through get, so each step pays one binary search; the bound is the
			// final totalSize of this list instance.
			return new Iterator<>() {
				int ix;

				@Override
				public boolean hasNext() {
					return ix < totalSize;
				}

				@Override
				public IDiffNode next() {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					return get(ix++);
				}
			};
		}
	}

	/**
	 * A run of consecutive viewable nodes together with the global index of its first node; the
	 * list is kept as passed, and every caller here passes an unmodifiable one.
	 */
	private static final class ViewableSegment {
		final List<IDiffNode> nodes;
		final int startIndex;

		ViewableSegment(List<IDiffNode> nodes, int startIndex) {
			this.nodes = nodes;
			this.startIndex = startIndex;
		}

		int size() {
			return nodes.size();
		}
	}

	/**
	 * Records what tryPrepareIncrementalViewablePlan saw under modelLock: the list instance, the
	 * parent's index ip, the exclusive end of its old chord and the publish generation.
	 * tryPublishIncrementalViewable refuses the plan if any of these no longer holds.
	 */
	private static final class IncrementalViewablePlan {
		final SegmentedViewableList curSnapshot;
		final int ip;
		final int oldEndExclusive;
		final long generation;
		final IDiffNode parent;

		IncrementalViewablePlan(SegmentedViewableList curSnapshot, int ip, int oldEndExclusive, long generation,
					IDiffNode parent) {
			this.curSnapshot = curSnapshot;
			this.ip = ip;
			this.oldEndExclusive = oldEndExclusive;
			this.generation = generation;
			this.parent = parent;
		}
	}

	/**
	 * Result of refreshViewableForChildrenChanged, tallied by endBulkChildrenUpdate: patched in
	 * place, patch refused so a full rebuild was scheduled, full path taken directly, or skipped
	 * because updateCounter was above 0.
	 */
	private enum ViewableChildrenRefreshOutcome {
		INCREMENTAL_PUBLISHED, INCREMENTAL_FALLBACK_TO_FULL, FULL_SCHEDULED, SKIPPED_UI_UPDATE_BATCH
	}

	private static final Logger LOG = LoggerFactory.getLogger(StructDiffModel.class);

	/**
	 * Initial capacity of the traversal stack and of the full list; the viewable list starts at a
	 * quarter of it, 512.
	 */
	private static int INIT_CAPACITY = 2 * 1024;
	private static int INIT_CAPACITY_VIEWABLE = INIT_CAPACITY / 4;
	private final IDiffDoc dDoc;
	/**
	 * Guards the dirty flags, update counters, bulk-window state, root node, worker, differencer
	 * and publish generation; lists are built and UI events fired outside it.
	 */
	protected final Object modelLock = new Object();
	/**
	 * Set first in dispose so jobs, listeners and notification entry points stop early; read
	 * without the lock.
	 */
	protected volatile boolean modelDisposed;

	private Differencer differencer;
	/** Replaced atomically; readers need no {@link #modelLock}. */
	private volatile List<IDiffNode> filtered = Collections.emptyList();
	/**
	 * Used by buildList to hide nodes from the viewable list; a matching node is left out, but its
	 * children are still walked when it is expanded.
	 */
	private final NodeFilters viewFilters = new NodeFilters(this);
	// volatile so readers (including viewer sync on UI) see the last committed pointer
	private volatile IDiffNode oldSelected = null;

	/**
	 * Role to root element of the comparison; setRootElements replaces its contents, and
	 * rootNodeImpl lazily builds a root node from it.
	 */
	private final Map<Role, IStructElement> rootElements = new ConcurrentHashMap<Role, IStructElement>();
	private IDiffNodeImpl rootNode;
	private final SelectionBoss selectBoss = new SelectionBossWithLock();
	/**
	 * Performs element deletion for delete and MIRROR and resolves nodes to element adapters per
	 * role; its listener is the default exception handler in sync.
	 */
	private SyncModel syncer = new SyncModel(this);
	/**
	 * Live read-only view of rootElements handed to callers, so later setRootElements changes show
	 * through it.
	 */
	private final Map<Role, IStructElement> umRoots = Collections.unmodifiableMap(rootElements);
	/**
	 * Depth of enableUpdate(false) calls not yet matched by enableUpdate(true); while it is above
	 * 0, expansion refreshes from notifyViewableExpansionChanged are dropped and EXPANDED/SELECTED
	 * events wait.
	 */
	private int updateCounter;
	/**
	 * Pending Update kinds recorded by update(); enableUpdate consumes EXPANDED and SELECTED when
	 * the counter returns to 0, and getSelected also consumes SELECTED.
	 */
	private EnumSet<Update> updates = EnumSet.noneOf(Update.class);
	/** Under {@link #modelLock}; marks which caches need rebuild. */
	private EnumSet<CacheUpdate> cacheUpdates = EnumSet.noneOf(CacheUpdate.class);
	/** Single committed list of visible nodes; atomic replace only (see {@link #buildList(IDiffNode, boolean)}). */
	private volatile SegmentedViewableList viewable = emptySegmentedViewable();
	/**
	 * True while a viewable-cache job is queued or running, so concurrent requests schedule at
	 * most one job.
	 */
	private final AtomicBoolean viewableRefreshJobScheduled = new AtomicBoolean();
	/**
	 * Incremented under {@link #modelLock} each time {@link #viewable} is published; lets an incremental plan detect
	 * a publish that happened after the plan was prepared.
	 */
	private long viewablePublishGeneration;
	/** Volatile mirror of viewable size for UI thread reads. */
	private volatile int viewableCount = 0;
	/** Nesting depth for {@link #beginBulkChildrenUpdate()} / {@link #endBulkChildrenUpdate()}. */
	private int bulkChildrenUpdateDepth;
	/**
	 * Once more than 256 distinct parents are queued in one bulk window, per-parent patching is
	 * given up for a single whole-tree refresh at the flush.
	 */
	private static final int MAX_PENDING_BULK_PARENTS = 256;

	/** Pending structural chord invalidations inside a bulk batch (IdentityHash for IDiffNode keys). */
	private final Set<IDiffNode> bulkPendingParents = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Set within a bulk window when a root-level, overflowing or filter-affecting change makes
	 * per-parent patching pointless; the flush then does one whole-tree refresh instead.
	 */
	private boolean bulkRefreshAllViewable;
	/**
	 * Remembers a filter-affecting change in the window so the flush also invalidates the full
	 * list.
	 */
	private boolean bulkFilterAffectingInWindow;
	/**
	 * Separate from modelLock so the folder-size throttle does not contend with cache work.
	 */
	private final Object folderSizeColumnRefreshLock = new Object();
	/** System.nanoTime() of last throttled folder-size column UI refresh (bulk batches only). */
	private long lastFolderSizeColumnRefreshNanos;
	/**
	 * Minimum gap of 2 seconds between folder Size column refresh events during a bulk window.
	 */
	private static final long FOLDER_SIZE_COLUMN_REFRESH_MIN_NS = 2_000_000_000L;
	/**
	 * Created by rootNodeImpl only for a non-empty model; disposeRoot cancels and drops it.
	 */
	private DiffNodeWorker worker;

	/**
	 * Walks descendant's parent chain upward; a node counts as its own ancestor, so isAncestor(n,
	 * n) is true.
	 */
	private static boolean isAncestor(IDiffNode ancestor, IDiffNode descendant) {
		for (; descendant != null; descendant = descendant.getParent()) {
			if (descendant == ancestor) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the flag on root and every descendant using an explicit stack instead of recursion;
	 * each node is cast to DiffNode, so a node of another class throws ClassCastException.
	 */
	public static void setExpanded(IDiffNode root, boolean expanded) {
		List<IDiffNode> nodes = new ArrayList<>();
		nodes.add(root);
		int nodeCount;
		while ((nodeCount = nodes.size()) > 0) {
			DiffNode node = (DiffNode) nodes.remove(nodeCount - 1);
			node.setExpanded(expanded);
			IDiffNode[] children = node.getChildren(false);
			if (children.length > 0) {
				nodes.addAll(Arrays.asList(children));
			}
		}
	}

	/**
	 * Keeps a reference to the document for preferences, filters and job family ids, and installs
	 * an initial summary.
	 */
	public StructDiffModel(IDiffDoc dDoc) {
		super(dDoc);
		this.dDoc = dDoc;
		setSummary(createSummary());
	}

	/** Implements the {@link IDeltaNotifier} interface. */
	@Override
	public void addDeltaListener(IDeltaListener listener) {
		if (listener == null)
			throw new NullPointerException("listener");
		addListenerObject(listener);
	}

	/**
	 * Flattens in preorder with an explicit stack: children are pushed in reverse so the first
	 * child pops first. For the root, the root itself is left out and its children seed the stack;
	 * any other topNode is emitted first. Excluded nodes are not emitted, but node still points at
	 * them on the next pass, so their children are pushed too. E.g. root with A (expanded,
	 * children A1 and A2) and B gives A, A1, A2, B.
	 */
	private List<IDiffNode> buildList(IDiffNode topNode, boolean buildViewable) {

		// build using a stack-based loop, not recursion;
		// some trees may be deep and may cause stack overflow
		List<IDiffNode> children = new ArrayList<>(INIT_CAPACITY);

		if (topNode == null) {
			topNode = rootNodeImpl();
		}

		if (topNode.getParent() == null) {
			IDiffNode _children[] = topNode.getChildren(false);
			for (int childIx = _children.length - 1; childIx >= 0; --childIx) {
				children.add(_children[childIx]);
			}
		} else {
			children.add(topNode);
		}

		List<IDiffNode> outList = null;
		IDiffNode node = null;
		while (true) {
			// True for every node in a full build and only for expanded nodes in a viewable build;
			// on the first pass node is null, so only the seeded entries are used.
			if (node != null && (!buildViewable || (buildViewable && node.isExpanded()))) {
				IDiffNode _children[] = node.getChildren(false);
				for (int childIx = _children.length - 1; childIx >= 0; --childIx) {
					children.add(_children[childIx]);
				}
			}

			if (children.isEmpty()) {
				break;
			} else {
				node = children.remove(children.size() - 1);
			}

			if (node.isExcluded()) {
				continue;
			}

			if (buildViewable) {
				boolean filtered = viewFilters.matches(node);
				if (!filtered) {
					if (outList == null) {
						outList = new ArrayList<>(INIT_CAPACITY_VIEWABLE);
					}
					outList.add(node);
				}
			} else {
				if (outList == null) {
					outList = new ArrayList<>(INIT_CAPACITY);
				}
				outList.add(node);
			}
		}

		// A null outList means nothing was emitted, e.g. an empty tree, and a shared empty list is
		// returned; either way the caller gets a read-only list.
		return (outList != null ? Collections.<IDiffNode>unmodifiableList(outList) : Collections.<IDiffNode>emptyList());
	}

	/**
	 * Only a three-way comparison whose root is not reported as the same has anything to merge.
	 */
	public boolean canMergeNonConflicts() {
		if (isThreeWay() && !getRoot().isSame()) {
			return true;
		}
		return false;
	}

	/**
	 * True only when every enableUpdate(false) has been matched by enableUpdate(true).
	 */
	protected boolean canUpdate() {
		boolean z;
		synchronized (modelLock) {
			z = updateCounter == 0;
		}
		return z;
	}

	@Override
	public IDiffNodeImpl createNode(Map<Role, IStructElement> elements) {
		return new DiffNode(this, elements);
	}

	/**
	 * The worker refreshes the summary and brackets its comparison job with BEGIN_COMPARE and
	 * END_COMPARE events, doing nothing once the model is disposed or the document is gone.
	 */
	private DiffNodeWorker createWorker(final IDiffNode node) {
		DiffNodeWorker worker = new DiffNodeWorker() {

			@Override
			protected void jobAboutToRun(Job job) {
				if (modelDisposed || deltaDoc() == null)
					return;
				setSummary(createSummary());
				fireUiEvent(DiffModelEvent.Type.BEGIN_COMPARE, job);
			}

			@Override
			protected void jobDone(IStatus result) {
				if (modelDisposed || deltaDoc() == null)
					return;
				setSummary(createSummary());
				fireUiEvent(DiffModelEvent.Type.END_COMPARE, result);
			}

			@Override
			protected boolean shouldStop(IProgressMonitor pm) {
				// Stops the worker on disposal as well as on cancellation of its own monitor.
				boolean toStop = modelDisposed || pm.isCanceled();
				return toStop;
			}

		};

		return worker;
	}

	/**
	 * Deletes the nodes' elements role by role in a job; affected collects whatever the syncer
	 * reports, and only an OK result recompares those nodes. Off the UI thread this call blocks
	 * until the job ends; on the UI thread it returns at once and affected is filled later.
	 */
	public void delete(Set<IDiffNode> nodes, Set<Role> roles, final ISyncProgressMonitor spm,
			final IExceptionHandler exHandler) throws IOException {

		final Set<IDiffNode> affected = new LinkedHashSet<>();
		final Set<IDiffNode> inNodes = nodes;
		final Set<Role> inRoles = roles;

		StructJob job = new StructJob("Delete", requireDoc().getId()) {
			@Override
			protected IStatus run(IProgressMonitor pm) {
				if (modelDisposed)
					return Status.CANCEL_STATUS;

				for (Role role : inRoles) {
					Set<ElementWorkbenchAdapter> elements = syncer.getElementAdapters(inNodes, role);
					affected.addAll(syncer.delete(elements, spm, exHandler));
				}
				// Cancellation is read from spm rather than the job monitor; CANCEL_STATUS skips
				// the recompare in the done listener.
				return (spm.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS);
			}
		};
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (modelDisposed)
					return;
				IStatus status = event.getResult();
				if (status.isOK()) {
					recompare(affected, false);
				}
			}
		});

		job.schedule();
		if (!UiExecutor.instance().isUiThread()) {
			try {
				job.join();
			} catch (InterruptedException ex) {
				LOG.warn("Delete job interrupted.", ex);
			}
		} else if (LOG.isDebugEnabled()) {
			LOG.debug("delete job.join skipped on UI thread — completion is asynchronous");
		}
	}

	/**
	 * For the root this may return the cached list; for any other node the subtree is rebuilt on
	 * every call, costing a full walk of it.
	 */
	public int descendantCount(IDiffNode topNode, boolean viewable) {
		return getNodes(topNode, viewable).size();
	}

	@Override
	public Differencer differencer() {
		// Built lazily under the lock from the comparison-method preference, pruned against the
		// other preferences, plus the document filters; disposeRoot clears it so the next call
		// reads the preferences again.
		synchronized (modelLock) {
			if (differencer == null) {
				IPreferenceStore prefs = dDoc.preferences();
				Set<Comparison.Method> method = DiffMethodUtil.fromInt(prefs.getInt(PrefKey.D_COMP_METHOD.toString()));
				method = DiffMethodUtil.prune(method, prefs);
				differencer = new Differencer(method, prefs, dDoc.filters());
			}
			return differencer;
		}
	}

	@Override
	public void dispose() {
		// The flag is set before any teardown so running jobs and notifications bail out; then the
		// worker and root node go, bulk state is reset, both caches are emptied and the root
		// elements are disposed.
		modelDisposed = true;
		disposeRoot();
		synchronized (modelLock) {
			bulkChildrenUpdateDepth = 0;
			bulkPendingParents.clear();
			bulkRefreshAllViewable = false;
			bulkFilterAffectingInWindow = false;
		}
		filtered = Collections.emptyList();
		viewable = emptySegmentedViewable();
		viewableCount = 0;
		selectBoss.clearCache();
		// Dispose root elements in reverse order:
		LinkedList<IStructElement> list = new LinkedList<IStructElement>(rootElements.values());
		Iterator<IStructElement> descendIt = list.descendingIterator();
		while (descendIt.hasNext()) {
			IStructElement elStruct = descendIt.next();
			elStruct.dispose();
		}
		rootElements.clear();
		oldSelected = null;
		super.dispose();
	}

	/**
	 * Cancels the worker and drops root node and differencer under the lock, so the next
	 * rootNodeImpl or differencer call builds fresh ones from the current root elements and
	 * preferences.
	 */
	private void disposeRoot() {
		synchronized (modelLock) {
			if (worker != null) {
				worker.cancel();
				worker = null;
			}
			if (rootNode != null) {
				rootNode.dispose();
				rootNode = null;
			}
			differencer = null;
		}
	}

	@Override
	public void enableUpdate(boolean enable) {
		boolean fireExpanded = false;
		boolean fireSelected = false;
		synchronized (modelLock) {
			if (enable) {
				updateCounter--;
			} else {
				updateCounter++;
			}
			if (updateCounter == 0) {
				fireExpanded = updates.remove(Update.EXPANDED);
				fireSelected = updates.remove(Update.SELECTED);
			}
		}
		if (fireExpanded) {
			fireUiEvent(DiffModelEvent.Type.EXPANDED_CHANGED, this);
			synchronized (modelLock) {
				cacheUpdates.add(CacheUpdate.VIEWABLE);
			}
			scheduleViewableCacheRefreshIfNeeded();
		}
		if (fireSelected) {
			fireUiEvent(DiffModelEvent.Type.SELECTED_CHANGED, selectBoss.getRawList());
		}
	}

	/**
	 * Drops the root node and worker, then asks for the root's children, which makes rootNodeImpl
	 * build a new root and, when not empty, a new worker.
	 */
	public void fullRecompare() {
		disposeRoot();
		getChildren(null, false);
	}

	@Override
	public List<IDiffNode> getAllDeltas() {
		return getNodes(getRoot(), false);
	}

	@Override
	public List<IDiffNode> getChildren(IDiffNode topNode) {
		// A null topNode reads the root's full list from the cache; an explicit node first marks
		// both caches dirty through update(FILTERED), which also schedules a viewable rebuild.
		if (topNode == null) {
			topNode = getRoot();
		} else {
			update(EnumSet.of(Update.FILTERED));
		}
		return getNodes(topNode, false);
	}

	@Override
	public IDiffNode[] getChildren(IDiffNode node, boolean wait) {
		// No children while every root element is a null element; a null node means the root.
		if (isEmpty()) {
			return IDiffNode.NO_CHILDREN;
		}
		if (node == null) {
			node = rootNodeImpl();
		}
		return node.getChildren(wait);
	}

	@Override
	public Set<IDiffNode> getDeltasOfKind(Kind kind) {
		// Scans the full list, so the result keeps preorder.
		List<IDiffNode> all = getAllDeltas();
		Set<IDiffNode> deltas = new LinkedHashSet<IDiffNode>();
		for (IDiffNode delta : all) {
			if (delta.isOverallKind(kind)) {
				deltas.add(delta);
			}
		}
		return deltas;
	}

	/**
	 * @param nodes
	 *            see {@link #getAllDeltas()}
	 */
	public Set<IDiffNode> getDeltasOfKind(Set<IDiffNode> nodes, Kind kind) {
		if (nodes.isEmpty()) {
			return Collections.emptySet();
		}
		Set<IDiffNode> matches = new LinkedHashSet<IDiffNode>();
		for (IDiffNode node : nodes) {
			if (node.isOverallKind(kind)) {
				matches.add(node);
			}
		}
		return matches;
	}

	/**
	 * Matches on the kind for the given relation rather than the overall kind; conflicts and
	 * pseudo-conflicts are left out, and each node is cast to com.garmedor.Delta.
	 */
	public Set<IDiffNode> getDeltasOfKindsForRelation(Set<IDiffNode> nodes, Set<Kind> kinds, Relation relation) {
		if (kinds == null)
			throw new NullPointerException("kinds");

		Set<IDiffNode> deltas = new LinkedHashSet<IDiffNode>();
		for (IDiffNode delta : nodes) {
			if (delta.isConflict() || delta.isPseudoConflict()) {
				continue;
			}
			Kind kind = ((com.garmedor.Delta) delta).getKind(relation);
			if (kinds.contains(kind)) {
				deltas.add(delta);
			}
		}
		return deltas;
	}

	@Override
	public Set<IDiffNode> getDeltasOfOverallKind(com.garmedor.Delta delta) {
		// Compares each node's overall kind with that of the given delta, keeping preorder.
		List<IDiffNode> all = getAllDeltas();
		Set<IDiffNode> nodes = new LinkedHashSet<IDiffNode>();
		for (IDiffNode node : all) {
			if (((com.garmedor.Delta) node).isOverallKind(delta)) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	/**
	 * @param nodes
	 *            if null or empty, then 'getAllDeltas' is used
	 */
	@Override
	public Set<IDiffNode> getNewer(Set<IDiffNode> nodes, Role src, Role dst) {
		// A null or empty input scans every node; with a null src or dst nothing can match, so the
		// result is empty.
		if (nodes == null || nodes.isEmpty()) {
			nodes = new LinkedHashSet<IDiffNode>(getAllDeltas());
		}
		Set<IDiffNode> matches = new LinkedHashSet<IDiffNode>();
		for (IDiffNode node : nodes) {
			if (src != null && dst != null) {
				if (node.isChanged()) {
					if (node.isSourceNewer(src, dst)) {
						matches.add(node);
					}
				}
			}
		}
		return matches;
	}

	/**
	 * Rebuilds when dirty (full rebuild replaces {@link #viewable}); callers may reuse the returned list when not a
	 * subtree request.
	 *
	 * @param topNode
	 *            if non-null and not the root, only that subtree is walked and the result is not committed
	 */
	private List<IDiffNode> refreshViewableCacheIfDirty(IDiffNode topNode) {

		if (LOG.isDebugEnabled()) {
			LOG.debug("-> Get viewable");
		}

		// A node without a parent counts as the root, so only whole-tree requests read or commit
		// the cache; subtree requests build afresh and return an uncommitted list.
		boolean isFullTree = topNode == null || topNode.getParent() == null;
		synchronized (modelLock) {
			// For a whole-tree build the dirty flag is removed before the build, not after it. A
			// change made during the build therefore marks the cache dirty again instead of being lost.
			if (isFullTree && !cacheUpdates.remove(CacheUpdate.VIEWABLE)) {
				return viewable;
			}
		}

		boolean toLog = LOG.isInfoEnabled();
		long start = 0;
		if (toLog) {
			start = System.nanoTime();
		}

		// Built outside modelLock so notifications and readers are not blocked; a change arriving
		// meanwhile re-adds the dirty flag, and the refresh job loops again.
		List<IDiffNode> list = buildList(topNode, true);
		if (isFullTree) {
			synchronized (modelLock) {
				// Committed under the lock so the publish generation moves together with viewable,
				// which invalidates any incremental plan prepared against the old list.
				replaceViewableCache(list);
				if (toLog) {
					long delta = System.nanoTime() - start;
					LOG.info("<- Update viewable=true viewable size=" + viewable.size() + " filtered size="
							+ filtered.size() + " for " + String.format("%.3f", (float) delta / (1000 * 1000))
							+ " ms");
				}
			}
		} else if (toLog) {
			long delta = System.nanoTime() - start;
			LOG.info("<- Subtree build viewable=true size=" + list.size() + " for "
					+ String.format("%.3f", (float) delta / (1000 * 1000)) + " ms");
		}
		return list;
	}

	/**
	 * Whole-tree viewable rebuild through the root; does nothing when the VIEWABLE flag is clear.
	 */
	private void rebuildViewableCacheInternal() {
		refreshViewableCacheIfDirty(rootNodeImpl());
	}

	private List<IDiffNode> getNodes(IDiffNode topNode, boolean getViewable) {

		if (getViewable) {
			return refreshViewableCacheIfDirty(topNode);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("-> Get filtered");
		}

		// Same dirty-flag scheme as the viewable path, using FILTERED and the full node list.
		boolean isFullTree = topNode == null || topNode.getParent() == null;
		synchronized (modelLock) {
			if (isFullTree && !cacheUpdates.remove(CacheUpdate.FILTERED)) {
				return filtered;
			}
		}

		boolean toLog = LOG.isInfoEnabled();
		long start = 0;
		if (toLog) {
			start = System.nanoTime();
		}

		List<IDiffNode> list = (List<IDiffNode>) buildList(topNode, false);

		if (isFullTree) {
			synchronized (modelLock) {
				// Holds every non-excluded node in preorder regardless of expansion or view
				// filters; replaced as a whole so lock-free readers see either the old list or the
				// new one.
				filtered = list;

				if (toLog) {
					long delta = System.nanoTime() - start;
					LOG.info("<- Update viewable=false viewable size=" + viewable.size() + " filtered size="
							+ filtered.size() + " for " + String.format("%.3f", (float) delta / (1000 * 1000))
							+ " ms");
				}
			}
		} else if (toLog) {
			long delta = System.nanoTime() - start;
			LOG.info("<- Subtree build viewable=false size=" + list.size() + " for "
					+ String.format("%.3f", (float) delta / (1000 * 1000)) + " ms");
		}
		return list;
	}

	/**
	 * Called under modelLock. First resets the view index and span stored on every node of the
	 * previous list, so nodes that left the view carry -1 and 0; then publishes the new list as a
	 * single segment at 0 and stamps each DiffNode with its position and the span from
	 * ViewablePreorderMath. The generation bump invalidates outstanding incremental plans.
	 */
	private void replaceViewableCache(List<IDiffNode> newList) {
		SegmentedViewableList previous = viewable;
		for (IDiffNode n : previous) {
			if (n instanceof DiffNode) {
				DiffNode dn = (DiffNode) n;
				dn.setViewIndexForModel(-1);
				dn.setViewableSubtreeSpanForModel(0);
			}
		}
		List<IDiffNode> flat = newList.isEmpty() ? Collections.emptyList() : newList;
		ViewableSegment only = new ViewableSegment(flat, 0);
		viewable = new SegmentedViewableList(Collections.singletonList(only));
		viewableCount = flat.size();
		int[] spans = ViewablePreorderMath.computeSubtreeSpans(flat);
		for (int i = 0; i < flat.size(); i++) {
			IDiffNode n = flat.get(i);
			if (n instanceof DiffNode) {
				DiffNode dn = (DiffNode) n;
				dn.setViewIndexForModel(i);
				dn.setViewableSubtreeSpanForModel(spans[i]);
			}
		}
		++viewablePublishGeneration;
	}

	/**
	 * @return plan if a contiguous preorder slice match exists; null = full viewable rebuild
	 */
	private IncrementalViewablePlan tryPrepareIncrementalViewablePlan(IDiffNode parent) {
		// Called under modelLock. The parent's chord is the slice from ip to ip plus span: the
		// parent and its visible descendants. E.g. parent at index 4 with span 3 covers 4 to 6;
		// the plan is accepted only if index 7 is not a descendant of the parent and index 6 is,
		// so the stored span still matches the list. Anything stale returns null and forces a full
		// rebuild.
		SegmentedViewableList cur = viewable;
		if (cur.isEmpty() || !(parent instanceof DiffNode)) {
			return null;
		}
		DiffNode parentDn = (DiffNode) parent;
		int ip = parentDn.getViewIndex();
		// The stored view index is trusted only if the list still holds this exact node at that
		// position.
		if (ip < 0 || ip >= cur.size() || cur.get(ip) != parent) {
			return null;
		}
		int span = parentDn.getViewableSubtreeSpan();
		if (span < 1) {
			return null;
		}
		int oldEnd = ip + span;
		if (oldEnd > cur.size()) {
			return null;
		}
		if (oldEnd < cur.size() && ViewablePreorderMath.isStrictDescendant(parent, cur.get(oldEnd))) {
			return null;
		}
		// With span 1 the parent has no visible descendants, so there is no last descendant to
		// check.
		if (oldEnd > ip + 1 && !ViewablePreorderMath.isStrictDescendant(parent, cur.get(oldEnd - 1))) {
			return null;
		}
		return new IncrementalViewablePlan(cur, ip, oldEnd, viewablePublishGeneration, parent);
	}

	/**
	 * Publishes {@code newMiddle} only if {@link #viewable} pointer and {@link #viewablePublishGeneration} still match
	 * the plan. Builds a new segment list and one new {@link SegmentedViewableList}.
	 */
	private boolean tryPublishIncrementalViewable(IncrementalViewablePlan plan, List<IDiffNode> newMiddle) {
		// Called under modelLock. A set VIEWABLE flag means a full rebuild is pending, which would
		// replace this result anyway.
		if (modelDisposed || cacheUpdates.contains(CacheUpdate.VIEWABLE)) {
			return false;
		}
		// Any publish since planning changes both the generation and the list instance, so a plan
		// from before it is refused here.
		if (viewablePublishGeneration != plan.generation || viewable != plan.curSnapshot) {
			return false;
		}
		SegmentedViewableList curList = viewable;
		if (plan.ip >= curList.size() || curList.get(plan.ip) != plan.parent) {
			return false;
		}
		DiffNode parentDn = (DiffNode) plan.parent;
		// The stored span must still equal the old chord length, e.g. 3 for ip 4 and oldEnd 7.
		if (parentDn.getViewableSubtreeSpan() != plan.oldEndExclusive - plan.ip) {
			return false;
		}
		// buildList on a non-root parent emits the parent first; an empty result or one headed by
		// another node (e.g. the parent is now excluded or filtered) is refused.
		if (newMiddle.isEmpty() || newMiddle.get(0) != plan.parent) {
			return false;
		}
		int oldEnd = plan.oldEndExclusive;
		if (oldEnd < curList.size() && ViewablePreorderMath.isStrictDescendant(plan.parent, curList.get(oldEnd))) {
			return false;
		}
		if (oldEnd > plan.ip + 1
					&& !ViewablePreorderMath.isStrictDescendant(plan.parent, curList.get(oldEnd - 1))) {
			return false;
		}
		// Finds the segment containing ip; the whole old chord has to lie inside it, otherwise the
		// splice is refused.
		List<ViewableSegment> oldSegs = curList.segmentList();
		int k = -1;
		ViewableSegment seg = null;
		for (int i = 0; i < oldSegs.size(); i++) {
			ViewableSegment s = oldSegs.get(i);
			int segEnd = s.startIndex + s.nodes.size();
			if (plan.ip >= s.startIndex && plan.ip < segEnd) {
				k = i;
				seg = s;
				break;
			}
		}
		if (k < 0 || seg == null) {
			return false;
		}
		int ipLocal = plan.ip - seg.startIndex;
		int oldEndLocal = oldEnd - seg.startIndex;
		if (ipLocal < 0 || oldEndLocal <= ipLocal || oldEndLocal > seg.nodes.size()) {
			return false;
		}
		if (seg.startIndex + seg.nodes.size() < oldEnd) {
			return false;
		}
		// Size change of the chord; e.g. an old chord of 3 nodes replaced by 7 gives delta 4, and
		// every later segment moves 4 positions right.
		int delta = newMiddle.size() - (oldEnd - plan.ip);
		List<IDiffNode> middleNodes = Collections.unmodifiableList(new ArrayList<>(newMiddle));
		ArrayList<ViewableSegment> newSegs = new ArrayList<>(oldSegs.size() + 3);
		// g is the running global index while the new segment list is assembled; each check below
		// confirms the old list was contiguous and the new one stays so.
		int g = 0;
		for (int i = 0; i < k; i++) {
			ViewableSegment s = oldSegs.get(i);
			if (s.startIndex != g) {
				return false;
			}
			newSegs.add(s);
			g += s.nodes.size();
		}
		if (seg.startIndex != g) {
			return false;
		}
		// Prefix of the split segment before ip, kept as a view of the old node list.
		if (ipLocal > 0) {
			newSegs.add(new ViewableSegment(immutableSubList(seg.nodes, 0, ipLocal), g));
			g += ipLocal;
		}
		if (g != plan.ip) {
			return false;
		}
		newSegs.add(new ViewableSegment(middleNodes, g));
		g += middleNodes.size();
		// Suffix after the old chord, placed right after the new middle.
		if (oldEndLocal < seg.nodes.size()) {
			newSegs.add(new ViewableSegment(immutableSubList(seg.nodes, oldEndLocal, seg.nodes.size()), g));
			g += seg.nodes.size() - oldEndLocal;
		}
		for (int i = k + 1; i < oldSegs.size(); i++) {
			ViewableSegment os = oldSegs.get(i);
			if (os.startIndex + delta != g) {
				return false;
			}
			// Later segments reuse their node lists with start indices shifted by delta.
			newSegs.add(new ViewableSegment(os.nodes, g));
			g += os.nodes.size();
		}
		// The new total has to equal the old size plus delta.
		if (g != curList.size() + delta) {
			return false;
		}
		// Merge neighbors while the soft cap is exceeded; need not reach the cap.
		while (newSegs.size() > VIEWABLE_MAX_SEGMENTS) {
			// One pass can fold a whole run of small neighbours into one segment; a pass that
			// merges nothing ends the loop.
			int before = newSegs.size();
			newSegs = coalesceViewableSegments(newSegs);
			if (newSegs.size() == before) {
				break;
			}
		}
		// Still too fragmented: refusing makes the caller schedule a full rebuild, which produces
		// one segment again.
		if (newSegs.size() > VIEWABLE_HARD_CAP_SEGMENTS) {
			return false;
		}
		SegmentedViewableList nextList;
		// The constructor re-checks contiguity; a failure becomes a refusal instead of
		// propagating.
		try {
			nextList = new SegmentedViewableList(newSegs);
		} catch (IllegalArgumentException e) {
			return false;
		}
		// Only now, with the new list known to be valid, are the old chord's nodes reset; nodes
		// that remain visible get new values in the next two loops.
		for (int i = plan.ip; i < oldEnd; i++) {
			IDiffNode n = curList.get(i);
			if (n instanceof DiffNode) {
				DiffNode dn = (DiffNode) n;
				dn.setViewIndexForModel(-1);
				dn.setViewableSubtreeSpanForModel(0);
			}
		}
		// Every node's view index is rewritten, not just those in the chord, because later nodes
		// shifted by delta.
		int gi = 0;
		for (ViewableSegment vs : newSegs) {
			for (IDiffNode n : vs.nodes) {
				if (n instanceof DiffNode) {
					((DiffNode) n).setViewIndexForModel(gi);
				}
				++gi;
			}
		}
		if (gi != nextList.size()) {
			return false;
		}
		// Spans are recomputed over the whole flattened list, so this step is linear in the list
		// size even though segment storage is shared.
		ArrayList<IDiffNode> flatForSpans = new ArrayList<>(nextList.size());
		for (IDiffNode n : nextList) {
			flatForSpans.add(n);
		}
		int[] allSubtreeSpans = ViewablePreorderMath.computeSubtreeSpans(flatForSpans);
		for (int i = 0; i < flatForSpans.size(); i++) {
			IDiffNode n = flatForSpans.get(i);
			if (n instanceof DiffNode) {
				((DiffNode) n).setViewableSubtreeSpanForModel(allSubtreeSpans[i]);
			}
		}
		// List, count and generation are published together under modelLock.
		viewable = nextList;
		viewableCount = nextList.size();
		++viewablePublishGeneration;
		return true;
	}

	/**
	 * Counts ancestors; the root has depth 0 and its children depth 1.
	 */
	private static int diffNodeDepth(IDiffNode node) {
		int d = 0;
		for (IDiffNode p = node.getParent(); p != null; p = p.getParent()) {
			++d;
		}
		return d;
	}

	/**
	 * Strict: node itself is not tested, only its ancestors.
	 */
	private static boolean hasAncestorInIdentitySet(IDiffNode node, Set<IDiffNode> ancestors) {
		for (IDiffNode p = node.getParent(); p != null; p = p.getParent()) {
			if (ancestors.contains(p)) {
				return true;
			}
		}
		return false;
	}

	/** Removes pending parents that are strict descendants of another pending parent. */
	private static List<IDiffNode> coalesceBulkPendingParents(Collection<IDiffNode> pending) {
		// Sorting shallowest first ensures an ancestor is chosen before any of its descendants;
		// the identity hash only orders ties. E.g. pending A/B, A and C/D sort to A, A/B, C/D and
		// yield A and C/D.
		if (pending.isEmpty()) {
			return Collections.emptyList();
		}
		List<IDiffNode> sorted = new ArrayList<>(pending);
		sorted.sort(Comparator.comparingInt(StructDiffModel::diffNodeDepth)
					.thenComparingInt(System::identityHashCode));
		List<IDiffNode> out = new ArrayList<>();
		Set<IDiffNode> chosen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (IDiffNode n : sorted) {
			if (hasAncestorInIdentitySet(n, chosen)) {
				continue;
			}
			out.add(n);
			chosen.add(n);
		}
		return out;
	}

	/**
	 * Called under modelLock. A null or root parent, or more than MAX_PENDING_BULK_PARENTS
	 * distinct parents, switches the window to one whole-tree refresh and drops the set; once
	 * switched, further parents are ignored.
	 */
	private void queueBulkStructureParentLocked(IDiffNode parent) {
		if (bulkRefreshAllViewable) {
			return;
		}
		if (parent != null && parent.getParent() != null) {
			bulkPendingParents.add(parent);
			if (bulkPendingParents.size() > MAX_PENDING_BULK_PARENTS) {
				bulkRefreshAllViewable = true;
				bulkPendingParents.clear();
			}
		} else {
			bulkRefreshAllViewable = true;
			bulkPendingParents.clear();
		}
	}

	/**
	 * Called under modelLock. A filter change can alter visibility anywhere, so per-parent
	 * patching is dropped for the window and the full list is invalidated at once.
	 */
	private void queueBulkFilterAffectingLocked() {
		cacheUpdates.add(CacheUpdate.FILTERED);
		bulkFilterAffectingInWindow = true;
		bulkRefreshAllViewable = true;
		bulkPendingParents.clear();
	}

	/**
	 * Updates {@link #viewable} incrementally for {@code parent}'s chord when possible, otherwise schedules full
	 * rebuild.
	 */
	private ViewableChildrenRefreshOutcome refreshViewableForChildrenChanged(IDiffNode parent,
				boolean invalidateFiltered, boolean skipWhileUiUpdateBatch) {
		if (modelDisposed) {
			return ViewableChildrenRefreshOutcome.FULL_SCHEDULED;
		}
		// Three steps: under the lock decide between an incremental plan and a full rebuild;
		// outside it build the parent's subtree list; under the lock again try to publish.
		// Building outside the lock lets other work proceed, and the generation check catches any
		// publish that happened in between.
		IncrementalViewablePlan plan = null;
		boolean scheduleViewableJob = false;
		synchronized (modelLock) {
			if (skipWhileUiUpdateBatch && updateCounter > 0) {
				return ViewableChildrenRefreshOutcome.SKIPPED_UI_UPDATE_BATCH;
			}
			if (invalidateFiltered) {
				cacheUpdates.add(CacheUpdate.FILTERED);
			}
			// A pending full rebuild makes patching pointless; only the job needs scheduling.
			if (cacheUpdates.contains(CacheUpdate.VIEWABLE)) {
				scheduleViewableJob = true;
			} else if (parent != null && parent.getParent() != null) {
				plan = tryPrepareIncrementalViewablePlan(parent);
				if (plan == null) {
					cacheUpdates.add(CacheUpdate.VIEWABLE);
					scheduleViewableJob = true;
				}
			} else {
				cacheUpdates.add(CacheUpdate.VIEWABLE);
				scheduleViewableJob = true;
			}
		}
		if (plan != null) {
			long t0Publish = System.nanoTime();
			List<IDiffNode> newMiddle = buildList(parent, true);
			boolean published;
			synchronized (modelLock) {
				// updateCounter may have risen while the list was built; the built list is then
				// discarded.
				if (skipWhileUiUpdateBatch && updateCounter > 0) {
					return ViewableChildrenRefreshOutcome.SKIPPED_UI_UPDATE_BATCH;
				}
				published = tryPublishIncrementalViewable(plan, newMiddle);
			}
			if (published && LOG.isInfoEnabled()) {
				long pubMs = (System.nanoTime() - t0Publish) / 1_000_000L;
				LOG.info(String.format("MODEL PUBLISH count=%d timeMs=%d", newMiddle.size(), pubMs));
			}
			// A refused publish marks the cache dirty and schedules the rebuild, so the stale list
			// is replaced later.
			if (!published) {
				synchronized (modelLock) {
					cacheUpdates.add(CacheUpdate.VIEWABLE);
				}
				scheduleViewableCacheRefreshIfNeeded();
				return ViewableChildrenRefreshOutcome.INCREMENTAL_FALLBACK_TO_FULL;
			}
			return ViewableChildrenRefreshOutcome.INCREMENTAL_PUBLISHED;
		}
		if (scheduleViewableJob) {
			scheduleViewableCacheRefreshIfNeeded();
		}
		return ViewableChildrenRefreshOutcome.FULL_SCHEDULED;
	}

	/**
	 * Path used by structure and filter notifications and bulk flushes; it does not defer to
	 * updateCounter.
	 */
	private ViewableChildrenRefreshOutcome refreshViewableForChildrenChanged(IDiffNode parent,
				boolean invalidateFiltered) {
		return refreshViewableForChildrenChanged(parent, invalidateFiltered, false);
	}

	@Override
	public void beginBulkChildrenUpdate() {
		// Opens or nests a bulk window; ignored after disposal.
		synchronized (modelLock) {
			if (modelDisposed) {
				return;
			}
			++bulkChildrenUpdateDepth;
		}
	}

	@Override
	public void endBulkChildrenUpdate() {
		// After disposal only the bulk state is reset. Otherwise only the outermost end flushes:
		// e.g. begin, begin, end, end flushes on the second end, and an extra end is logged at
		// debug level and ignored.
		if (modelDisposed) {
			synchronized (modelLock) {
				bulkChildrenUpdateDepth = 0;
				bulkPendingParents.clear();
				bulkRefreshAllViewable = false;
				bulkFilterAffectingInWindow = false;
			}
			return;
		}
		long t0Flush = System.nanoTime();
		boolean refreshAll;
		boolean filterAffectingAtFlush;
		List<IDiffNode> pendingRaw;
		synchronized (modelLock) {
			if (bulkChildrenUpdateDepth <= 0) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("endBulkChildrenUpdate: depth already 0 — unmatched end");
				}
				return;
			}
			--bulkChildrenUpdateDepth;
			if (bulkChildrenUpdateDepth > 0) {
				return;
			}
			refreshAll = bulkRefreshAllViewable;
			bulkRefreshAllViewable = false;
			filterAffectingAtFlush = bulkFilterAffectingInWindow;
			bulkFilterAffectingInWindow = false;
			// Snapshot taken before clearing so the refresh calls below run without the lock.
			pendingRaw = refreshAll ? Collections.emptyList() : new ArrayList<>(bulkPendingParents);
			bulkPendingParents.clear();
		}
		int pendingBefore = pendingRaw.size();
		List<IDiffNode> coalesced = refreshAll ? Collections.emptyList() : coalesceBulkPendingParents(pendingRaw);
		int pendingAfter = coalesced.size();
		int incPub = 0;
		int incFall = 0;
		int full = 0;
		boolean flushError = false;
		try {
			if (!refreshAll) {
				for (IDiffNode p : coalesced) {
					// A failure for one parent does not stop the others; the error flag later
					// forces a full rebuild.
					try {
						ViewableChildrenRefreshOutcome o = refreshViewableForChildrenChanged(p, false);
						if (o == ViewableChildrenRefreshOutcome.INCREMENTAL_PUBLISHED) {
							++incPub;
						} else if (o == ViewableChildrenRefreshOutcome.INCREMENTAL_FALLBACK_TO_FULL) {
							++incFall;
						} else if (o != ViewableChildrenRefreshOutcome.SKIPPED_UI_UPDATE_BATCH) {
							++full;
						}
					} catch (Throwable t) {
						flushError = true;
						LOG.warn("Bulk viewable flush failed for parent; scheduling full rebuild", t);
					}
				}
			} else {
				// With a null parent the refresh marks VIEWABLE dirty and schedules the job, also
				// invalidating the full list when a filter change was seen.
				ViewableChildrenRefreshOutcome o = refreshViewableForChildrenChanged(null, filterAffectingAtFlush);
				if (o == ViewableChildrenRefreshOutcome.INCREMENTAL_PUBLISHED) {
					++incPub;
				} else if (o == ViewableChildrenRefreshOutcome.INCREMENTAL_FALLBACK_TO_FULL) {
					++incFall;
				} else if (o != ViewableChildrenRefreshOutcome.SKIPPED_UI_UPDATE_BATCH) {
					++full;
				}
			}
		} finally {
			long flushMs = (System.nanoTime() - t0Flush) / 1_000_000L;
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format(
							"MODEL BULK flush coalescedParents=%d incPub=%d incFall=%d full=%d timeMs=%d",
							pendingAfter,
							incPub, incFall, full, flushMs));
			}
			if (LOG.isDebugEnabled()) {
				String bulkKind = refreshAll ? "global" : "structureCoalesced";
				LOG.debug(String.format(
							"bulkChildren flush: kind=%s filterInvalidation=%s pendingRaw=%d coalesced=%d globalFallback=%s flushMs=%d "
										+ "incrementalOk=%d incrementalFallback=%d full=%d error=%s",
							bulkKind, filterAffectingAtFlush,
							pendingBefore, pendingAfter, refreshAll, flushMs, incPub, incFall, full,
							flushError));
			}
		}
		// One CHILDREN_CHANGED event per flush, sent only when at least one refresh was counted
		// and no parent failed; skipped refreshes are not counted.
		if (!modelDisposed && !flushError && incPub + incFall + full > 0) {
			fireUiEvent(DiffModelEvent.Type.CHILDREN_CHANGED, null);
		}
		if (flushError) {
			synchronized (modelLock) {
				cacheUpdates.add(CacheUpdate.VIEWABLE);
			}
			scheduleViewableCacheRefreshIfNeeded();
		}
	}

	@Override
	public boolean isBulkChildrenUpdateActive() {
		synchronized (modelLock) {
			return bulkChildrenUpdateDepth > 0;
		}
	}

	/** Throttle folder Size column refresh during a bulk children update. */
	public void onFolderAggregatedSizeMayHaveChanged() {
		// Outside a bulk window nothing is fired here. Inside, the timestamp check under its own
		// lock passes at most one event per 2 seconds; e.g. calls 1.5 s and 2.1 s after a fired
		// one: the first is dropped and the second fires.
		if (!isBulkChildrenUpdateActive()) {
			return;
		}
		long now = System.nanoTime();
		synchronized (folderSizeColumnRefreshLock) {
			if (now - lastFolderSizeColumnRefreshNanos < FOLDER_SIZE_COLUMN_REFRESH_MIN_NS) {
				return;
			}
			lastFolderSizeColumnRefreshNanos = now;
		}
		fireUiEvent(DiffModelEvent.Type.DIFF_INFO_CHANGED, FOLDER_SIZE_COLUMN_UI_REFRESH);
	}

	@Override
	public boolean isUiUpdateDeferred() {
		synchronized (modelLock) {
			return updateCounter > 0;
		}
	}

	@Override
	public void notifyViewableExpansionChanged(IDiffNode node) {
		// Passes skipWhileUiUpdateBatch as true, so while updateCounter is above 0 this refresh is
		// dropped and no dirty flag is set here.
		if (modelDisposed || node == null) {
			return;
		}
		// Skipped while UI updates are deferred (updateCounter > 0).
		refreshViewableForChildrenChanged(node, false, true);
	}

	@Override
	public void notifyStructureChildrenChanged(IDiffNode parent) {
		if (modelDisposed) {
			return;
		}
		// Inside a bulk window the parent is only queued; the refresh happens at the outermost
		// endBulkChildrenUpdate.
		synchronized (modelLock) {
			if (bulkChildrenUpdateDepth > 0) {
				queueBulkStructureParentLocked(parent);
				return;
			}
		}
		refreshViewableForChildrenChanged(parent, false);
	}

	@Override
	public void notifyFilterAffectingChildrenChanged(IDiffNode parent) {
		if (modelDisposed) {
			return;
		}
		// Inside a bulk window the whole window switches to a global refresh with full-list
		// invalidation; outside, both caches are refreshed for this parent.
		synchronized (modelLock) {
			if (bulkChildrenUpdateDepth > 0) {
				queueBulkFilterAffectingLocked();
				return;
			}
		}
		refreshViewableForChildrenChanged(parent, true);
	}

	/**
	 * Returns the size of the last published viewable list without rebuilding it. Safe to call from the UI thread
	 * without blocking.
	 */
	public int getViewableCount() {
		return viewableCount;
	}

	/**
	 * Visits the whole tree; returning false on a SAME node, unless SAME is asked for, skips its
	 * subtree. Matches, or with invert non-matches, are collected unless excluded, in visit order.
	 */
	private IDiffNode[] getNodesOfKind(final Kind kind, final boolean invert) {
		final List<IDiffNode> matches = new LinkedList<IDiffNode>();

		getRoot().accept(new IDiffModelVisitor() {
			@Override
			public boolean visit(IDiffNode node) {
				if (node.isSame() && kind != Kind.SAME) {
					return false;
				}

				boolean doInvert;

				if (node.isOverallKind(kind)) {
					doInvert = !invert;
				} else {
					doInvert = invert;
				}

				if (doInvert && !node.isExcluded()) {
					matches.add(node);
				}
				return true;
			}
		});

		return matches.toArray(new IDiffNode[matches.size()]);
	}

	@Override
	public IDiffNode getOldSelected() {
		return oldSelected;
	}

	/**
	 * The role is not consulted; only a DiffNode yields a parent, anything else gives null.
	 */
	public Object getParent(Role role, Object element) {
		return ((element instanceof DiffNode) ? ((DiffNode) element).getParent() : null);
	}

	@Override
	public IDiffNode getRoot() {
		return rootNodeImpl();
	}

	@Override
	public Map<Role, IStructElement> getRootElements() {
		return umRoots;
	}

	@Override
	public List<IDiffNode> getSelected() {
		// A pending SELECTED update means a reset: the flag is consumed, the cache cleared and an
		// empty list returned. Otherwise a read-only snapshot of the cache in selection order.
		boolean toClearSelected;
		synchronized (modelLock) {
			toClearSelected = updates.remove(Update.SELECTED);
		}
		if (toClearSelected) {
			selectBoss.clearCache();
			return Collections.emptyList();
		} else {
			return selectBoss.getRawList();
		}
	}

	@Override
	public List<IStructElement> getSelectedElements(Role role) {
		List<IDiffNode> selNodes = getSelected();
		List<IStructElement> selElements = new ArrayList<IStructElement>(selNodes.size());
		for (IDiffNode node : selNodes) {
			selElements.add(node.getElement(role));
		}
		return selElements;
	}

	/**
	 * Blocking counterpart of getViewableSnapshot: rebuilds on the calling thread when dirty and
	 * returns the committed list.
	 */
	public List<IDiffNode> getViewable() {
		return refreshViewableCacheIfDirty(rootNodeImpl());
	}

	@Override
	public List<IDiffNode> getViewableSnapshot() {
		// Returns the last published list without checking the dirty flag; since that list is not
		// modified, it can be read while a rebuild runs.
		return viewable;
	}

	private void scheduleViewableCacheRefreshIfNeeded() {
		if (modelDisposed) {
			return;
		}
		// Only one job may be queued or running; later callers rely on its loop and final recheck
		// to pick up their dirty flag.
		if (!viewableRefreshJobScheduled.compareAndSet(false, true)) {
			return;
		}
		Job job = new Job("Viewable cache") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				if (modelDisposed) {
					return Status.CANCEL_STATUS;
				}
				try {
					// Loops because a change during a build re-adds VIEWABLE after
					// refreshViewableCacheIfDirty removed it.
					for (;;) {
						if (modelDisposed) {
							return Status.CANCEL_STATUS;
						}
						rebuildViewableCacheInternal();
						synchronized (modelLock) {
							if (!cacheUpdates.contains(CacheUpdate.VIEWABLE)) {
								break;
							}
						}
					}
				} catch (Throwable t) {
					LOG.warn("Viewable cache refresh failed", t);
				} finally {
					// The flag is reset before the recheck, so a request arriving between the last
					// loop check and this point is not lost: either that caller schedules a job or
					// this recheck does.
					viewableRefreshJobScheduled.set(false);
					if (!modelDisposed) {
						boolean reschedule;
						synchronized (modelLock) {
							reschedule = cacheUpdates.contains(CacheUpdate.VIEWABLE);
						}
						if (reschedule) {
							scheduleViewableCacheRefreshIfNeeded();
						}
					}
				}
				// Fired even when the rebuild threw, so viewers refresh against whatever list is
				// published.
				if (!modelDisposed) {
					fireUiEvent(DiffModelEvent.Type.CHILDREN_CHANGED, null);
				}
				return Status.OK_STATUS;
			}
		};
		// A system job is kept out of the progress UI; short priority runs it ahead of longer
		// background work.
		job.setSystem(true);
		job.setPriority(Job.SHORT);
		job.schedule();
	}

	@Override
	public DiffNodeWorker getWorker() {
		synchronized (modelLock) {
			return worker;
		}
	}

	@Override
	public boolean gotoDelta(Goto go, boolean queryOnly, Set<com.garmedor.Delta> deltas) {
		// Walks the full list from the current selection (last selected node for NEXT, first for
		// PREVIOUS) or, with no selection, from the first or last node inclusive. The first node
		// that differs, is not a structure node and matches the kind filter wins; with a selection
		// the start node itself is skipped. Unless queryOnly, its ancestors are expanded and it is
		// selected.
		List<IDiffNode> allNodes = getAllDeltas();
		if (allNodes.isEmpty()) {
			return false;
		}
		List<IDiffNode> selNodes = getSelected();
		int nodeIx = 0;
		IDiffNode startNode = null;
		IDiffNode nextDelta;
		boolean noSelection = selNodes.isEmpty();

		if (noSelection) {
			startNode = (go == Goto.NEXT ? allNodes.get(0) : allNodes.get(allNodes.size() - 1));
			if (go == Goto.PREVIOUS) {
				nodeIx = allNodes.indexOf(startNode);
			}
		} else {
			startNode = (go == Goto.NEXT ? selNodes.get(selNodes.size() - 1) : selNodes.get(0));
			// indexOf gives -1 for a selected node missing from the full list; NEXT then starts at
			// index 0 and PREVIOUS ends at once.
			nodeIx = allNodes.indexOf(startNode);
		}

		nextDelta = startNode;
		IDiffNode parent;
		while (nextDelta != null) {
			if (!nextDelta.isSame()) {
				Kind kind = null;
				// Only a single requested delta narrows by kind, using its REF_ONE kind; no deltas
				// or several deltas accept any kind.
				if (deltas.size() == 1) {
					kind = deltas.iterator().next().getKind(Relation.REF_ONE);
				}
				if ((deltas.isEmpty() || nextDelta.isOverallKind(kind) || deltas.size() > 1) && !nextDelta.isStructure()) {
					if (nextDelta != startNode || noSelection) {
						if (!queryOnly) {
							parent = nextDelta.getParent();
							while (parent != null) {
								if (!parent.isExpanded()) {
									parent.setExpanded(true);
								}
								parent = parent.getParent();
							}
							nextDelta.setSelected(true, false);
							if (LOG.isInfoEnabled()) {
								LOG.info("Selecting node: " + nextDelta);
							}
						}
						return true;
					}
				}
			}
			if (go == Goto.NEXT) {
				nodeIx++;
				nextDelta = (nodeIx < allNodes.size() ? allNodes.get(nodeIx) : null);
			} else {
				nextDelta = (--nodeIx >= 0 ? allNodes.get(nodeIx) : null);
			}
		}
		return false;
	}

	@Override
	public void invertSelected(IDiffNode topNode) {
		// Inverts the childless nodes of the subtree's full list; because keepOld is false,
		// previously selected nodes outside that list are deselected.
		List<IDiffNode> nodes = getChildren(topNode);
		List<IDiffNode> changed = selectBoss.changeList(SelectionBoss.Action.Invert, nodes, false, true);
		if (changed != null) {
			fireUiEvent(DiffModelEvent.Type.SELECTED_CHANGED, selectBoss.getRawList());
		}
	}

	@Override
	public boolean isEmpty() {
		// True when there are no root elements or every one is a null element.
		for (IStructElement element : rootElements.values()) {
			if (!isNullElement(element)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Merges non-conflicting changes into the REF file of 'node'; only done for text files in a text comparison.
	 * 
	 * @param dryRun
	 *            if true, then DON'T actually merge anything, but return the {@link SyncOpInfo} object needed for
	 *            merging
	 */
	public SyncOpInfo mergeNonConflicts(IDiffNode node, boolean dryRun, ISyncProgressMonitor spm,
			IPreferenceStore prefs) throws IOException {

		// Applies only in a text comparison where every role has an element with text content;
		// otherwise null. A dry run just describes a MERGE into REF. Otherwise the provider's
		// documents are merged in memory and the REF document is written back through its
		// resource, and null is returned.
		if (node == null) {
			throw new NullPointerException("node");
		}

		if (!DiffMethodUtil.isTextCompare(prefs)) {
			return null;
		}

		for (Role role : Role.values()) {
			IResource resource = (IResource) node.getElement(role);
			if (isNullElement(resource)) {
				return null;
			}
			if (!resource.contentType().isText(true)) {
				return null;
			}
		}

		if (dryRun) {
			return new SyncOpInfo(node, SyncOpInfo.Type.MERGE, null, Role.REF, null);
		}

		IPersistableResource refResource = (IPersistableResource) node.getElement(Role.REF);
		ITextDeltaProvider provider = ((IDiffNodeImpl) node).createTextDeltaProvider(false, prefs);
		Map<Role, IDocument> documents = provider.documents();
		try {
			TextDiffModel.mergeNonConflicts(documents, provider.deltas());
			IDocument refDocument = documents.get(Role.REF);
			// Saved in the encoding the texts were read with.
			byte[] bytes = refDocument.get().getBytes(EncodingUtil.getEncoding(prefs));
			refResource.save(null, new ByteArrayInputStream(bytes), spm);
		} catch (BadLocationException e) {
			throw new IOException(e);
		}

		return null;
	}

	protected void mergeNonConflicts(IProgressMonitor pm) throws MergeException {

		// A dry run first collects the planned operations; if there are any, a dialog lists them
		// and only OK starts the real pass. Any failure, including one from the dialog, is wrapped
		// in MergeException.
		ISyncProgressMonitor spm = (pm instanceof ISyncProgressMonitor ? (ISyncProgressMonitor) pm : new NullSyncProgressMonitor());
		try {
			final List<SyncOpInfo> opInfos = new ArrayList<SyncOpInfo>();

			if (syncNonConflicts(opInfos, spm) && !opInfos.isEmpty()) {
				// The one-element array carries the dialog result out of the runnable; it starts
				// as CANCEL_ID.
				final int[] retVal = new int[] { IDialogConstants.CANCEL_ID };
				UiExecutor.instance().execute(new Runnable() {
					@Override
					public void run() {
						SyncNonConflictsDialog dialog = new SyncNonConflictsDialog(UiUtil.getActiveWindowShell());
						dialog.setMergeOps(opInfos);
						retVal[0] = dialog.open();
					}
				});
				if (retVal[0] == IDialogConstants.OK_ID) {
					syncNonConflicts(null, spm);
				}
			}
		} catch (Throwable t) {
			throw new MergeException(t);
		}
	}

	public int nodeCount(boolean viewable) {
		return descendantCount(getRoot(), viewable);
	}

	@Override
	public final NodeFilters nodeFilters() {
		return viewFilters;
	}

	/**
	 * @param updateFileInfo
	 *            if true, then file info is updated prior to comparison
	 */
	@Override
	public void recompare(Set<IDiffNode> nodes, boolean updateFileInfo) {
		// Nested nodes are first reduced to their topmost members, which modifies the caller's
		// set; then each node is updated with the elements of every role from
		// Relation.roles(true), refreshing file info first when asked.
		if (nodes.isEmpty()) {
			return;
		}

		removeDescendants(nodes);
		for (IDiffNode dNode : nodes) {
			Map<Role, IStructElement> elements = dNode.getElements();
			Set<Role> roles = Relation.roles(true);
			Set<IStructElement> changed = new HashSet<IStructElement>(Role.count());
			for (Role role : roles) {
				IStructElement element = elements.get(role);
				if (updateFileInfo && (element instanceof IResource)) {
					((IResource) element).updateFileInfo();
				}
				changed.add(element);
			}
			dNode.update(changed, true);
		}
	}

	/** Implements the {@link IDeltaNotifier} interface. */
	@Override
	public void removeDeltaListener(IDeltaListener listener) {
		if (listener == null)
			throw new NullPointerException("listener");
		removeListenerObject(listener);
	}

	/**
	 * Removes descendants from node list.
	 * 
	 * @param listNodes
	 *            will not contain descendants of input nodes after call
	 */
	@Override
	public void removeDescendants(Set<IDiffNode> listNodes) {
		// build node array and
		// set any node that has descendant in array to null
		final int nodeCount = listNodes.size();
		// Pairwise O(n²) scan over an array copy: of two related nodes the descendant is nulled.
		// E.g. A, A/B and C leave A and C, re-added in array order. The set is rewritten only if
		// something was removed.
		final IDiffNode nodes[] = listNodes.toArray(new IDiffNode[nodeCount]);
		boolean removed = false;
		// iterate through array to set descendants to null
		for (int i = 0, endI = nodeCount - 1; i < endI; ++i) {
			IDiffNode nodeI = nodes[i];
			if (nodeI == null) {
				continue;
			}
			for (int j = i + 1; j < nodeCount; ++j) {
				IDiffNode nodeJ = nodes[j];
				if (nodeJ == null) {
					continue;
				}
				if (isAncestor(nodeI, nodeJ)) {
					nodes[j] = null;
					removed = true;
				} else if (isAncestor(nodeJ, nodeI)) {
					// Any later entry under nodeI is also under nodeJ and is removed when it is
					// compared with nodeJ, so the inner loop can stop.
					nodes[i] = null;
					removed = true;
					break;
				}
			}
		}

		if (removed) {
			listNodes.clear();
			for (int nodeIx = 0; nodeIx < nodeCount; ++nodeIx) {
				IDiffNode node = nodes[nodeIx];
				if (node != null) {
					listNodes.add(node);
				}
			}
		}
	}

	public void reportFilterInfo(Node domNode) {
		new StructFilterReporter(this).reportFilterInfo(domNode);
	}

	/** Lazily creates the root node, and its worker when the model is not empty. */
	private IDiffNodeImpl rootNodeImpl() {
		synchronized (modelLock) {
			if (rootNode == null) {
				// Before the root is built, each FolderResource root gets its list field mask from
				// the extended-info preference. For an empty model no worker is created, so
				// getWorker returns null.
				boolean useInfoEx = requireDoc().preferences()
						.getBoolean(PrefKey.D_COLLECT_INFO_EX.toString());
				for (IStructElement element : rootElements.values()) {
					if (element instanceof FolderResource) {
						((FolderResource) element).setListFieldMask(useInfoEx);
					}
				}
				rootNode = createNode(rootElements);
				if (!isEmpty()) {
					worker = createWorker(rootNode);
				}
			}
			return rootNode;
		}
	}

	@Override
	public boolean runByFilter(Map<Role, IStructElement> elements) {
		// True as soon as a non-null element is not an IResource or its file matches the document
		// filters; false for an empty map or all-null values.
		if (elements == null)
			throw new NullPointerException("elements");

		IFilters filters = dDoc.filters();

		for (IStructElement element : elements.values()) {
			if (element == null) {
				continue;
			}
			if (!(element instanceof IResource)) {
				return true;
			}
			IFile file = ((IResource) element).file();
			if (filters.matches(file)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void select(IDiffNode node, boolean select, boolean keep, boolean notify) {
		// With keep false every other selection is dropped; the event fires only when notify is
		// set and the cache changed.
		Checker.notNull(node, "node");
		SelectionBoss.Action action = (select ? SelectionBoss.Action.Select : SelectionBoss.Action.Deselect);
		List<IDiffNode> changed = selectBoss.changeNode(action, node, keep);
		if (notify && changed != null) {
			fireUiEvent(DiffModelEvent.Type.SELECTED_CHANGED, selectBoss.getRawList());
		}
	}

	@Override
	public void select(IDiffNode topNode, Kind kind, boolean invert, boolean keepOld) {
		// Uses the subtree's full list, which also marks caches dirty through update(FILTERED),
		// keeps childless nodes matching kind (or, inverted, not matching) and selects them.
		Checker.notNull(kind, "kind");
		Checker.notNull(topNode, "topNode");

		boolean expanded = false;
		List<IDiffNode> nodes = getChildren(topNode);
		List<IDiffNode> filtered = (List) CollectionUtil.select(nodes, new PredicateForSelectAndExpand(kind, invert),
				new LinkedList<IDiffNode>());
		List<IDiffNode> changed = selectBoss.changeList(SelectionBoss.Action.Select, filtered, keepOld, true);

		// expand parents of selected nodes if not already expanded
		for (IDiffNode node : filtered) {
			// Expands only the immediate parent, through setExpandedImpl; an EXPANDED update and
			// event follow if any parent changed.
			if (expandNodeImpl((IDiffNodeImpl) node)) {
				expanded = true;
			}
		}
		update(EnumSet.of(Update.FILTERED));

		if (changed != null) {
			fireUiEvent(DiffModelEvent.Type.SELECTED_CHANGED, selectBoss.getRawList());
		}

		if (expanded) {
			update(EnumSet.of(Update.EXPANDED));
			fireUiEvent(DiffModelEvent.Type.EXPANDED_CHANGED, this);
		}
	}

	@Override
	public void select(List<IDiffNode> nodes, boolean keepOld) {
		List<IDiffNode> changed = selectBoss.changeList(SelectionBoss.Action.Select, nodes, keepOld, true);
		if (changed != null) {
			fireUiEvent(DiffModelEvent.Type.SELECTED_CHANGED, selectBoss.getRawList());
		}
	}

	private boolean expandNodeImpl(IDiffNodeImpl node) {
		IDiffNodeImpl parent = (IDiffNodeImpl) node.getParent();
		if (parent != null && !parent.isExpanded()) {
			parent.setExpandedImpl(true);
			return true;
		}
		return false;
	}

	/** Safe to call from any thread ({@code volatile}). */
	@Override
	public void setOldSelected(IDiffNode node) {
		oldSelected = node;
	}

	/**
	 * Drops root node, worker and differencer first, so the next access builds a new tree from
	 * these elements.
	 */
	public void setRootElements(Map<Role, IStructElement> elements) {
		disposeRoot();
		rootElements.clear();
		rootElements.putAll(elements);
	}

	@Override
	public Set<IDiffNode> sync(Set<IDiffNode> nodes, Role src, Role dst, Set<SyncAction> actions,
			ISyncProgressMonitor spm, IExceptionHandler exHandler) throws IOException {

		if (LOG.isInfoEnabled()) {
			LOG.info("sync(src=" + src + ", dst=" + dst + "sync actions=" + actions + ")");
		}

		// Runs on the caller's thread and stops between nodes once spm is cancelled; only nodes
		// whose syncElements returned an operation are reported. A null handler falls back to the
		// syncer's listener.
		Set<IDiffNode> affected = new HashSet<IDiffNode>(nodes.size());

		if (exHandler == null) {
			exHandler = syncer.getListener();
		}

		for (IDiffNode node : nodes) {
			if (spm.isCanceled()) {
				break;
			}
			SyncOpInfo result = node.syncElements(src, dst, actions, spm, exHandler);
			if (result != null) {
				affected.add(node);
			}
		}

		return affected;
	}

	/**
	 * Picks a job per operation: COPY copies the nodes, MIRROR copies CHANGED and ADDED ones for
	 * the relation and deletes DELETED ones from dst, MOVE moves, SYNC runs the three-way
	 * non-conflict sync, UPDATE copies newer plus ADDED nodes. SYNC_STARTED fires before
	 * scheduling and SYNC_ENDED when the job ends; only an OK result recompares the affected
	 * nodes. Like delete, it blocks only off the UI thread.
	 */
	public void synchronize(final SyncOp syncOp, final Set<IDiffNode> nodes, final Role src, final Role dst,
			final ISyncProgressMonitor spm) {

		if (LOG.isInfoEnabled()) {
			LOG.info("synchronize(" + syncOp + ", src=" + src + ", dst=" + dst);
		}

		if (syncOp == null) {
			throw new NullPointerException("syncOp");
		}

		// Role.TWO exists only in a three-way comparison.
		if (!isThreeWay() && (src == Role.TWO || dst == Role.TWO)) {
			throw new IllegalArgumentException("Role.TWO specified in a 2-way comparison");
		}

		final Set<IDiffNode> affected = new LinkedHashSet<IDiffNode>();
		StructJob job = null;

		switch (syncOp) {
			case COPY:
				job = new StructJob("Copy", requireDoc().getId()) {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						if (modelDisposed)
							return Status.CANCEL_STATUS;
						try {
							affected.addAll(sync(nodes, src, dst, EnumSet.of(SyncAction.COPY), spm, null));
						} catch (OperationCanceledException e) {
							return Status.CANCEL_STATUS;
						} catch (IOException ex) {
							return new Status(IStatus.ERROR, StructPlugin.getPluginId(), syncOp.toString()
									+ " failed", ex);
						}
						return (spm.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS);
					}
				};
				break;

			case MIRROR:
				job = new StructJob("Mirror", requireDoc().getId()) {
					@Override
					protected IStatus run(IProgressMonitor pm) {
						if (modelDisposed)
							return Status.CANCEL_STATUS;
						Set<IDiffNode> deltas = getDeltasOfKindsForRelation(nodes,
								EnumSet.of(Kind.CHANGED, Kind.ADDED), Relation.fromRoles(src, dst));

						try {
							affected.addAll(sync(deltas, src, dst, EnumSet.of(SyncAction.COPY), spm, null));
							Set<IDiffNode> orphans = getDeltasOfKind(nodes, Kind.DELETED);
							Set<ElementWorkbenchAdapter> elements = syncer.getElementAdapters(orphans, dst);
							affected.addAll(syncer.delete(elements, spm, null));
						} catch (OperationCanceledException e) {
							return Status.CANCEL_STATUS;
						} catch (IOException ex) {
							return new Status(IStatus.ERROR, StructPlugin.getPluginId(), syncOp.toString()
									+ " failed", ex);
						}
						return (spm.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS);
					}
				};
				break;

			case MOVE:
				job = new StructJob("Move", requireDoc().getId()) {
					@Override
					protected IStatus run(IProgressMonitor pm) {
						if (modelDisposed)
							return Status.CANCEL_STATUS;
						try {
							affected.addAll(sync(nodes, src, dst, EnumSet.of(SyncAction.MOVE), spm, null));
						} catch (OperationCanceledException e) {
							return Status.CANCEL_STATUS;
						} catch (IOException ex) {
							return new Status(IStatus.ERROR, StructPlugin.getPluginId(), syncOp.toString()
									+ " failed", ex);
						}
						return (spm.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS);
					}
				};
				break;

			case SYNC:
				job = new StructJob("Sync non-conflicts", requireDoc().getId()) {
					@Override
					protected IStatus run(IProgressMonitor pm) {
						if (modelDisposed)
							return Status.CANCEL_STATUS;
						try {
							// This job hands syncNonConflicts a no-op monitor and adds nothing to
							// affected, so the done listener's recompare returns at once.
							ISyncProgressMonitor noopSpm = new NullSyncProgressMonitor();
							syncNonConflicts(null, noopSpm);
						} catch (OperationCanceledException e) {
							return Status.CANCEL_STATUS;
						} catch (Exception ex) {
							return new Status(IStatus.ERROR, StructPlugin.getPluginId(), syncOp.toString()
									+ " failed", ex);
						}
						return (spm.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS);
					}
				};
				break;

			case UPDATE:
				job = new StructJob("Update", requireDoc().getId()) {
					@Override
					protected IStatus run(IProgressMonitor pm) {
						if (modelDisposed)
							return Status.CANCEL_STATUS;
						// getNewer with an empty node set scans every node; nodes ADDED for the
						// relation are added on top.
						Set<IDiffNode> deltas = getNewer(nodes, src, dst);
						deltas.addAll(getDeltasOfKindsForRelation(nodes, EnumSet.of(Kind.ADDED),
								Relation.fromRoles(src, dst)));

						try {
							affected.addAll(sync(deltas, src, dst, EnumSet.of(SyncAction.COPY), spm, null));
						} catch (OperationCanceledException e) {
							return Status.CANCEL_STATUS;
						} catch (Exception ex) {
							return new Status(IStatus.ERROR, StructPlugin.getPluginId(), syncOp.toString()
									+ " failed", ex);
						}
						return (spm.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS);
					}
				};
				break;
		}

		App.instance().scriptBoss().fireEvent(ScriptBoss.Event.SYNC_STARTED, null, requireDoc());
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (modelDisposed)
					return;
				App.instance().scriptBoss().fireEvent(ScriptBoss.Event.SYNC_ENDED, null, requireDoc());
				IStatus status = event.getResult();
				if (status.isOK()) {
					recompare(affected, false);
				} else {
					LOG.error(status.getMessage());
				}
			}
		});

		job.schedule();
		if (!UiExecutor.instance().isUiThread()) {
			try {
				job.join();
			} catch (InterruptedException ex) {
				LOG.warn("Sync job interrupted.", ex);
			}
		} else if (LOG.isDebugEnabled()) {
			LOG.debug("synchronize job.join skipped on UI thread — completion is asynchronous");
		}
	}

	/**
	 * Chooses how to bring REF in line: a pseudo-conflict copies from ONE, a real conflict goes to
	 * the text merge, a change copies from TWO when REF_TWO reports CHANGED (else ONE), an
	 * addition copies from ONE when REF_ONE is ADDED (else TWO), and a deletion removes the node's
	 * elements. RECOMPARE is always requested, plus DRY_RUN when asked.
	 */
	private SyncOpInfo syncNode(IDiffNode node, boolean dryRun, ISyncProgressMonitor spm, IPreferenceStore prefs)
			throws IOException, StructException {

		if (spm != null && spm.isCanceled()) {
			return null;
		}

		SyncOpInfo opInfo = null;
		Set<SyncAction> actions = EnumSet.of(SyncAction.RECOMPARE);
		if (dryRun) {
			actions.add(SyncAction.DRY_RUN);
		}

		com.garmedor.Delta delta = (com.garmedor.Delta) node;

		if (node.isConflict()) {
			if (node.isPseudoConflict()) {
				actions.add(SyncAction.COPY);
				opInfo = node.syncElements(Role.ONE, Role.REF, actions, spm, null);
			} else {
				opInfo = mergeNonConflicts(node, dryRun, spm, prefs);
			}
		} else if (node.isChanged()) {
			actions.add(SyncAction.COPY);
			Role src = Role.ONE;
			if (delta.getKind(Relation.REF_TWO) == Kind.CHANGED) {
				src = Role.TWO;
			}
			opInfo = node.syncElements(src, Role.REF, actions, spm, null);
		} else if (node.isAdded()) {
			Kind kindOne = ((com.garmedor.Delta) node).getKind(Relation.REF_ONE);
			Role src = (kindOne == Kind.ADDED ? Role.ONE : Role.TWO);
			actions.add(SyncAction.COPY);
			opInfo = node.syncElements(src, Role.REF, actions, spm, null);
		} else if (node.isDeleted()) {
			if (dryRun) {
				opInfo = new SyncOpInfo(node, SyncOpInfo.Type.DELETE, null, Role.REF);
			} else {
				Set<IDiffNode> toDelete = new HashSet<IDiffNode>(1);
				toDelete.add(node);
				// Deletion goes through delete(), which schedules a job and waits for it only off
				// the UI thread.
				delete(toDelete, Relation.roles(true), spm, null);
			}
		}

		return opInfo;
	}

	/**
	 * A non-null opInfos makes this a dry run that only collects planned operations. Works on the
	 * selection, or on every node when nothing is selected, skipping unchanged nodes and nodes
	 * with children; returns whether any node was eligible, not whether anything changed.
	 */
	public boolean syncNonConflicts(List<SyncOpInfo> opInfos, ISyncProgressMonitor spm) throws IOException,
			StructException {

		if (!isThreeWay()) {
			throw new IllegalStateException("'syncNonConflicts' can only be performed in a three-way comparsion");
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("syncNonConflicts(opInfos=" + opInfos + ")");
		}

		boolean dryRun = opInfos != null;
		List<IDiffNode> eligibles = new LinkedList<IDiffNode>();

		List<IDiffNode> selected = getSelected();
		if (selected.isEmpty()) {
			selected = getAllDeltas();
		}

		for (IDiffNode node : selected) {
			if (!node.isSame() && !node.hasChildren()) {
				eligibles.add(node);
			}
		}

		IPreferenceStore prefs = dDoc.preferences();

		for (IDiffNode node : eligibles) {
			SyncOpInfo opInfo = syncNode(node, dryRun, spm, prefs);
			if (dryRun && opInfo != null) {
				opInfos.add(opInfo);
			}
		}

		boolean toRecompare = !eligibles.isEmpty();
		return toRecompare;
	}

	@Override
	public void update(EnumSet<Update> change) {
		// FILTERED dirties both caches and schedules the viewable job; inside a bulk window it
		// also switches the window to a whole-tree refresh. Every flag is kept in updates for
		// enableUpdate and getSelected.
		boolean needViewableRefresh = false;
		synchronized (modelLock) {
			if (change.contains(Update.FILTERED)) {
				cacheUpdates.add(CacheUpdate.FILTERED);
				cacheUpdates.add(CacheUpdate.VIEWABLE);
				needViewableRefresh = true;
				if (bulkChildrenUpdateDepth > 0) {
					bulkFilterAffectingInWindow = true;
					bulkRefreshAllViewable = true;
					bulkPendingParents.clear();
				}
			}
			updates.addAll(change);
		}
		if (needViewableRefresh) {
			scheduleViewableCacheRefreshIfNeeded();
		}
	}

	/**
	 * Same kind and invert rule as getNodesOfKind, but only childless nodes qualify, and SAME
	 * nodes are rejected unless kind is SAME.
	 */
	private static class PredicateForSelectAndExpand implements IPredicate<IDiffNode> {

		private final Kind kind;
		private final boolean invert;

		PredicateForSelectAndExpand(Kind kind, boolean invert) {
			this.kind = kind;
			this.invert = invert;
		}

		@Override
		public boolean matches(IDiffNode node) {
			if (node.hasChildren()) {
				return false;
			}

			if (node.isSame() && kind != Kind.SAME) {
				return false;
			}

			if (node.isOverallKind(kind)) {
				if (!invert) {
					return true;
				}
			} else {
				if (invert) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Applies select, deselect or invert to the node flags and mirrors the result in a cache
	 * supplied by subclasses; flags and cache are updated in separate steps, which is why
	 * getRawList can log a mismatch at debug level.
	 */
	private abstract static class SelectionBoss {

		@SuppressWarnings("unused")
		enum Action {
			Select {
				@Override
				boolean applyToNode(IDiffNode node) {
					if (TO_LOG_DETAILS) {
						LOG.debug("Select node " + node + ", old=" + node.isSelected());
					}
					node.setSelected(true);
					return true;
				}
			},
			Deselect {
				@Override
				boolean applyToNode(IDiffNode node) {
					if (TO_LOG_DETAILS) {
						LOG.debug("Deselect node " + node + ", old=" + node.isSelected());
					}
					node.setSelected(false);
					return false;
				}
			},
			Invert {
				@Override
				boolean applyToNode(IDiffNode node) {
					boolean toSelect = !node.isSelected();
					if (TO_LOG_DETAILS) {
						LOG.debug("Invert node " + node + ", old=" + !toSelect);
					}
					node.setSelected(toSelect);
					return toSelect;
				}
			};

			/** @return true if resulting node state is 'selected', false otherwise */
			abstract boolean applyToNode(IDiffNode node);
		}

		static final Logger LOG = LoggerFactory.getLogger(SelectionBoss.class);
		static final boolean TO_LOG_DETAILS = LOG.isDebugEnabled();

		final List<IDiffNode> getRawList() {
			List<IDiffNode> out = getRawListImpl(false);
			if (TO_LOG_DETAILS) {
				for (IDiffNode node : out) {
					if (!node.isSelected()) {
						LOG.warn("Node is selected in cache but not itself: " + node);
					}
				}
			}
			return out;
		}

		/**
		 * Applies 'action' to 'nodes' and updates the cache.
		 * 
		 * @param keepOld
		 *            if 'false', then ALL other nodes that were selected earlier are deselected
		 * @param onlyEmpty
		 *            if true, then nodes with children are skipped
		 * @return the newly-set selection or null if nothing was changed
		 */
		final List<IDiffNode> changeList(Action action, Collection<IDiffNode> nodes, boolean keepOld, boolean onlyEmpty) {
			// Steps: snapshot the old selection unless keeping it; apply the action to each node
			// (skipping parents when onlyEmpty) and sort into select and deselect lists; deselect
			// old nodes absent from nodes; then rewrite the cache. E.g. keepOld false, old A and
			// B, Select on B and C: A is deselected and the cache becomes B, C.
			Checker.notNull(action, "action");
			Checker.notNull(nodes, "nodes");

			Collection<IDiffNode> oldSelected = null;
			if (!keepOld) {
				oldSelected = getRawListImpl(true);
			}

			List<IDiffNode> listSelect = null;
			List<IDiffNode> listDeselect = null;

			for (IDiffNode node : nodes) {
				IDiffNodeImpl nodeImpl = (IDiffNodeImpl) node;
				if (onlyEmpty && nodeImpl.hasChildren()) {
					continue;
				}
				boolean toSelect = action.applyToNode(node);
				if (toSelect) {
					if (listSelect == null) {
						listSelect = new LinkedList<IDiffNode>();
					}
					listSelect.add(node);
				} else {
					if (listDeselect == null) {
						listDeselect = new LinkedList<IDiffNode>();
					}
					listDeselect.add(node);
				}
			}

			if (oldSelected != null) {
				// deselect previously selected nodes that are not among 'nodes'
				oldSelected.removeAll(nodes);
				for (IDiffNode node : oldSelected) {
					Action.Deselect.applyToNode(node);
				}
			}

			int selectCount = (listSelect != null ? listSelect.size() : 0);
			int deselectCount = (listDeselect != null ? listDeselect.size() : 0);
			List<IDiffNode> out = null;

			// With keepOld false the cache is rewritten even if no node was touched, since it has
			// to be cleared; with keepOld true and nothing touched, null means no change.
			if (!keepOld || selectCount > 0 || deselectCount > 0) {
				int oldCount;
				AtomicInteger oldCountWrap = new AtomicInteger();
				out = changeListImpl(keepOld, listSelect, listDeselect, oldCountWrap);
				oldCount = oldCountWrap.get();
				int selectionBaseline = keepOld ? oldCount : 0;
				// Expected size is baseline plus selections minus deselections; a mismatch, e.g.
				// reselecting an already cached node with keepOld true (2 + 1 expected, 2 found),
				// is only logged.
				if (selectionBaseline + selectCount - deselectCount != out.size()) {
					if (TO_LOG_DETAILS) {
						LOG.warn("Not all nodes have been changed, keepOld=" + keepOld + ", priorCacheSize="
								+ oldCount + ", selectionBaseline=" + selectionBaseline + "\nSelected:\n" + listSelect
								+ "\nDeselected:\n" + listDeselect + "\nNew list:\n" + out);
					} else {
						LOG.warn("Not all nodes have been changed, keepOld=" + keepOld + ", priorCacheSize="
								+ oldCount + ", selectionBaseline=" + selectionBaseline + ", Selected=" + selectCount
								+ ", Deselected=" + deselectCount + ", New list=" + out.size());
					}
				}
			}

			if (TO_LOG_DETAILS) {
				if (out == null) {
					LOG.debug("No items to selected/deselect, keepOld=" + keepOld + ", inNodes: " + nodes);
				} else {
					LOG.debug("Selected/deselect nodes, keepOld=" + keepOld + "\nSelected:\n" + listSelect
							+ "\nDeselected:\n" + listDeselect + "\nOld Deselected:\n" + oldSelected + "\nNew list:\n"
							+ out);
				}
			}

			return out;
		}

		/**
		 * Selects or deselects a single node.
		 * 
		 * @param keepOld
		 *            if 'false', then ALL other nodes that were selected earlier are deselected
		 * @return the newly-set selection or null
		 */
		final List<IDiffNode> changeNode(Action action, IDiffNode node, boolean keepOld) {
			// onlyEmpty is false here, so the single node is changed even if it has children.
			Checker.notNull(node, "node");
			if (TO_LOG_DETAILS) {
				LOG.debug("Single Node " + action + "; keepOld=" + keepOld + ": " + node);
			}

			return changeList(action, Collections.singletonList(node), keepOld, false);
		}

		final void clearCache() {
			clearCacheImpl();
			if (TO_LOG_DETAILS) {
				LOG.debug("Clear cache");
			}
		}

		/** @see #getRawList() */
		abstract List<IDiffNode> getRawListImpl(boolean forChange);

		/**
		 * @param listSelect
		 *            if specified, then all nodes are added to cache
		 * @param listDeselect
		 *            if specified, then all nodes are removed from cache
		 * @param oldCount
		 *            receives the number of entries in cache before being changed; never null
		 */
		abstract List<IDiffNode> changeListImpl(boolean keepOld, Collection<IDiffNode> listSelect,
				Collection<IDiffNode> listDeselect, AtomicInteger oldCount);

		abstract void clearCacheImpl();
	}

	/**
	 * Backs the selection with an insertion-ordered set under a read/write lock; every list handed
	 * out is a copy, so callers do not hold a view of the live set.
	 */
	private static final class SelectionBossWithLock extends SelectionBoss {
		private final Set<IDiffNode> cache = new LinkedHashSet<IDiffNode>();
		private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		private final ReentrantReadWriteLock.WriteLock write = lock.writeLock();
		private final ReentrantReadWriteLock.ReadLock read = lock.readLock();

		/**
		 * Changes cache and returns newly-set nodes as list, possibly empty. This lock method combines the changing of
		 * the cache (clear, select, deselect, etc.) and returning of the resulting (new) list within a single lock to
		 * avoid inconsistencies resulting to a multiple changes of the cache from different threads.
		 */
		@Override
		List<IDiffNode> changeListImpl(boolean keepOld, Collection<IDiffNode> listSelect,
				Collection<IDiffNode> listDeselect, AtomicInteger oldCount) {
			List<IDiffNode> out;
			write.lock();
			try {
				// Read inside the same write lock as the change, so changeList's size check sees a
				// matching pair.
				oldCount.set(cache.size());
				if (!keepOld) {
					cache.clear();
				}
				if (listSelect != null) {
					cache.addAll(listSelect);
				}
				if (listDeselect != null) {
					cache.removeAll(listDeselect);
				}
				if (cache.isEmpty()) {
					out = Collections.emptyList();
				} else {
					out = Collections.unmodifiableList(new ArrayList<IDiffNode>(cache));
				}
			} finally {
				write.unlock();
			}
			return out;
		}

		@Override
		final void clearCacheImpl() {
			write.lock();
			try {
				cache.clear();
			} finally {
				write.unlock();
			}
		}

		@Override
		final List<IDiffNode> getRawListImpl(boolean forChange) {
			List<IDiffNode> out;
			read.lock();
			try {
				// introduce a copy here to avoid concurrent modification
				if (forChange) {
					// A mutable copy, because changeList later calls removeAll on it.
					out = new ArrayList<IDiffNode>(cache);
				} else {
					if (cache.isEmpty()) {
						out = Collections.emptyList();
					} else {
						out = Collections.unmodifiableList(new ArrayList<IDiffNode>(cache));
					}
				}
			} finally {
				read.unlock();
			}
			return out;
		}
	}

	/**
	 * Reports membership in the family equal to the document id, so job-manager calls that take a
	 * family, such as join or cancel, can address all of one document's jobs.
	 */
	class StructJob extends Job {

		private UUID ddid;

		public StructJob(String jobName, UUID ddid) {
			super(jobName);
			this.ddid = ddid;
		}

		@Override
		public boolean belongsTo(Object family) {
			return ddid.equals(family);
		}

		@Override
		protected IStatus run(IProgressMonitor pm) {
			// Each job in this file overrides run; this default only reports success.
			return Status.OK_STATUS;
		}

	}

}
