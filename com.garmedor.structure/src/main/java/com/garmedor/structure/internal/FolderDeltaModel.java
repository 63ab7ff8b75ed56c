/*
 * Keeps the folder-comparison model in step with its filters, its sort order and user copy or move
 * requests. The filter listener registered in the constructor first raises the inclusion-filter
 * alert and pushes the enabled folder filters into each side's struct. It then either runs a full
 * recompare or toggles node exclusion and recompares only the changed nodes, each on a background
 * daemon thread. Copying confirms the selected nodes through a sync model before a progress dialog
 * runs the sync. The sorter is shared state guarded by the model's monitor, and dispose unhooks
 * the listener.
 */
package com.garmedor.structure.internal;

import com.garmedor.DeltaModelEvent;
import com.garmedor.IStruct;
import com.garmedor.IStructElement;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.Relation;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModelVisitor;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.IFiltersListener;
import com.garmedor.interfaces.IFolderFilter;
import com.garmedor.interfaces.IReplaceable;
import com.garmedor.interfaces.ITextFilter;
import com.garmedor.script.Comparison;
import com.garmedor.script.Role;
import com.garmedor.script.SortBy;
import com.garmedor.script.SortDirection;
import com.garmedor.structure.DiffNode;
import com.garmedor.structure.FolderFilter;
import com.garmedor.structure.IStructDeltaModelImpl;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.internal.ui.ConfirmReplaceDialog;
import com.garmedor.structure.internal.ui.FolderDeltaSummary;
import com.garmedor.structure.internal.ui.SyncModel;
import com.garmedor.structure.internal.ui.dialogs.ProgressDialog;
import com.garmedor.structure.ui.ColumnType;
import com.garmedor.structure.ui.actions.CopySelectedAction;
import com.garmedor.ui.IDeltaSummary;
import com.garmedor.ui.UiUtil;
import com.norvabex.ObjectUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * Model of a folder comparison.
 */
public class FolderDeltaModel extends StructDeltaModel {
	private final static Logger LOG = LoggerFactory.getLogger(FolderDeltaModel.class);
	
	/** Filters listener. Needs to be field so as to unhook from filters. */
	private final IFiltersListener onFilters = new IFiltersListener() {
		// Holds the model's lock for the whole pass, so tree walking, recompare and notification
		// do not interleave with other synchronized model work.
		private void applyFilters() {
			synchronized(FolderDeltaModel.this) {
				final Set<IDiffNode> affected = new HashSet<IDiffNode>();
				getRoot().accept(new IDeltaModelVisitor() {
					@Override
					public boolean visit(IDiffNode inode) {
						// check the children without a full compare
						DiffNode node = (DiffNode)inode;
						// A node stays included only if its elements pass the filters. Only nodes
						// whose excluded flag actually flips are collected, so recompare touches
						// just those.
						if (runByFilter(node.getElements())) {
							if (node.isExcluded()) affected.add(node); // was excluded
							node.setExcluded(false);
							return true; // keep checking children
						}
						else {
							if (!node.isExcluded()) affected.add(node); // was not excluded
							node.setExcluded(true);
							// Descendants of an excluded node are not visited, so their own
							// excluded flags keep whatever value they had before.
							return false; // do NOT keep checking children
						}
					};
				});
				
				// The update and the VIEW_FILTERS_CHANGED event still fire if the recompare
				// throws, so views never miss the filter change.
				try {
					recompare(affected, false);
				}
				finally {
					update(EnumSet.of(IStructDeltaModelImpl.Update.FILTERED));
					fireUiEvent(DeltaModelEvent.Type.VIEW_FILTERS_CHANGED, null);
				}
			}
		}
		
		/** Checks inclusion filters and shows a warning dialog if needed */
		private void checkInclusionFilters() {
			// Only enabled INCLUDE folder filters count. For example, a FOLDERS filter followed by
			// a FILES filter sets hasFolder, then hasBoth, so no alert is shown. Filters that are
			// all FILES-targeted, or no include filters at all, leave hasBoth false and raise the
			// alert.
			List<IFilter> allFilters = deltaDoc()
					.filters().getAllAsList();
			boolean hasBoth = false;
			boolean hasFile = false;
			boolean hasFolder = false;
			for(IFilter f : allFilters) {
				if (!(f instanceof IFolderFilter)) continue;
				IFolderFilter ff = (IFolderFilter)f;
				if (ff.action() != FolderFilter.Action.INCLUDE || !ff.isEnabled()) continue;
				if (ff.target() == FolderFilter.Target.BOTH) {
					hasBoth = true;
					break;
				}
				else if (ff.target() == FolderFilter.Target.FOLDERS) {
					if (!hasFile) hasFolder = true;
					else hasBoth = true;
				}
				else if (ff.target() == FolderFilter.Target.FILES) {
					if (!hasFolder) hasFile = true;
					else hasBoth = true;
				}
				else {
					continue;
				}

				if (hasBoth) break;
			}
			final boolean showAlert = !hasBoth && !(hasFolder && hasFile);
			
			// The views' model listeners show or hide the alert (StructDeltaModelListener).
			fireUiEvent(DeltaModelEvent.Type.NO_INCLUSION_FILTERS, Boolean.valueOf(showAlert));
		}
		
		@Override
		public void filtersChanged(Set<? extends IFilter> filters) {
			// check inclusion filters
			checkInclusionFilters();
			
			// push filters down to structs
			IDiffNode root = getRoot();
			// The root's elements are the top-level struct of each compared side.
			Collection<IStructElement> resources = root.getElements().values();
			List<IFolderFilter> dirFilters = new ArrayList<IFolderFilter>();
			// All enabled folder filters are pushed, not only the changed set, because setFilters
			// replaces each struct's filter list. The changed set is used only to choose the
			// recompare mode.
			for(IFilter filter : filters().getAllAsList()) {
				if (filter.isEnabled() && filter instanceof IFolderFilter) dirFilters.add((IFolderFilter)filter);
			}
			for(IStructElement elStruct : resources) {
				// An absent side (an empty comparison's NullStructElement) has no filters to take.
				if (elStruct instanceof IStruct) ((IStruct)elStruct).setFilters(dirFilters);
			}

			// decide how to apply the filters
			if (shouldDoFullRecompare(filters)) {
				// full recompare
				Thread thread = new Thread() {
					@Override
					public void run() {
						fullRecompare();
					}
				};
				// Daemon threads let the listener return at once and do not keep the JVM alive.
				// The work itself takes the model lock in applyFilters.
				thread.setDaemon(true);
				thread.start();
			}
			else {
				// apply filters without full recompare
				Thread thread = new Thread() {
					@Override
					public void run() {
						applyFilters();
					}
				};
				thread.setDaemon(true);
				thread.start();
			}
		}
		
		/**
		 * Check to see if a recompare needs to be done. Filters which are
		 * folder filters need to be applied by rebuilding the structural
		 * tree & associated nodes. When as-text comparison is used, then
		 * text-filters too will need to be applied by means of a recompare.
		 */
		private boolean shouldDoFullRecompare(Set<? extends IFilter> filters) {
			// check for text filters
			boolean hasTextFilter = false;
			// A full recompare is needed only for a changed text filter under AS_TEXT comparison,
			// or for a changed folder filter that reports requiresRecompare. For example, a text
			// filter with a non-text method and no folder filters returns false.
			for(IFilter filter : filters) {
				if (filter instanceof ITextFilter) {
					hasTextFilter = true;
					break;
				}
			}
			
			// check comparison method
			Set<Comparison.Method> method = differencer().method();
			if (hasTextFilter && method.contains(Comparison.Method.AS_TEXT))
				return true;
			
			// check for folder filters
			for(IFilter filter : filters) {
				if (filter instanceof IFolderFilter) {
					IFolderFilter folderFilter = (IFolderFilter)filter;
					if (folderFilter.requiresRecompare()) return true;
					else continue;
				}
			}

			return false;
		}
	};

	/** The node comparator */
	private Comparator<IDiffNode> sorter;
	
	public FolderDeltaModel(IDeltaDoc dDoc) {
		super(dDoc);
		if (LOG.isDebugEnabled()) {
			LOG.debug("create() for " + hashCode());
		}
		// The default sorter orders by the first role, which depends on whether the document is
		// three-way.
		sorter = new ResourceComparator(Relation.firstRole(dDoc.isThreeWay()));
		filters().addFilterListener(onFilters);
	}
	
	@Override
	public void copy(Role src, Role dst, boolean move, IReplaceable replaceable) {
		// confirm copy operation
		Shell shell = UiUtil.getActiveWindowShell();
		// The adapter listens only while nodes are gathered and confirmed, and is removed before
		// the copy itself runs.
		SyncModel syncModel = new SyncModel(this);
		SyncModel.SyncModelEventAdapter onSyncModel = new FolderDeltaSyncAdapter(this, syncModel, shell);
		syncModel.addListener(onSyncModel);
		SyncModel.SyncNodes nodes = syncModel.new SyncNodes();
		List<IDiffNode> selection = getSelected();
		syncModel.getNodes(selection, src, dst, nodes);

		// The one-element array lets confirmNodes report the user's choice back. It starts as
		// DONT_REPLACE, and only CANCEL aborts the copy.
		ConfirmReplaceDialog.Choice[] choice = new ConfirmReplaceDialog.Choice[]{ConfirmReplaceDialog.Choice.DONT_REPLACE};
		syncModel.confirmNodes(SyncOp.COPY, nodes, src, dst, choice, replaceable);
		syncModel.removeListener(onSyncModel);
		if (choice[0] == ConfirmReplaceDialog.Choice.CANCEL) return; // canceled
		// Taken after the confirmation, which drops the nodes not to be replaced.
		final SyncModel.SyncNodes syncNodes = nodes.clone();
		// The size is summed over the source side of the nodes that remain after confirmation, and
		// is passed to sync with them.
		final long totalSize = syncModel.totalSize(nodes.nodes, src);

		// confirmed, perform copy
		ProgressDialog dlgProgress = new ProgressDialog(shell) {

			@Override
			public String getErrorLabel() {
				return SyncOp.COPY.errorLabel();
			}

			@Override
			protected void run() {
				// Confirmation always uses COPY. The move flag picks MOVE or COPY only for the
				// actual sync.
				syncModel.sync(move ? SyncOp.MOVE : SyncOp.COPY, src, dst, syncNodes, totalSize);
			}
		};
		
		boolean threeWay = isThreeWay();
		dlgProgress.setTitle(CopySelectedAction.constructActionLabel(src, dst, move, threeWay));
		syncModel.addListener(dlgProgress);
		dlgProgress.open();
	}

	@Override
	public IDiffNodeImpl createNode(Map<Role, IStructElement> elements) {
		return new FolderDiffNode(this, elements);
	}

	@Override
	public IDeltaSummary createSummary() {
		return new FolderDeltaSummary(this);
	}

	@Override
	public void dispose() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("dispose() for " + hashCode());
		}
		IFilters filters = filters();
		// The listener is removed so later filter changes do not start recompares on a disposed
		// model. A null filter set is tolerated here.
		if (filters != null) filters.removeFilterListener(onFilters);
		sorter = null;
		super.dispose();
	}

	@Override
	public synchronized Comparator<IDiffNode> getSorter() {
		return sorter;
	}

	@Override
	public void setSorter(Comparator<IDiffNode> sorter) {
		// replace sorter
		synchronized (this) {
			// An equal comparator leaves the tree unsorted and fires no event.
			if (ObjectUtil.areEqual(this.sorter, sorter)) return;
			this.sorter = sorter;
		}

		// update structure
		getRoot().sort();
		// Sorting happens outside the lock. The root is sorted first, then every node returned by
		// getAllDeltas, and views are told through EXPANDED_CHANGED.
		List<IDiffNode> filtered = getAllDeltas();
		for(IDiffNode node : filtered) {
			node.sort();
		}
		
		fireUiEvent(DeltaModelEvent.Type.EXPANDED_CHANGED, this);
	}

	public void sort(Role role, SortBy sortBy, SortDirection sortOrder) {
		// ASCENDING maps to SWT.UP and anything else to SWT.DOWN. The folders-first flag comes
		// from the global preferences, and setSorter skips the resort if the new comparator equals
		// the current one.
		int swtSort = sortOrder == SortDirection.ASCENDING ? SWT.UP : SWT.DOWN;
		boolean foldersFirst = PrefUtil.getGlobalPrefs().getBoolean(PrefKey.D_LIST_FOLDERS_FIRST.toString());
		setSorter(new ResourceComparator(role, ColumnType.fromSortBy(sortBy), foldersFirst, swtSort));
	}
}
