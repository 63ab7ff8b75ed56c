/*
 * Models one node of a two-way or three-way structure comparison tree, holding one element per
 * role (REF, ONE and, when three-way, TWO) and the comparators built from those elements. Child
 * nodes are created lazily by a SCAN pass, which fetches each role's child comparators and pairs
 * them. The node's own difference kinds come from a COMPARE pass through the model's differencer.
 * Both passes go through run(), which disables updates, calls doRun, records the pass in the flags
 * byte and then re-enables updates. Kinds computed for one node are folded into its ancestors by
 * updateResult. Content changes reported by the elements arrive through update(), which refreshes
 * the matching children or rebuilds the subtree, and which queues changes while updating is
 * disabled; the children list and flags are guarded by the node's own monitor and the comparator
 * cache by the compars array's monitor.
 */
package com.garmedor.structure;

import com.garmedor.App;
import com.garmedor.Capability;
import com.garmedor.Delta;
import com.garmedor.DeltaModel;
import com.garmedor.DeltaModelEvent;
import com.garmedor.DeltaNodeDetail;
import com.garmedor.EncodingUtil;
import com.garmedor.IStruct;
import com.garmedor.IStructElement;
import com.garmedor.Relation;
import com.garmedor.ResourceDelta;
import com.garmedor.StructException;
import com.garmedor.SyncOpInfo;
import com.garmedor.UriInfo;
import com.garmedor.differencer.Differencer;
import com.garmedor.differencer.range.IRangeComparator;
import com.garmedor.differencer.range.ITextDeltaProvider;
import com.garmedor.differencer.range.RangeDiff;
import com.garmedor.differencer.range.RangeDifferencer;
import com.garmedor.interfaces.IContentChangeNotifier;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDeltaModelVisitor;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IEditableStruct;
import com.garmedor.interfaces.IElement;
import com.garmedor.interfaces.IExceptionHandler;
import com.garmedor.interfaces.IFileContentListener;
import com.garmedor.interfaces.IFolderFilter;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.resources.IResource;
import com.garmedor.resources.TooManyResourcesException;
import com.garmedor.script.Resource;
import com.garmedor.script.Role;
import com.garmedor.structure.internal.ArrayComparator;
import com.garmedor.structure.internal.DiffNodeWorker;
import com.garmedor.structure.internal.IDiffNodeImpl;
import com.garmedor.structure.internal.TextDeltaProvider;
import com.garmedor.text.TextDeltaModel;
import com.norvabex.StringUtil;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.FileType;
import com.norvabex.io.UriInfoKey;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.ArrayUtil;
import com.norvabex.util.BitUtil;
import com.norvabex.util.Checker;
import com.norvabex.util.IDisposable;
import com.norvabex.util.LifecycleUtil;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;

/**
 * Registers itself as content change listener on every element that is a notifier (see
 * installElementListeners), so element changes reach contentChanged and from there update().
 */
public class DiffNode extends Delta implements IDiffNodeImpl, IAdaptable,
        IFileContentListener {

    /**
     * A pass is recorded in flags once run() has finished it, even when it failed, so containsPass
     * reports completion rather than success; each constant carries its bit.
     */
    public static enum Pass {
        COMPARE(PASS_COMPARE),
        SCAN(PASS_SCAN);

        private final byte flag;

        Pass(byte flag) {
            this.flag = flag;
        }
    }

    /**
     * Bits of the flags byte: EXCLUDED is bit 0, EXPANDED bit 1, SELECTED bit 2, CAN_UPDATE bit 3,
     * HAS_TRUE_CONFLICTS bit 4, DO_RUN bit 5, PASS_COMPARE bit 6 and PASS_SCAN bit 7, so all eight
     * bits are in use. When CAN_UPDATE is clear, update() queues changes in updates instead of
     * applying them.
     */
    private static final byte CAN_UPDATE = 1 << 3;
    /**
     * Set by doRun for its whole duration; while it is set, getChildren(false) and
     * hasChildren(false) answer empty instead of reading a list that is still being built.
     */
    private static final byte DO_RUN = 1 << 5;
    private static final byte EXCLUDED = 1;
    private static final byte EXPANDED = 1 << 1;
    /**
     * Copied from the last compare result in updateResult; hasTrueConflicts also looks at the
     * children.
     */
    private static final byte HAS_TRUE_CONFLICTS = 1 << 4;
    private static final Logger LOG = LoggerFactory.getLogger(DiffNode.class);

    /**
     * Comparator lifecycle diagnostics: set {@code -Ddw.om.comparator.lifecycle.debug=true} to log when
     * comparators are lazily rebuilt by {@link #getComparator(Role)} or released by
     * {@link #releaseComparators()}. Counts: {@link #comparatorsReleasedCount()} and
     * {@link #comparatorsRebuiltCount()}.
     */
    private static final boolean COMPARATOR_LIFECYCLE_DEBUG = Boolean.getBoolean("dw.om.comparator.lifecycle.debug");

    /**
     * Process-wide counters over all nodes; atomic so that increments coming from several threads
     * are not lost.
     */
    private static final AtomicLong COMPARATORS_RELEASED = new AtomicLong();

    private static final AtomicLong COMPARATORS_REBUILT = new AtomicLong();
    private static final byte PASS_COMPARE = 1 << 6;
    /**
     * 1 << 7 is 128, outside the byte range, so the cast is needed; the stored value is -128, with
     * bit pattern 0x80.
     */
    private static final byte PASS_SCAN = (byte) (1 << 7);
    /**
     * Both pass bits (0xC0), used to test that both passes are done and to clear both at once.
     */
    private static final byte ALL_PASSES = (byte) (PASS_SCAN | PASS_COMPARE);
    private static final byte SELECTED = 1 << 2;

    /**
     * Milliseconds per wait() in waitScanAndCompare. The loop rechecks its conditions after each
     * timeout, so this bounds one sleep, not the whole wait. Polling is needed because recording a
     * pass in run() notifies no waiters.
     */
    private static final long WAIT_SCAN_AND_COMPARE_TIMEOUT = 500;
    /**
     * Null until addChild creates it, and set back to null by disposeChildren; changed and
     * iterated under this node's monitor, while getChildren() hands out copies.
     */
    private volatile List<IDiffNode> children;
    /*
     * Index of this node in the model, kept up to date by the model.
     */
    private volatile int viewIndex = -1;

    /*
     * Number of entries belonging to the node's viewable subtree in the model,
     * kept up to date by the model.
     */
    private volatile int viewableSubtreeSpan = 0;
    /**
     * Per-role child comparator arrays, indexed by Role.toInt() and filled by getChildComparators,
     * so that hasChildren(true) and the SCAN pass fetch each role's children once. Guarded by the
     * compars monitor and dropped at the end of every run().
     */
    private volatile IStructComparator[][] comparCache;
    /**
     * One comparator slot per role, rebuilt lazily from elements by getComparator; the array
     * object also serves as the lock for itself and for comparCache.
     */
    private final IStructComparator[] compars;
    /**
     * Per-relation details of the last result, sized by detailCount and replaced as a whole in
     * updateResult; null before the first result and after dispose.
     */
    private DeltaNodeDetail[] details;
    /**
     * One slot per role; an empty slot means the element is absent on that side.
     */
    private final IStructElement[] elements;
    private volatile byte flags = 0;
    protected final IStructDeltaModelImpl sdModel;

    /**
     * Pending updates collected while updating is disabled; an empty set asks for a full refresh.
     */
    private Set<IStructElement> updates;

    /**
     * Both arrays are sized by the model's role count. Elements are installed through setElements,
     * so this node listens on each notifier element from the start.
     */
    public DiffNode(final IStructDeltaModelImpl sdModel, final Map<Role, IStructElement> elements) {

        Checker.notNull(sdModel, "sdModel");
        this.sdModel = sdModel;

        final int roleCount = sdModel.roleCount();
        compars = new IStructComparator[roleCount];
        this.elements = new IStructElement[roleCount];

        setElements(elements);
        /*
         * In the three-way case the relations involving role TWO start as SAME.
         */
        if (sdModel.isThreeWay()) {
            // Preset so that relations involving TWO read SAME until a compare result overwrites
            // them.
            setKind(Relation.REF_TWO, com.garmedor.script.Delta.Kind.SAME);
            setKind(Relation.ONE_TWO, com.garmedor.script.Delta.Kind.SAME);
        }
    }

    /**
     * One detail slot in the two-way case and four in the three-way case; updateResult stores each
     * detail at its Relation.toInt() index.
     */
    private int detailCount() {
        return isThreeWay() ? 4 : 1;
    }

    /**
     * Pre-order and depth-first: the visitor sees a node before its children, and returning false
     * skips that subtree. getChildren(false) does not block, but it may queue a background scan of
     * an unscanned node, and such a node yields no children yet.
     */
    @Override
    public void accept(final IDeltaModelVisitor visitor) {

        if (visitor.visit(this)) {
            for (final IDiffNode node : getChildren(false)) {
                node.accept(visitor);
            }
        }
    }

    /**
     * The parent link is set under the child's monitor and the list is changed under this node's
     * monitor, the same split that removeChild uses; the node must be a DiffNode or the cast
     * fails.
     */
    @Override
    public void addChild(final IDiffNode node) {

        synchronized (node) {
            ((DiffNode) node).parent = this;
        }

        synchronized (this) {
            if (children == null) {
                children = new ArrayList<>(4);
            }
            children.add(node);
        }
    }

    /**
     * Marks the pass as done; setFlags reports whether the bit was newly set, which only changes
     * the log message.
     */
    private void addPass(final Pass pass) {

        Checker.notNull(pass, "pass");

        final boolean added = setFlags(pass.flag, true);
        if (LOG.isDebugEnabled()) {
            LOG.debug((added ? "Add pass: " : "Pass already added: ") + pass);
        }
    }

	/**
	 * Pairs comparators across roles with the enabled ALIGN filters before the ordinary pairing
	 * runs. It creates one child per match and nulls every consumed entry in the caller's arrays,
	 * so scanWithoutStrictOrder skips those entries. Returns the number of nodes created.
	 */
	private int applyAlignFilters(final IProgressMonitor pm,
			final IStructComparator[] compars0, final IStructComparator[] compars1,
			final IStructComparator[] compars2, final boolean threeWay) {

        int nodeCount = 0;

		final Map<Role, IStructElement> elements = getElements();
		// The filter list comes from the first element, in role map order, that is a structure.
		List<IFolderFilter> filters = null;
		for (final IStructElement element : elements.values()) {
			if (element instanceof IStruct) {
				filters = ((IStruct) element).getFilters();
				break;
			}
		}
		if (filters != null) {

			/*
			 * Enabled align filters that apply to all of the node's folders.
			 */
			final List<IFolderFilter> alignFilters = new LinkedList<>();

			for (final IFolderFilter filter : filters) {
				if (filter.isEnabled()
						&& filter.type() == FolderFilter.Type.ALIGN) {

					// A filter is kept only if appliesToFolder accepts every element that has a
					// non-empty name; when no element has a name, the filter is kept.
					boolean add = true;
					for (final IStructElement element : elements.values()) {

						if (element == null) {
							continue;
						}

						final String name = element.getName();
						if (StringUtil.isEmpty(name)) {
							continue;
						}

						add = ((AlignFilter) filter).appliesToFolder(name);
						if (!add) {
							break;
						}
					}
					if (add) {
						alignFilters.add(filter);
					}
				}
			}

			// The name copies let matched names be blanked without touching the comparators. They
			// stay all null when no align filter applies, and the matching loop below then does
			// not run.
			final String[] names1 = new String[compars1.length];
			if (names1.length > 0 && !alignFilters.isEmpty()) {
				for (int ix = 0; ix < names1.length; ix++) {
					final IStructComparator compar1 = compars1[ix];
					if (compar1 != null) {
						names1[ix] = compar1.getElement().getName();
					}
				}
			}

			final String[] names2 = new String[threeWay ? compars2.length : 0];
			if (names2.length > 0 && !alignFilters.isEmpty()) {
				for (int ix = 0; ix < names2.length; ix++) {
					final IStructComparator compar2 = compars2[ix];
					if (compar2 != null) {
						names2[ix] = compar2.getElement().getName();
					}
				}
			}

			for (final IFolderFilter filter : alignFilters) {
				for (int compar0Ix = 0; compar0Ix < compars0.length; compar0Ix++) {

					IStructComparator compar0 = compars0[compar0Ix];
					if (compar0 == null) {
						continue;
					}

					final String name0 = compar0.getElement().getName();

					for (int compar1Ix = 0; compar1Ix < compars1.length; compar1Ix++) {

						final IStructComparator compar1 = compars1[compar1Ix];
						if (compar1 == null) {
							continue;
						}

						final String name1 = compar1.getElement().getName();

						// Exact, case-sensitive name matches on ONE are found first. For REF x
						// against ONE names [y, x], index 1 is found during the first inner pass
						// (ONE entry y) and blanked, so no later REF entry can claim it. If
						// filter.matches(x, y) holds, y replaces the exact match as the partner;
						// otherwise x pairs with ONE x.
						final int pos01 = Arrays.asList(names1).indexOf(name0);
						if (pos01 >= 0) {
							// The 0-name is no longer available (we're faster
							// next time).
							names1[pos01] = "";
						}

						IStructComparator _compar1 = pos01 >= 0 ? compars1[pos01]
								: null;
						boolean match01 = pos01 >= 0;
						if (filter.matches(name0, name1)) {
							_compar1 = compar1;
							match01 = true;
						}

						// In the three-way case the same exact lookup runs on TWO, and any TWO
						// entry the filter matches replaces it; the last matching entry wins.
						final int pos02 = threeWay ? Arrays.asList(
								names2).indexOf(name0) : -1;
						boolean match02 = pos02 >= 0;
						IStructComparator _compar2 = pos02 >= 0 ? compars2[pos02]
								: null;

						if (threeWay) {
							for (int compar2Ix = 0; compar2Ix < compars2.length; compar2Ix++) {
								final IStructComparator compar2 = compars2[compar2Ix];
								if (compar2 == null) {
									continue;
								}

								final String name2 = compar2.getElement().getName();
								if (filter.matches(name0, name2)) {
									_compar2 = compar2;
									match02 = true;
								}

								if (pos02 >= 0) {
									names2[pos02] = "";
								}
							}
						}

						// On a match the node is created and the used entries are nulled: REF
						// always, the exact-name ONE entry only if it was chosen, the current ONE
						// entry if it was chosen, and the chosen TWO entry. The break moves on to
						// the next REF entry.
						if (match01 || match02) {
							createAndAddNode(compar0, _compar1, _compar2,
									threeWay);
							if (pos01 >= 0 && compars1[pos01] == _compar1) {
								compars1[pos01] = null;
							}
							compar0 = null;
							compars0[compar0Ix] = null;
							if (_compar1 == compar1) {
								compars1[compar1Ix] = null;
							}
							if (match02) {
								// The index is found with equals, so the first TWO entry equal to
								// the chosen one is the one cleared.
								compars2[Arrays.asList(compars2).indexOf(_compar2)] = null;
							}
							nodeCount++;
							break;
						}
					}
				}
			}
		}

		return nodeCount;
	}

	/**
	 * Synchronized so the read agrees with concurrent setFlags calls; the mask may hold several
	 * bits, as ALL_PASSES does.
	 */
	private synchronized boolean areFlagsSet(final byte flagsToCheck) {
        return BitUtil.areBitsSet(flags, flagsToCheck);
    }

	/**
	 * Excluded nodes are not compared. Their result is reset to an empty delta unless it is
	 * already same, which also refolds the ancestor kinds through updateResult.
	 */
	@Override
	public void compare(final IProgressMonitor pm) throws IOException,
			StructException {

		if (isExcluded()) {
			if (LOG.isInfoEnabled()) {
				LOG.info("DeltaNode.compare()... Pass.COMPARE is present: "
						+ containsPass(Pass.COMPARE) + "  for  " + toString());
			}

			if (!isSame()) {
				resetResult();
			}
			return;
		}

		run(Pass.COMPARE, pm);
	}

    private boolean containsAllPasses() {
        return areFlagsSet(ALL_PASSES);
    }

    private boolean containsPass(final Pass pass) {

        Checker.notNull(pass, "pass");

        final boolean contains = areFlagsSet(pass.flag);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Contains pass " + pass + "=" + contains);
        }
        return contains;
    }

    /**
     * Callback from the elements this node listens to; the flag is passed on as update()'s now
     * argument, which bypasses queuing.
     */
    public void contentChanged(final IStructElement cause, final boolean updateNow) {
        update(cause, updateNow);
	}

	/**
	 * Builds a child from one comparator per role, and any of them may be null when the element is
	 * missing on that side; TWO is only put in the three-way case. The child is excluded when this
	 * node is excluded or when the model's filter rejects its elements. It receives the
	 * comparators already built, so it need not rebuild them.
	 */
	private IDiffNode createAndAddNode(final IStructComparator compar0,
			final IStructComparator compar1, final IStructComparator compar2,
            final boolean threeWay) {

		final Map<Role, IStructElement> elements = new EnumMap<>(Role.class);
		final Map<Role, IStructComparator> compars = new EnumMap<>(Role.class);

		compars.put(Role.REF, compar0);
		elements.put(Role.REF, compar0 != null ? compar0.getElement() : null);

		compars.put(Role.ONE, compar1);
		elements.put(Role.ONE, compar1 != null ? compar1.getElement() : null);

		if (threeWay) {
			compars.put(Role.TWO, compar2);
			elements.put(Role.TWO, compar2 != null ? compar2.getElement() : null);
		}

		final IDiffNodeImpl node = sdModel.createNode(elements);

		boolean excluded = isExcluded() ? true : !sdModel.runByFilter(elements);
		node.setExcluded(excluded);

		node.setComparators(compars);
		addChild(node);

		return node;
	}

    /**
     * Collects the child comparators of all roles and creates the child nodes
     * of this node from them.
     * @throws IOException 
     */
	private void createComparators(final boolean threeWay, final IProgressMonitor pm)
            throws IOException {

		IStructComparator[] compars0, compars1, compars2;

		// Cancellation is checked before each role. Once the monitor is canceled, arrays already
		// fetched are replaced by the empty array. For example, if canceled after REF is fetched,
		// the ONE branch empties REF and ONE, the TWO branch empties all three, and the total of
		// zero skips pairing.
		if (!pm.isCanceled()) {
			compars0 = getChildComparators(Role.REF, pm);
		} else {
			compars0 = StructComparator.EMPTY_ARRAY;
		}

		if (!pm.isCanceled()) {
			compars1 = getChildComparators(Role.ONE, pm);
		} else {
			compars0 = compars1 = StructComparator.EMPTY_ARRAY;
		}

		if (threeWay && !pm.isCanceled()) {
			compars2 = getChildComparators(Role.TWO, pm);
		} else {
			if (pm.isCanceled()) {
				compars0 = compars1 = compars2 = StructComparator.EMPTY_ARRAY;
			} else {
				compars2 = StructComparator.EMPTY_ARRAY;
			}
		}

		// Pairing runs only if some role has child comparators; they come back empty when SCAN is
		// already recorded.
		if (compars0.length + compars1.length + compars2.length != 0) {
			// Strict order aligns the children by position with a range differencer and pairs only
			// the differing ranges freely; subclasses can override preserveChildOrder to pair
			// everything by equality.
			if (preserveChildOrder()) {
				scanWithStrictOrder(pm, compars0, compars1, compars2, threeWay);
			} else {
				scanWithoutStrictOrder(pm, compars0, compars1, compars2,
						threeWay);
			}
		}
	}

    /**
     * Structure nodes have no text to compare and get null; otherwise the provider works on this
     * node with the encoding read from the preferences.
     */
    @Override
    public ITextDeltaProvider createTextDeltaProvider(final boolean newDoc,
            final IPreferenceStore prefs) throws IOException {

        if (isStructure()) {
            return null;
        }

        return new TextDeltaProvider(this, newDoc, EncodingUtil.getEncoding(prefs));
    }

    /**
     * Returns null when the node has children (waiting for its scan if needed), when any present
     * element is not a text IResource, when its content type cannot be read, or when fewer than
     * two sides exist. Absent sides get an empty file URI. For example, a two-way node with a REF
     * text file and no ONE file counts one side and yields null.
     */
    public ITextDeltaModel createTextDiffModel() throws IOException, StructException {

        if (hasChildren(true)) {
            return null;
        }

        final Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
        int existingCount = 0;
        final Set<Role> roles = sdModel.deltaDoc().roles();
        for (final Role role : roles) {

            final Object element = getElement(role);
            if (DeltaModel.isNullElement(element)) {
                uriInfos.put(role, new UriInfo("", FileType.FILE));
                continue;
            }

            if (!(element instanceof IResource)) {
                return null;
            }

            final IResource resource = (IResource) element;
            try {
                if (!resource.contentType().isText(true)) {
                    return null;
                }
            } catch (final IOException ex) {
                LOG.error(null, ex);
                return null;
            }
            uriInfos.put(role, new UriInfo(resource.getUri(), FileType.FILE));
            existingCount++;
        }

        if (existingCount < 2) {
            return null;
        }

        final IDeltaDoc dDoc = sdModel.deltaDoc();
        // The text model works on a new document linked to this node's delta document and built
        // from the collected per-role URIs.
        final IDeltaDoc newDoc = App.instance().docBoss().createLinkedDoc(dDoc, uriInfos);

        return new TextDeltaModel(newDoc);
    }

	/**
	 * When enabling, enableUpdate returns true only if queued updates caused a full refresh, which
	 * has already disposed the old children, so recursion stops there. Disabling, or enabling
	 * without a refresh, recurses into all current children.
	 */
	@Override
	public void deepEnableUpdate(final boolean enable) {

		if (enableUpdate(enable) && enable) {
			return;
		}

		for (final IDiffNode node : getChildren()) {
			node.deepEnableUpdate(enable);
		}
	}

    /**
     * Counts the ancestors minus one, so the root has depth -1 and its direct children 0; a node
     * under root and folder a has depth 1.
     */
    @Override
    public int depth() {

        int depth = -1;

        IDiffNode node = this;
        for (; (node = node.getParent()) != null; depth++) {
            // just loop
        }
        return depth;
    }

    /**
     * The view index and subtree span are written only by the model, through the package-private
     * setters; they start at -1 and 0.
     */
    @Override
    public int getViewIndex() {
        return viewIndex;
    }

    void setViewIndexForModel(final int index) {
        viewIndex = index;
    }

    public int getViewableSubtreeSpan() {
        return viewableSubtreeSpan;
    }

    void setViewableSubtreeSpanForModel(final int span) {
        viewableSubtreeSpan = span;
    }

    /**
     * Details are stored under REF_ONE only, so the reversed relation is mapped onto it first.
     */
    @Override
    public DeltaNodeDetail detail(Relation relation) {

        if (relation == Relation.ONE_REF) {
            relation = Relation.REF_ONE;
        }

        return getDetail(relation);
	}

	@Override
	public DeltaNodeDetail detail(final Role[] relation) {

		final Relation _relation = Relation.fromArray(relation);
		return getDetail(_relation);
	}

    private Differencer differencer() {
        return sdModel.differencer();
    }

	/**
	 * The superclass is disposed first; then the node detaches from its parent and asks the parent
	 * to recompare.
	 */
	@Override
	public void dispose() {

		super.dispose();
		dispose(true);
	}

	/**
	 * Detaching through removeChild updates the model, resets the parent's result and fires
	 * CHILDREN_CHANGED. With recompare, the parent also loses both pass bits. Children are
	 * disposed synchronously, and then the listeners are removed.
	 */
	private void dispose(final boolean recompare) {

		final DiffNode parent = getParent();
		if (parent != null) {
			parent.removeChild(this, recompare);
		}

		disposeChildren(false);

		final Collection<IStructElement> tmp = RoleArray.getAll(elements);
		for (final IStructElement element : tmp) {
			installElementListeners(element, false);
		}

		synchronized (this) {
			details = null;
			updates = null;
		}

		// Comparators and cache are taken out under the compars lock and disposed after that lock
		// is released, so no dispose call runs while holding it.
		final IStructComparator[] disposedCompars;
		final IStructComparator[][] cache;
		synchronized (compars) {
            disposedCompars = RoleArray.clearAll(compars, true);
            cache = comparCache;
            comparCache = null;
		}

		LifecycleUtil.disposeAll((IDisposable[]) (Object) disposedCompars);
		if (cache != null) {
			for (int roleIx = 0; roleIx < cache.length; roleIx++) {
				LifecycleUtil.disposeAll((IDisposable[]) (Object) cache[roleIx]);
			}
		}
	}

	/**
	 * Swaps the list out under the lock, clears both passes so that run() will execute both again,
	 * and notifies waiters in waitScanAndCompare so they recheck. The synchronous mode disposes
	 * the old children at once and returns null; the asynchronous mode leaves that to the returned
	 * runnable. Null is also returned when there were no children.
	 */
	protected Runnable disposeChildren(final boolean async) {

		final List<IDiffNode> nodes;
		synchronized (this) {
			try {
				nodes = children;
				children = null;
				removeAllPasses();
			} finally {
				notifyAll();
			}
		}

		Runnable runnable = null;

		if (nodes != null && !nodes.isEmpty()) {
			// With async, the caller must run the returned runnable to dispose the old children;
			// the list is cleared once the old children are disposed.
			if (!async) {
				for (final IDiffNode node : nodes) {
					node.dispose();
				}
				nodes.clear();
			} else {
				runnable = new Runnable() {
					@Override
					public void run() {
						for (final IDiffNode node : nodes) {
							node.dispose();
						}
						nodes.clear();
					}
				};
			}
		}

		return runnable;
	}

    /**
     * Returns false only when canceled before starting; other failures propagate to run(). DO_RUN
     * is cleared in finally before the event fires, so listeners calling getChildren(false) see
     * the new children instead of an empty array.
     */
    protected boolean doRun(final Pass pass, final IProgressMonitor pm)
			throws IOException, StructException {

		setFlags(DO_RUN, true);

		DeltaModelEvent.Type event = null;
		try {
			if (pm.isCanceled()) {
				return false;
			}

			final boolean threeWay = sdModel.isThreeWay();

			switch (pass) {
			case COMPARE:
				// Marks SCAN as done before comparing, so from here on getChildComparators answers
				// empty for this node and scan() queues nothing for it.
				addPass(Pass.SCAN);
				final Differencer differencer = differencer();
				// Without a differencer, the node's kinds are left as they are.
				if (differencer != null) {
					final IStructComparator compar0 = getComparator(Role.REF);
					final IStructComparator compar1 = getComparator(Role.ONE);
					final IStructComparator compar2 = threeWay ? getComparator(Role.TWO) : null;
					final ResourceDelta dResult = differencer.compare(threeWay, compar0, compar1, compar2, pm);
                    // updateResult stores the kinds and details and refolds the kinds of this node
                    // and its ancestors.
                    updateResult(dResult);
				}
				break;
			case SCAN:
                createComparators(threeWay, pm);
                event = DeltaModelEvent.Type.CHILDREN_CHANGED;
				break;
			default:
				assert false;
                break;
			}
		} finally {
			setFlags(DO_RUN, false);
		}

        if (event != null) {
            fireEvent(event, this);
        }
		return true;
	}

	/**
	 * The flag is set and the queued set is read in one synchronized block, so an update() racing
	 * with this either sees the flag or has already stored its changes. Queued updates are applied
	 * synchronously (no runnable), and the result is true only when they led to a full refresh.
	 */
	@Override
	public boolean enableUpdate(final boolean enable) {

		boolean updated = false;

		Set<IStructElement> _updates = null;
		synchronized (this) {
			setFlags(CAN_UPDATE, enable);
			_updates = updates;
		}

		if (enable && _updates != null) {
			updated = update(_updates, null);
		}

		return updated;
	}

	/**
	 * Finds the child holding the element in any role. Failing that, it looks for a child whose
	 * comparator for some role equals a fresh comparator made from the element, which also finds a
	 * different instance that compares equal. Reading a child's comparator may build it lazily.
	 */
	private IDiffNode findNode(final IStructElement element) {

		if (!hasChildren()) {
			return null;
		}

		final Object compar = StructComparator.staticCreate(null, element);

        final Set<Role> roles = sdModel.deltaDoc().roles();
		synchronized (this) {
			for (final IDiffNode _child : children) {
				for (final Role role : roles) {
					if (element.equals(((IDiffNode) _child).getElement(role))) {
						return _child;
					}
				}

                for (final Role role : roles) {
					final Object _compar = ((DiffNode) _child)
							.getComparator(role);
					if (_compar != null && compar.equals(_compar)) {
						return _child;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Only the given roles are searched. Names match exactly on Linux and ignoring case elsewhere,
	 * and the first match in child order is returned.
	 */
	private IDiffNode findNodeByElementName(final String name,
            final Set<Role> roles) {

		if (!hasChildren()) {
			return null;
		}

		synchronized (this) {
			for (final IDiffNode _child : children) {
                for (final Role role : roles) {
					final IStructElement element = _child.getElement(role);
					// A child on the other sides only has no element for this role.
					if (element == null) {
						continue;
					}

					final String _name = element.getName();
					// Names are compared case-sensitively on Linux and case-insensitively
					// elsewhere.
					if (OS.LINUX) {
						if (name.equals(_name)) {
							return _child;
						}
					} else if (name.equalsIgnoreCase(_name)) {
						return _child;
					}
				}
			}
		}

		return null;
	}

    /**
     * CHILDREN_CHANGED first updates the model's structure (for a node) or its filtered view
     * (otherwise). It then goes to the UI, except for a node during a bulk children update off the
     * UI thread, where the UI event is skipped. EXPANDED_CHANGED goes straight to the UI event and
     * anything else to the model's fireEvent; the DeltaModel casts require the model to be one.
     */
    protected void fireEvent(final DeltaModelEvent.Type event, final Object detail) {

        if (event == DeltaModelEvent.Type.CHILDREN_CHANGED) {
            if (detail instanceof IDiffNode) {
                sdModel.notifyStructureChildrenChanged((IDiffNode) detail);
            } else {
                sdModel.update(EnumSet.of(IStructDeltaModelImpl.Update.FILTERED));
            }

            final boolean deferUi = sdModel.isBulkChildrenUpdateActive() && detail instanceof IDiffNode && !UiExecutor.instance().isUiThread();

            if (!deferUi) {
                ((DeltaModel) sdModel).fireUiEvent(event, detail);
            }

        } else if (event == DeltaModelEvent.Type.EXPANDED_CHANGED) {
            ((DeltaModel) sdModel).fireUiEvent(event, detail);
        } else {
            sdModel.fireEvent(event, detail);
        }
    }

    /**
     * Only ITextDeltaProvider is served, built for a new document with the delta document's
     * preferences. Null is returned for other types, for structure nodes and when creation fails.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> T getAdapter(final Class<T> adapter) {

		if (IDeltaModel.class.equals(adapter)) {
			assert false;
		} else if (ITextDeltaProvider.class.equals(adapter)) {
			try {
				return (T) createTextDeltaProvider(true, preferences());
			} catch (final IOException ex) {
				LOG.error("createTextDeltaProvider() failed", ex);
			}
		}

		return null;
	}

	/**
	 * Returns the child comparators of the role's comparator, cached until the
	 * end of the current run.
	 */
	private IStructComparator[] getChildComparators(final Role role, IProgressMonitor pm) throws IOException {

		if (containsPass(Pass.SCAN)) {
			/*
			 * The child nodes have already been scanned.
			 */
			return StructComparator.EMPTY_ARRAY;
		}

		final int roleIx = role.toInt();

		IStructComparator[] compars;
		synchronized (this.compars) {
			if (comparCache != null && comparCache[roleIx] != null) {
				return comparCache[roleIx];
			}
		}

		// The fetch runs outside the lock, since it may do I/O, so two threads can both fetch and
		// the later store replaces the earlier one. A missing comparator or a null child array
		// counts as no children.
		final IStructComparator compar = getComparator(role);
		compars = compar != null ? compar.getChildren(pm) : null;
		if (compars == null) {
			compars = StructComparator.EMPTY_ARRAY;
		}

		synchronized (this.compars) {
			// The cache holds one slot per role and is created on the first store.
			if (comparCache == null) {
                comparCache = new IStructComparator[this.compars.length][];
			}

			comparCache[roleIx] = compars;
		}

		return compars;
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate while the list changes.
	 */
	@Override
	public synchronized IDiffNode[] getChildren() {

		if (hasChildren()) {
			return children.toArray(new IDiffNode[children.size()]);
		}
		return NO_CHILDREN;
	}

	/**
	 * Without waiting, a node in the middle of a run reports no children rather than a partial
	 * list. Otherwise scan may queue a background SCAN and, when waiting, blocks until both passes
	 * finish or the worker's job is done.
	 */
	@Override
	public IDiffNode[] getChildren(final boolean wait) {
		if (!wait && areFlagsSet(DO_RUN)) {
			return NO_CHILDREN;
		}

		scan(wait, wait);

		return getChildren();
    }

    /**
     * Builds the comparator from the element when the slot is empty and the element is not a null
     * element. Rebuilds that happen after both passes are recorded, as after releaseComparators,
     * are counted.
     */
    private IStructComparator getComparator(final Role role) {

        IStructComparator comparator = RoleArray.getObject(compars, role);

        if (comparator == null) {
            final IStructElement element = RoleArray.getObject(elements, role);
            if (!StructDeltaModel.isNullElement(element)) {
                comparator = StructComparator.staticCreate(null, element);
                RoleArray.setObject(compars, role, comparator);
                if (containsAllPasses()) {
                    COMPARATORS_REBUILT.incrementAndGet();
                    if (COMPARATOR_LIFECYCLE_DEBUG) {
                        LOG.info("DW-OM-114 lazily rebuilt comparator for role " + role
                                + "; total rebuilt=" + COMPARATORS_REBUILT.get());
                    }
                }
            }
        }

        return comparator;
    }

    /**
     * Drops the comparators of this node once both {@link Pass#SCAN}
     * and {@link Pass#COMPARE} have completed.
     *
     * @return number of comparator entries cleared (0 if none were set or the
     *         passes are incomplete).
     */
    public int releaseComparators() {
        if (!containsAllPasses()) {
            return 0;
        }
        // run() calls this in its finally block, so the comparators of a fully processed node are
        // freed after its last pass, and getComparator recreates them on demand. For example, a
        // two-way node with both slots set returns 2 and adds 2 to the global counter.
        int released = 0;
        synchronized (compars) {
            for (int i = 0; i < compars.length; i++) {
                if (compars[i] != null) {
                    compars[i] = null;
                    released++;
                }
            }
        }
        if (released > 0) {
            COMPARATORS_RELEASED.addAndGet(released);
            if (COMPARATOR_LIFECYCLE_DEBUG) {
                LOG.info("DW-OM-114 released " + released + " comparator(s); total released="
                        + COMPARATORS_RELEASED.get());
            }
        }
        return released;
    }

    /**
     * {@link #releaseComparators()} for this node and all descendants.
     *
     * @return total comparator slots cleared in the subtree
     */
    public int releaseComparatorsDeep() {
        int released = releaseComparators();
        // Walks only the current child snapshot, so unscanned subtrees are not scanned; children
        // of other types are skipped.
        for (final IDiffNode kid : getChildren()) {
            if (kid instanceof DiffNode) {
                released += ((DiffNode) kid).releaseComparatorsDeep();
            }
        }
        return released;
    }

    public static long comparatorsReleasedCount() {
        return COMPARATORS_RELEASED.get();
    }

    public static long comparatorsRebuiltCount() {
        return COMPARATORS_REBUILT.get();
    }

    /**
     * Null when no result has been stored yet, or after dispose.
     */
    private DeltaNodeDetail getDetail(final Relation relation) {

        Checker.notNull(relation, "relation");

		synchronized (this) {
			return details != null ? details[relation.toInt()] : null;
		}
    }

    @Override
    public IStructElement getElement(final Role role) {

        return RoleArray.getObject(elements, role);
    }

    @Override
    public Map<Role, IStructElement> getElements() {

        return RoleArray.getAllAsMap(elements, true);
    }

    @Override
    public synchronized DiffNode getParent() {
        return (DiffNode) parent;
    }

    @Override
    public synchronized boolean hasChildren() {

        if (children != null && !children.isEmpty()) {
            return true;
        }
        return false;
    }

	/**
	 * Returns false without waiting while a run is in progress, and also when not waiting on an
	 * unscanned node. Once the node is scanned, the list answers. When waiting on an unscanned
	 * node, it only asks each role for child comparators, filling the cache, without creating
	 * nodes: a folder with three files on side ONE only answers true. This I/O runs while the
	 * node's monitor is held.
	 */
	public boolean hasChildren(final boolean wait) throws IOException, StructException {

		if (!wait && areFlagsSet(DO_RUN)) {
			return false;
		}

		synchronized (this) {

			final boolean hasNodes = hasChildren();
			if (hasNodes || containsPass(Pass.SCAN)) {
				return hasNodes;
			}

			if (wait) {
				final Set<Role> roles = sdModel.deltaDoc().roles();
				for (final Role role : roles) {
					if (getChildComparators(role, new NullProgressMonitor()).length > 0) {
						return true;
					}
				}
				return false;
			}

			return false;
		}
	}

    public boolean hasElements() {

        if (RoleArray.getValidElementCount(elements) > 0) {
            return true;
        }

        return false;
    }

	/**
	 * True when the last result had true conflicts here or when any descendant has them, found by
	 * recursing through the children.
	 */
	@Override
	public boolean hasTrueConflicts() {

		if (areFlagsSet(HAS_TRUE_CONFLICTS)) {
			return true;
		}

		if (!hasChildren()) {
			return false;
		}

		synchronized (this) {
			for (final IDiffNode child : children) {
				if (((IDiffNode) child).hasTrueConflicts()) {
					return true;
				}
			}
		}

		return false;
	}

    @Override
    public Image image(final Role role) {

        final IElement element = getElement(role);
        return element != null ? element.getImage() : null;
    }

    /**
     * Adds or removes this node as content change listener; elements that are not notifiers, and
     * null, are ignored.
     */
    private void installElementListeners(final IElement element, final boolean install) {

        if (install) {
            if (element instanceof IContentChangeNotifier) {
                ((IContentChangeNotifier) element).addContentChangeListener(this);
            }
        } else {
            if (element instanceof IContentChangeNotifier) {
                ((IContentChangeNotifier) element).removeContentChangeListener(this);
            }
        }
    }

	/**
	 * Structure nodes never report a conflict themselves.
	 */
	@Override
	public boolean isConflict() {

		if (isStructure()) {
			return false;
		}

        return super.isConflict();
    }

    @Override
    public boolean isExcluded() {
        return areFlagsSet(EXCLUDED);
    }

    @Override
    public boolean isExpanded() {
        return areFlagsSet(EXPANDED);
    }

    /**
     * Filtered out means excluded or matched by the model's node filters.
     */
    public boolean isFilteredOut() {

        if (!isExcluded() && !sdModel.nodeFilters().matches(this)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isSelected() {

        return areFlagsSet(SELECTED);
    }

	/**
	 * Both elements are cast to IResource. Directories and missing sides give false; otherwise the
	 * source must be strictly newer, so equal times also give false.
	 */
	@Override
	public boolean isSourceNewer(final Role srcRole, final Role dstRole) {

		final IResource src = (IResource) getElement(srcRole);
		final IResource dst = (IResource) getElement(dstRole);

		if (src == null || dst == null || src.isDirectory()
				|| dst.isDirectory()) {
			return false;
		}

		if (src.getLastModifiedTime() > dst.getLastModifiedTime()) {
			return true;
		}
		return false;
	}

	/**
	 * A node with children or with a structure element in any role counts as a structure; without
	 * a delta document, only the children count.
	 */
	@Override
	public boolean isStructure() {
		if (hasChildren()) {
			return true;
		}

        final IDeltaDoc doc = sdModel.deltaDoc();
		if (doc == null) {
			return false;
		}

        final Set<Role> roles = doc.roles();
		for (final Role role : roles) {
			if (getElement(role) instanceof IStruct) {
				return true;
			}
		}
		return false;
	}

    @Override
    public IStructDeltaModelImpl model() {
        return sdModel;
    }

    public IDiffNode next(final boolean leafOnly) {

        assert false;

        final IDiffNodeImpl parent = getParent();
        if (hasChildren() || parent == null) {
            if (children instanceof TreeSet) {
                return ((TreeSet<IDiffNode>) children).first();
            }
        }

        return parent.nextNode(this, leafOnly);
    }

    @Override
    public IDiffNode nextNode(final IDiffNode node, final boolean leafOnly) {

        IDiffNode next = null;
        if (children instanceof TreeSet) {
            next = ((TreeSet<IDiffNode>) children).higher(node);
        }

        if (next == null) {
            final IDiffNodeImpl parent = getParent();
            if (parent != null) {
                return parent.nextNode(this, leafOnly);
            }
        }

        return next;
    }

    private IPreferenceStore preferences() {

        return sdModel.deltaDoc().preferences();
    }

    /**
     * Subclasses override this to pair all children by equality instead of aligning them in order.
     */
    protected boolean preserveChildOrder() {
        return true;
    }

    public IDiffNode previous() {
        return null;
    }

    public IDiffNode previous(final boolean leafOnly) {

        assert false;

        final IDiffNodeImpl parent = getParent();
        if (parent != null) {
            IDiffNode previous = parent.previousNode(this, leafOnly);
            if (previous == null) {
                return parent;
            }

            final IDiffNode[] siblings = previous.getChildren(false);
            if (siblings.length > 0) {
                return siblings[siblings.length - 1];
            }

            return previous;
        }

        return this;
    }

    @Override
    public IDiffNode previousNode(final IDiffNode node, final boolean leafOnly) {

        IDiffNode previous = null;
        if (children instanceof TreeSet) {
            final NavigableSet<IDiffNode> _children = (NavigableSet<IDiffNode>) children;
            previous = _children.lower(node);
        }

        return previous;
    }

    /**
     * Clearing both bits makes run() execute the next scan and compare again.
     */
    private void removeAllPasses() {

        final boolean removed = setFlags(ALL_PASSES, false);
        if (LOG.isDebugEnabled()) {
            LOG.debug((removed ? "Remove all passes" : "All passes already removed") + " flags=0b" + Integer.toBinaryString(flags & 0xFF));
        }
	}

    /**
     * The list is checked first because it is null when it was never filled; removal uses the
     * list's equals lookup. Afterwards the model is fully updated, recompare clears this node's
     * passes, and resetResult applies an empty result and refolds the kinds of this node and its
     * ancestors before CHILDREN_CHANGED fires.
     */
    @Override
	public boolean removeChild(final IDiffNode childNode, final boolean recompare) {

		if (!hasChildren()) {
			return false;
		}

		synchronized (this) {
			if (!children.remove(childNode)) {
				return false;
			}
		}

		synchronized (childNode) {
			((DiffNode) childNode).parent = null;
		}

        sdModel.update(EnumSet.allOf(IStructDeltaModelImpl.Update.class));

        if (recompare) {
            removeAllPasses();
        }

        resetResult();
        fireEvent(DeltaModelEvent.Type.CHILDREN_CHANGED, this);
        return true;
    }

	/**
	 * Progress shows the URI for resources and the name otherwise. With delete, the element's
	 * parent, which must be an IEditableStruct, removes it; in every case the role slot holding
	 * this element is then cleared.
	 */
	@Override
	public boolean removeElement(final IStructElement element, final boolean delete,
            final boolean notify, final ISyncProgressMonitor spm)
			throws IOException {

		if (spm != null) {
			spm.subTask(element instanceof IResource ? ((IResource) element)
					.getUri() : element.getName());
		}

		if (delete) {
			((IEditableStruct) element.getParent()).deleteChild(element,
					notify, spm);
		}

        return RoleArray.removeObjectRef(elements, element);
    }

    private void removePass(final Pass pass) {

        Checker.notNull(pass, "pass");

        final boolean removed = setFlags(pass.flag, false);
        if (LOG.isDebugEnabled()) {
            LOG.debug((removed ? "Removed pass: " : "Pass already removed: ") + pass);
        }
    }

	/**
	 * Renames the element on its role's side and then re-pairs the parent's children. A sibling
	 * whose element on another side already has the new name is looked up. If this node still has
	 * elements on other sides, the renamed element leaves it and gets a node of its own unless
	 * such a sibling exists; if this node held only the renamed element and a sibling matched, the
	 * node is removed. The parent refreshes the affected elements and is resorted.
	 */
	@Override
	public void renameElement(final Role role, final String name)
			throws IOException {

		Capability.FOLDER_FILE_OPS.checkExecutableIO();

		if (role == null) {
			throw new NullPointerException("'role' cannot be null.");
		}

		if (name == null) {
			throw new NullPointerException("'name' cannot be null.");
		}

		final IStructElement element = getElement(role);
		if (element == null) {
			throw new IllegalArgumentException(
					"An element with the specified role does not exist.");
		}

		final Map<UriInfoKey, Object> uriProps = model().deltaDoc().uriInfo(
				role).properties();

		final IResource resource = (IResource) element;
		// An unchanged name returns before anything is renamed or any node is touched.
		if (name.equals(resource.getName())) {
			return;
		}

		resource.renameTo(name, uriProps, false);

		boolean createNode = false;
		// affected collects the renamed resource, this node's other-side elements and those of the
		// sibling found under the new name; the parent refreshes exactly these.
		final Set<IStructElement> affected = new HashSet<>();

        final Set<Role> others = Relation.others(role, sdModel.isThreeWay());

		IDiffNode dstNode = getParent().findNodeByElementName(
				resource.getName(), others);
		if (dstNode != null) {
            for (final Role other : others) {
				final IStructElement sameEl = dstNode.getElement(other);
				if (sameEl != null) {
					affected.add(sameEl);
				}
			}
		}

        for (final Role other : others) {
            final IStructElement otherElem = RoleArray.getObject(elements, other);
			if (otherElem != null) {
				affected.add(otherElem);
				createNode = true;
			}
		}

		affected.add(resource);

		IDiffNodeImpl parent = getParent();
		// For example, a two-way node holds REF a and ONE a, and REF is renamed to b. ONE a
		// remains, so REF leaves this node, which keeps ONE a. With no sibling named b on ONE, a
		// new node holding REF b and no ONE element is added before the parent update.
		if (createNode) {
            installElementListeners(element, false);
            RoleArray.removeObject(elements, role);
            RoleArray.removeObject(compars, role);

            if (dstNode == null) {
                final Map<Role, IStructElement> _elements = new EnumMap<>(Role.class);
                _elements.put(role, resource);
                for (final Role other : others) {
                    _elements.put(other, null);
                }

                parent.addChild(sdModel.createNode(_elements));
            }

			parent.update(affected, true);

		} else if (dstNode != null) {
			parent.removeChild(this, false);
			parent.update(affected, true);
		}

		parent.sort();
	}

	/**
	 * Applying an empty delta resets the kinds; DIFF_INFO_CHANGED fires only for the nodes that
	 * updateResult collects.
	 */
	private void resetResult() {
        final Set<IDiffNode> changes = updateResult(new ResourceDelta());
		if (!changes.isEmpty()) {
			fireEvent(DeltaModelEvent.Type.DIFF_INFO_CHANGED, changes.toArray(new IDiffNode[changes.size()]));
		}
	}

	/**
	 * Script-facing accessor: rejects a null role, a missing delta document and roles that are not
	 * part of this comparison, then casts the element to Resource, which gives null for an absent
	 * side.
	 */
	public Resource resource(final com.garmedor.script.Role role) throws NullPointerException, IllegalArgumentException {
        if (role == null) {
            throw new NullPointerException("'role' cannot be null.");
        }

        final IDeltaDoc dDoc = sdModel.deltaDoc();
        if (dDoc == null) {
            throw new IllegalStateException("No diff document (model disposed).");
        }

        if (!dDoc.roles().contains(role)) {
            final String msg = "Role.{0}  is not a valid role for this comparison.";
			throw new IllegalArgumentException(NLS.bind(msg, role));
		}

		return (Resource) getElement(role);
	}

    /**
     * Skips a pass that is already recorded. Updates are disabled around doRun, so content changes
     * during the pass are queued. The pass is recorded before updates are re-enabled, so a queued
     * change, which clears passes, forces a fresh run instead of being masked. A failure is stored
     * on the delta document's REF document and still counts as done; TooManyResourcesException
     * also cancels the monitor, and OutOfMemoryError is rethrown.
     */
    private void run(final Pass pass, final IProgressMonitor pm) {

		try {
			if (containsPass(pass)) {
				if (LOG.isInfoEnabled()) {
					LOG.info("Returning!: " + pass + "  done for "
							+ toString());
				}
				return;
			}

            // A missing delta document skips the pass without recording it, so a later call tries
            // again.
            final IDeltaDoc runDoc = sdModel.deltaDoc();
            if (runDoc == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("run(" + pass + "): no delta document, skipping " + toString());
                }
                return;
            }

            boolean noElements = true;
            final Set<Role> roles = runDoc.roles();
            for (final Role role : roles) {
                if (!StructDeltaModel.isNullElement(getElement(role))) {
                    noElements = false;
                    break;
                }
            }

            // A root without elements is left alone. Any other empty node is logged and trips an
            // assertion, but it still runs when assertions are off.
            if (noElements) {
                if (parent == null) {

                    return;
                }

                LOG.warn("Delta node with no elements: " + toString());
                assert false;
            }

			enableUpdate(false);
			try {
				doRun(pass, pm);
			} catch (final Throwable t) {
                final IDeltaDoc dDoc = sdModel.deltaDoc();
                final IDoc doc = dDoc != null ? dDoc.doc(0, Role.REF) : null;
                if (doc != null) {
                    doc.setUriInfoError(t);
				}

                if (t instanceof TooManyResourcesException) {
                    pm.setCanceled(true);
                } else if (t instanceof OutOfMemoryError) {
                    throw (Error) t;
                }
			} finally {
				addPass(pass);
				if (LOG.isInfoEnabled()) {
					if (pass == Pass.SCAN) {
						LOG.info(pass + " done for " + toStringElements());
					} else {
						LOG.info(pass + " done for " + toString());
					}
                }

                // Re-enabling applies the changes queued during the pass; a full refresh among
                // them clears the passes again.
                enableUpdate(true);
			}
        } finally {
            /**
             * Always drop the comparator cache, also on early return.
             */
            synchronized (compars) {
                comparCache = null;
            }
            releaseComparators();
        }
    }

    enum SearchBy {
        NAME, URI;
    }
    /**
     * Queues this node with the model's worker when SCAN is not done, and a waiting caller forces
     * the worker's third argument to true. A waiting caller also blocks when SCAN is done but
     * COMPARE is not, as long as a worker exists. Nothing happens for a missing or empty delta
     * document.
     */
    private void scan(final boolean wait, final boolean createNewJob) {

		boolean reallyWait = false;

        final IDeltaDoc scanDoc = sdModel.deltaDoc();
        if (scanDoc != null && !scanDoc.isEmpty()) {

            if (!containsPass(Pass.SCAN)) {
                final DiffNodeWorker worker = sdModel.getWorker();
                if (worker != null) {
                    worker.queue(this, true, wait ? true : createNewJob);
                    reallyWait = wait;
                }
            }

            if (wait && !reallyWait && !containsAllPasses()) {
                final DiffNodeWorker _worker = sdModel.getWorker();
                if (_worker != null) {
                    reallyWait = true;
                }
            }
        }

        if (reallyWait) {
            waitScanAndCompare();
        }
	}

    /**
     * Runs SCAN on the calling thread instead of the worker and returns the resulting children.
     */
    @Override
    public IDiffNode[] scan(IProgressMonitor pm) {

        run(Pass.SCAN, pm);
        return getChildren();
    }

    /**
     * Creates child nodes by pairing equal comparators of all roles, regardless of their order.
     */
	private int scanWithoutStrictOrder(final IProgressMonitor pm,
			final IStructComparator[] compars0, final IStructComparator[] compars1,
			final IStructComparator[] compars2, final boolean threeWay) {

		// Align filters claim their pairs first and null them out in the arrays, so the loops
		// below skip those entries.
		int nodeCount = applyAlignFilters(pm, compars0, compars1, compars2, threeWay);

		final int initialCapacity = compars0.length + compars1.length + compars2.length;

		/**
		 * A set with combined comparator elements; allows more convenient access when later looping.
		 */
		final Set<IStructComparator> allMaps = new LinkedHashSet<IStructComparator>(initialCapacity);

		// Each role maps a comparator to itself, so a lookup with an equal key from another role
		// returns this role's own instance. If a role holds two equal comparators, the later one
		// replaces the earlier, and only one node is made for them.
		final Map<IStructComparator, IStructComparator> map0 = new HashMap<>();
		for (final IStructComparator compar0 : compars0) {
			if (compar0 != null) {
				map0.put(compar0, compar0);
				allMaps.add(compar0);
			}
		}

		final Map<IStructComparator, IStructComparator> map1 = new HashMap<>();
		for (final IStructComparator compar1 : compars1) {
			if (compar1 != null) {
				map1.put(compar1, compar1);
				allMaps.add(compar1);
			}
		}

		final Map<IStructComparator, IStructComparator> map2 = new HashMap<>();
		for (final IStructComparator compar2 : compars2) {
			if (compar2 != null) {
				map2.put(compar2, compar2);
				allMaps.add(compar2);
			}
		}

		// One node per distinct key, in REF, ONE, TWO order: REF [a, b] and ONE [b, c] give the
		// nodes (a, none), (b, b) and (none, c). Cancellation stops node creation, but the nodes
		// made so far are kept and sorted.
		for (final IStructComparator key : allMaps) {
			if (pm != null && pm.isCanceled()) {
				break;
			}

			final IDiffNode node = createAndAddNode(map0.get(key), map1.get(key), map2.get(key), threeWay);
			if (node != null) {
				nodeCount++;
			}
		}

		// The children are sorted after each unordered pairing, which includes each differing
		// range of a strict scan.
		sort();

		final IStructComparator[][] comparsByRole = new IStructComparator[Role.count()][];
		comparsByRole[Role.REF.toInt()] = compars0;
		comparsByRole[Role.ONE.toInt()] = compars1;
		comparsByRole[Role.TWO.toInt()] = compars2;

        return nodeCount;
	}

	/**
	 * Aligns the role arrays with a range differencer. In each same range, entries are paired
	 * position by position; each differing range is copied out and paired by equality. For
	 * example, REF [a, b, c] and ONE [a, x, c] give (a, a), then (b, none) and (none, x) from the
	 * differing range, then (c, c), provided b and x compare unequal.
	 */
	private int scanWithStrictOrder(final IProgressMonitor pm,
			final IStructComparator[] compars0, final IStructComparator[] compars1,
			final IStructComparator[] compars2, final boolean threeWay) {

		final Map<Role, IRangeComparator> comparsAll = new EnumMap<>(Role.class);

		comparsAll.put(Role.REF, new ArrayComparator(compars0));
		comparsAll.put(Role.ONE, new ArrayComparator(compars1));
        if (threeWay) {
            comparsAll.put(Role.TWO, new ArrayComparator(compars2));
        }

		final RangeDiff[] deltas = new RangeDifferencer(preferences())
				.findAllDeltas(pm, comparsAll, RangeDifferencer.Target.LINES);

        int nodeCount = 0;

		for (final RangeDiff delta : deltas) {

			if (delta.isSame()) {
				// In a same range the runs are equal on every side, so ONE's length is the count
				// for all roles.
				final int compCount = delta.length1();
				final int start0 = delta.start0();
                final int start1 = delta.start1();
                final int start2 = delta.start2();

				for (int compIx = 0; compIx < compCount; compIx++) {

					final IStructComparator compar0 = compars0[start0 + compIx];
					final IStructComparator compar1 = compars1[start1 + compIx];
                    final IStructComparator compar2 = threeWay ? compars2[start2 + compIx] : null;

                    final IDiffNode node = createAndAddNode(compar0, compar1, compar2, threeWay);
                    if (node != null) {
                        nodeCount++;
					}
				}

			} else {
				// In the two-way case, TWO contributes the empty array.
				IStructComparator[] subCompars2;
                if (threeWay) {
                    subCompars2 = new IStructComparator[delta.length2()];
                    System.arraycopy(compars2, delta.start2(), subCompars2, 0, subCompars2.length);
                } else {
                    subCompars2 = StructComparator.EMPTY_ARRAY;
                }

				final IStructComparator[] subCompars0 = new IStructComparator[delta.length0()];
				System.arraycopy(compars0, delta.start0(), subCompars0, 0, subCompars0.length);

				final IStructComparator[] subCompars1 = new IStructComparator[delta.length1()];
				System.arraycopy(compars1, delta.start1(), subCompars1, 0, subCompars1.length);

				nodeCount += scanWithoutStrictOrder(pm, subCompars0, subCompars1, subCompars2, threeWay);
			}
		}

		return nodeCount;
	}

	/**
	 * Replaces all slots under the compars lock; null entries leave their slot empty, so
	 * getComparator may later rebuild them from the elements.
	 */
	@Override
	public void setComparators(final Map<Role, IStructComparator> compars) {

		synchronized (this.compars) {
			RoleArray.clearAll(this.compars, false);

			for (final Map.Entry<Role, IStructComparator> entry : compars.entrySet()) {
				final IStructComparator comparator = entry.getValue();
				if (comparator != null) {
					RoleArray.setObject(this.compars, entry.getKey(), comparator);
				}
			}
		}
	}

    /**
     * Setting the same instance again does nothing. Otherwise the listener moves to the new
     * element, and the role's comparator is dropped so that getComparator rebuilds it from the new
     * element.
     */
    @Override
    public void setElement(final Role role, final IStructElement element) {

        final IStructElement oldElement = RoleArray.getObject(elements, role);
        if (oldElement == element) {
            return;
        }

        installElementListeners(oldElement, false);
        RoleArray.setObject(elements, role, element);
        RoleArray.removeObject(compars, role);
		installElementListeners(element, true);
	}

	/**
	 * Roles absent from the map keep their current element.
	 */
	@Override
	public void setElements(final Map<Role, IStructElement> elements) {

		for (final Map.Entry<Role, IStructElement> entry : elements.entrySet()) {
			setElement(entry.getKey(), entry.getValue());
		}
    }

    /**
     * Excluding this node also excludes its structure elements.
     */
    @Override
	public void setExcluded(final boolean excluded) {

		setFlags(EXCLUDED, excluded);

		final Collection<IStructElement> list = RoleArray.getAll(elements);
		for (final IStructElement element : list) {
			if (element instanceof IStruct) {
				((IStruct) element).setExcluded(excluded);
			}
		}
	}

	/**
	 * Only a real change updates the model's expanded state and the viewable expansion and fires
	 * EXPANDED_CHANGED; setExpandedImpl sets the bit without any of this.
	 */
	@Override
	public void setExpanded(final boolean expanded) {

        if (setFlags(EXPANDED, expanded)) {
            sdModel.update(EnumSet.of(IStructDeltaModelImpl.Update.EXPANDED));
            sdModel.notifyViewableExpansionChanged(this);
            fireEvent(DeltaModelEvent.Type.EXPANDED_CHANGED, this);
        }
	}

    @Override
    public void setExpandedImpl(final boolean expanded) {
        setFlags(EXPANDED, expanded);
    }

    /**
     * Returns whether the byte changed: with EXPANDED already set, setFlags(EXPANDED, true) leaves
     * flags as they are and returns false.
     */
    private synchronized boolean setFlags(final byte flagsToSet, final boolean value) {

        final int oldFlags = flags;

        flags = BitUtil.setBits(flags, flagsToSet, value);
        if (oldFlags != flags) {
            return true;
        }

        return false;
    }

    @Override
    public void setSelected(final boolean selected) {
        setFlags(SELECTED, selected);
    }

    /**
     * Informs the model with notification, records this node as the old selection, then sets the
     * bit; the three-argument form lets the caller choose notification and does not record the old
     * selection.
     */
    @Override
    public void setSelected(final boolean selected, final boolean keep) {

        sdModel.select(this, selected, keep, true);
        sdModel.setOldSelected(this);
        setFlags(SELECTED, selected);
	}

	@Override
	public void setSelected(final boolean selected, final boolean keep, final boolean notify) {

        sdModel.select(this, selected, keep, notify);
        setFlags(SELECTED, selected);
    }

    /**
     * Children are reordered with the model's sorter under the lock, and not at all when there is
     * no sorter. The filtered view is then refreshed unless the StructDeltaModel suppresses that
     * refresh.
     */
    @Override
    public void sort() {

        if (!hasChildren()) {
            return;
        }

        final Comparator<IDiffNode> sorter = sdModel.getSorter();

        synchronized (this) {
            if (sorter != null) {
				Collections.sort(children, sorter);
			}
        }

        if (sdModel instanceof StructDeltaModel
                && ((StructDeltaModel) sdModel).suppressSortViewableRefresh()) {
            return;
        }

        sdModel.update(EnumSet.of(IStructDeltaModelImpl.Update.FILTERED));
    }

	/**
	 * Copies the source element into the destination side. When the source exists, this node and
	 * every ancestor lacking a destination element are gathered and then added top-down, so each
	 * parent exists on the destination before its child; ancestors are added shallow, and only
	 * this node is added deep, and moved with MOVE. A dry run only chains ADD infos. Without a
	 * source element, DELETE removes the destination element from its parent's destination
	 * element.
	 */
	@Override
	public SyncOpInfo syncElements(
			final Role src,
			final Role dst,
            final Set<IDiffNode.SyncAction> actions,
			final ISyncProgressMonitor spm,
			final IExceptionHandler exHandler) throws IOException {

        if (spm.isCanceled()) {
            return null;
        }

		IStructElement srcEl = getElement(src);
        final boolean dryRun = actions.contains(IDiffNode.SyncAction.DRY_RUN);

        SyncOpInfo opInfo = null;

		if (!StructDeltaModel.isNullElement(srcEl)) {

			/*
			 * Maps the source elements of this node and of its ancestors that
			 * have no destination element to their nodes, starting with this
			 * node.
			 */
            final Map<IStructElement, IDiffNode> el2node = new LinkedHashMap<>();
			el2node.put(srcEl, this);

			IDiffNode node = getParent();

			IStructElement dstEl = node.getElement(dst);
			// For example, a source a/b/c.txt with only a on the destination: the walk collects
			// c.txt and b and stops at a; b is then added under a, its node gets the new element,
			// and c.txt is added under it.
			while (StructDeltaModel.isNullElement(dstEl)) {
				el2node.put(node.getElement(src), node);
				node = node.getParent();
				dstEl = node.getElement(dst);
			}

			IDiffNode topNode = null;

			final List<Map.Entry<IStructElement, IDiffNode>> entries = new ArrayList<>(el2node.entrySet());
			for (int entryIx = entries.size() - 1; entryIx >= 0; entryIx--) {
				final Map.Entry<IStructElement, IDiffNode> entry = entries.get(entryIx);
				srcEl = entry.getKey();
				node = entry.getValue();

				if (LOG.isInfoEnabled()) {
					LOG.info("srcRole=" + src + "  & srcElement=" + srcEl
							+ "     belongs to node=" + node + "   this node:"
							+ this);
				}

                if (dryRun) {
                    opInfo = new SyncOpInfo(node, SyncOpInfo.Type.ADD, src, dst, opInfo);
                    continue;
                }

                final IDiffNode parentNode = node.getParent();

                dstEl = parentNode.getElement(dst);
                if (StructDeltaModel.isNullElement(dstEl)) {
					throw new IOException(NLS.bind(StructMsg.DiffNode_syncNoDstParent, srcEl));
                }
                final IEditableStruct dstParent = (IEditableStruct) dstEl;

                if (topNode == null) {
                    topNode = parentNode;
				}

                final boolean leaf = entryIx == 0;

                final boolean move = leaf && actions.contains(IDiffNode.SyncAction.MOVE);

                final boolean deep = leaf;
                // create comes from this node's added or deleted state and is passed unchanged for
                // every added ancestor.
                final boolean create = isAdded() || isDeleted();

                final IStructElement dstElement = dstParent.addChild(srcEl, create, deep, move, spm, exHandler);
                if (dstElement == null) {
                    if (spm.isCanceled()) {
                        return null;
					}

                    throw new IOException(NLS.bind(StructMsg.DiffNode_syncAddChildFailed, srcEl, dstParent));
                }

                // Storing the new element on the node lets the next, deeper entry find its
                // destination parent.
                node.setElement(dst, dstElement);

                if (move) {
                    node.setElement(src, null);
                }
			}

            // topNode is the parent of the topmost added node and stays null in a dry run, which
            // returns the chained infos. With RECOMPARE, the comparison reruns from topNode and
            // null is returned; otherwise an ADD info for topNode is returned.
            if (topNode != null) {
                if (actions.contains(IDiffNode.SyncAction.RECOMPARE)) {
                    final Set<IDiffNode> changes = new HashSet<>();
                    changes.add(topNode);
                    sdModel.recompare(changes, false);
                } else {
                    opInfo = new SyncOpInfo(topNode, SyncOpInfo.Type.ADD, src, dst);
                }
            }

        } else if (actions.contains(IDiffNode.SyncAction.DELETE)) {
            if (dryRun) {
                opInfo = new SyncOpInfo(this, SyncOpInfo.Type.DELETE, null, dst);
            } else {
                // The parent's destination element must be an IEditableStruct; the child is
                // deleted with notification on.
                final IEditableStruct dstParent = (IEditableStruct) getParent().getElement(dst);
                dstParent.deleteChild(getElement(dst), true, spm);
            }
		}

        return opInfo;
    }

    @Override
    public String toString() {

        if (isSame()) {
            return toStringElements();
        }
        return toStringElements() + ": " + super.toString();
	}

	/**
	 * For example, REF x and ONE y build ' { REF=x, ONE=y,'. The last comma is cut and a space
	 * added before the closing brace, giving ' { REF=x, ONE=y }'. With no elements there is no
	 * comma, and the result is ' {}'.
	 */
	private String toStringElements() {

		final StringBuilder sb = new StringBuilder();
		sb.append(" {");
		final String delimiter = ",";

        final Set<Role> roles = Relation.roles(isThreeWay());

        for (final Role role : roles) {
			final Object element = getElement(role);
			if (!StructDeltaModel.isNullElement(element)) {
				sb.append(' ').append(role).append('=').append(element)
						.append(delimiter);
			}
		}

		final int lastDelimiterIx = sb.lastIndexOf(delimiter);

		if (lastDelimiterIx > 0) {
			sb.setLength(lastDelimiterIx);
			sb.append(' ');
		}

		sb.append('}');

		return sb.toString();
    }

    /**
     * A null element asks for a full refresh; otherwise the element is wrapped in a one-element
     * set.
     */
    @Override
    public void update(final IStructElement change, final boolean now) {
        if (change == null) {
            update((Set<IStructElement>) null, now);
            return;
        }

		Set<IStructElement> changes = null;

        if (change != null) {
            changes = new HashSet<>(1);
            changes.add(change);
		}

		update(changes, now);
	}

	/**
	 * Applies the changes now when updating is enabled or now is set; otherwise they are merged
	 * into updates. A null or empty set while updating is disabled asks for a full refresh: updates
	 * becomes an empty set, which no later change narrows.
	 */
	@Override
	public void update(final Set<IStructElement> changes, final boolean now) {

        final Runnable[] async = new Runnable[1];

        try {
            // This fast path runs without the lock. The flag is checked again inside the lock
            // because enableUpdate may set it in between, and then the changes are applied
            // directly instead of being queued.
            if (areFlagsSet(CAN_UPDATE) || now) {
                update(changes, async);
                return;
            }

            boolean enabled;
            synchronized (this) {
                enabled = areFlagsSet(CAN_UPDATE);
                if (!enabled) {
                    // For example, starting from no queued set: {a} gives {a}, then {b} gives {a,
                    // b}, then a null set gives {}, and a later {c} leaves {} as the full refresh
                    // request.
                    if (changes == null || changes.isEmpty()) {
                        updates = new HashSet<>(0);
                        return;
                    }

                    if (updates == null) {
                        updates = new HashSet<>(changes.size());
                    } else if (updates.isEmpty()) {
                        return;
                    }
                    updates.addAll(changes);
                }
            }

            if (enabled) {
                update(changes, async);
            }

        } finally {
            // A child disposal deferred by the private update runs here on this thread, after the
            // new scan has been queued and the event fired, even when the update threw.
            if (async[0] != null) {
                async[0].run();
            }
        }
    }

    /**
     * Drops COMPARE and the queued set, then tries to refresh only the children matching the
     * changes, returning false if every change is handled. Otherwise, and for a null or empty set,
     * all children are disposed (through the runnable when one is given), comparators are cleared,
     * a new scan is queued without waiting and DIFF_INFO_CHANGED fires; true means this full
     * refresh happened.
     */
    private boolean update(final Set<IStructElement> changes,
			final Runnable[] runnable) {

        removePass(Pass.COMPARE);

        synchronized (this) {
            updates = null;
        }

        if (changes != null && !changes.isEmpty()) {
            if (updateChanges(changes)) {
                return false;
            }
        }

        if (runnable != null) {
            runnable[0] = disposeChildren(true);
        } else {
            disposeChildren(false);
        }

        RoleArray.clearAll(compars, false);
        scan(false, true);
        fireEvent(DeltaModelEvent.Type.DIFF_INFO_CHANGED, this);
        return true;
    }

    /**
     * Refreshes the child node that corresponds to the changed element: its
     * children are disposed and its elements are taken anew from the current
     * children of this node's elements.
     * @return false if no corresponding child node exists or the children could
     * not be read.
     */
    private boolean updateChange(final IStructElement change) {
        assert change != null && !StructDeltaModel.isNullElement(change);

        // Indexed by Role.toInt(); roles without a structure element stay null and are skipped
        // below.
        final IStructElement[][] childrenByRole = new IStructElement[Role.count()][];

        if (!hasChildren()) {
            return false;
        }

        /**
         * Only the node corresponding to the changed structure has its child nodes removed.
         */
        final IDiffNode node = findNode(change);
        if (node == null) {
            /**
             * The changed element may not be part of the model yet.
             */
            return false;
        }
        final DiffNode causeNode = (DiffNode) node;

        /**
         * Retrieve the children over all roles whose elements aren't null-elements. 
         */
        final Set<Role> roles = sdModel.deltaDoc().roles();
        // Current children are read for each role whose element is a structure. A read failure
        // returns false, leaving the cause node untouched, and so makes the caller do a full
        // refresh.
        for (final Role role : roles) {
            final IStructElement parent = getElement(role);
            if (DeltaModel.isNullElement(parent) || !(parent instanceof IStruct)) {
                continue;
            }

            try {
                childrenByRole[role.toInt()] = ((IStruct) parent).getChildren(null);

            } catch (final IOException ex) {

                LOG.error(null, ex);
                return false;
            }
		}

        boolean disposeCause = true;

        /**
         * Reassign the cause node's elements from the current children.
         */
        synchronized (causeNode) {

            causeNode.disposeChildren(false);

            // This clears this node's comparator slots, not the cause node's.
            RoleArray.clearAll(compars, false);

            for (int roleIx = 0; roleIx < childrenByRole.length; roleIx++) {
                final IStructElement[] children = childrenByRole[roleIx];

                if (children == null) {
                    continue;
                }

                final Role role = Role.fromInt(roleIx);

                // Per role, the cause node keeps the instance from the current children that
                // matches its old element, or the changed element when it had none for that role;
                // no match empties the role. For example, with REF children [x], ONE children [x]
                // and a change y on a node holding REF y and no ONE element, neither role finds y,
                // so the node is disposed.
                IStructElement child = causeNode.getElement(role);

                if (DeltaModel.isNullElement(child)) {
                    child = change;
                }

                final int childIx = ArrayUtil.indexOf(children, child);
                if (-1 == childIx) {
                    child = null;
                } else {
                    child = children[childIx];
                    disposeCause = false;
                }

                causeNode.setElement(role, child);
            }

            // If any role kept an element, the node is rescanned in the background and reported as
            // changed.
            if (!disposeCause) {
                causeNode.scan(false, true);
                causeNode.fireEvent(DeltaModelEvent.Type.DIFF_INFO_CHANGED, causeNode);
            }
        }

        // The node detaches without asking this node to recompare, and the children change is
        // fired here instead.
        if (disposeCause) {
            /*
             * None of the roles still contains the element.
             */
            causeNode.scan(false, true);
            causeNode.dispose(false);
            fireEvent(DeltaModelEvent.Type.CHILDREN_CHANGED, this);
		}

        return true;
    }

    /**
     * Null elements are skipped; the first change without a matching child ends with false, after
     * the earlier changes were already applied.
     */
    private boolean updateChanges(final Set<IStructElement> changes) {

        for (final IStructElement change : changes) {
            if (StructDeltaModel.isNullElement(change)) {
                continue;
            }

            if (updateChange(change)) {
                continue;
            }

            return false;
        }

        return true;
    }

    /**
     * Stores the result, then walks up from this node, refolding REF_ONE (and REF_TWO when
     * three-way) from the non-excluded children. Only SAME, or no counted children, gives SAME;
     * one non-same kind alone gives that kind; that kind plus SAME, or several kinds, give
     * CHANGED. For example, ADDED and ADDED give ADDED, while ADDED and SAME give CHANGED. Nodes
     * without children keep their kinds, and the walk stops at a node without a model.
     */
    private Set<IDiffNode> updateResult(final ResourceDelta result) {

        /**
         * The nodes in this set are the ones for which a CHANGED event with DIFF_INFO should be sent.
         */
        final Set<IDiffNode> changes = new HashSet<IDiffNode>();
        if (isOverallKind(result)) {
            changes.add(this);
        }

        // Kinds and the conflict bit come from the result first; the fold below may overwrite this
        // node's kinds when it has children.
        setKinds(result.getKinds());
        setFlags(HAS_TRUE_CONFLICTS, result.hasTrueConflicts);

        synchronized (this) {
            // Details are rebuilt empty and filled from the result's map; relations the result
            // lacks stay null.
            details = new DeltaNodeDetail[detailCount()];
            for (final Map.Entry<Relation, DeltaNodeDetail> entry : result.details.entrySet()) {
                final int relationIx = entry.getKey().toInt();
                details[relationIx] = entry.getValue();
            }
        }

        final boolean threeWay = isThreeWay();

        final Relation rel01 = Relation.REF_ONE;
        final Relation rel02 = threeWay ? Relation.REF_TWO : null;

        final Set<com.garmedor.script.Delta.Kind> kind01 = EnumSet.noneOf(com.garmedor.script.Delta.Kind.class);
        final Set<com.garmedor.script.Delta.Kind> kind02 = EnumSet.noneOf(com.garmedor.script.Delta.Kind.class);

        for (IDiffNode node = this; node != null; node = node.getParent()) {

            synchronized (node) {
                if (node.model() == null) {
                    break;
                }

                final IDiffNode[] children = node.getChildren();
                if (children.length == 0) {
                    continue;
                }

                kind01.clear();
                if (threeWay) {
                    kind02.clear();
                }

                for (final IDiffNode child : children) {
                    final Delta dChild = (Delta) child;

                    if (child.isExcluded()) {
                        continue;
                    }

                    kind01.add(dChild.getKind(rel01));
                    if (threeWay) {
                        kind02.add(dChild.getKind(rel02));
                    }
                }

                boolean same01 = false;
                if (kind01.contains(com.garmedor.script.Delta.Kind.SAME)) {
                    kind01.remove(com.garmedor.script.Delta.Kind.SAME);
                    same01 = true;
                }

                final Delta dNode = (Delta) node;
                // A node is added to changes whenever the fold is non-empty, even when its kind
                // stays the same; in the all-SAME case it is added only when its kind actually
                // changes.
                if (kind01.size() > 1) {
                    dNode.setKind(rel01, com.garmedor.script.Delta.Kind.CHANGED);
                    changes.add(node);

                } else if (kind01.size() == 1) {
                    final com.garmedor.script.Delta.Kind kind = same01 ? com.garmedor.script.Delta.Kind.CHANGED
                            : kind01.iterator().next();
                    dNode.setKind(rel01, kind);
                    changes.add(node);

                } else if (kind01.size() == 0) {
                    // contains only same child nodes
                    if (!dNode.isSame(rel01)) {
                        dNode.setKind(rel01, com.garmedor.script.Delta.Kind.SAME);
                        changes.add(node);
                    }
                }

                if (threeWay) {
                    boolean same02 = false;
                    if (kind02.contains(com.garmedor.script.Delta.Kind.SAME)) {
                        kind02.remove(com.garmedor.script.Delta.Kind.SAME);
                        same02 = true;
                    }

                    if (kind02.size() > 1) {
                        dNode.setKind(rel02, com.garmedor.script.Delta.Kind.CHANGED);
                        changes.add(node);

                    } else if (kind02.size() == 1) {
                        final com.garmedor.script.Delta.Kind kind = same02 ? com.garmedor.script.Delta.Kind.CHANGED
                                : kind02.iterator().next();
                        dNode.setKind(rel02, kind);
                        changes.add(node);

                    } else if (kind02.size() == 0) {
                        // contains only same child nodes
                        if (!dNode.isSame(rel02)) {
                            dNode.setKind(rel02, com.garmedor.script.Delta.Kind.SAME);
                            changes.add(node);
                        }
                    }
                }
            }
        }

        return changes;
    }

    /**
	 * Waits until both passes are done or the worker has finished its job.
	 */
	private void waitScanAndCompare() {

		boolean interrupted = false;
		synchronized (this) {
			try {
				// wait() releases the monitor so the worker can make progress. The loop wakes on
				// the notifyAll in disposeChildren or after the timeout and rechecks. An interrupt
				// is remembered and re-asserted on exit, but it does not end the loop.
				while ((!containsPass(Pass.SCAN) || !containsPass(Pass.COMPARE))
						&& sdModel != null) {
					final DiffNodeWorker worker = sdModel.getWorker();
					if (worker == null) {
						break;
					}

					if (worker.isJobDone()) {
						break;
					}

					try {
						wait(WAIT_SCAN_AND_COMPARE_TIMEOUT);
					} catch (final InterruptedException e) {
						interrupted = true;
					}
				}

			} finally {
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
