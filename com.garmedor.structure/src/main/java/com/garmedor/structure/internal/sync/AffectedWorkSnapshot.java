/*
 * Builds the conservative footprint of a sync operation as a sorted list of NodeRef entries, each
 * a compare session, a canonical node path and a FootprintRole. Its three entry points take nodes
 * from the UI sync model, a plain set of diff nodes, or a script synchronize call, and map each
 * sync kind to write, delete and read roles. Every node passes through canonicalPath, which skips
 * nodes that are disposed or unnamed. The collected refs go into an insertion-ordered set and are
 * then sorted by NodeRef.CANONICAL_ORDER into an unmodifiable list.
 */
package com.garmedor.structure.internal.sync;

import com.garmedor.DeltaModel;
import com.garmedor.IStructElement;
import com.garmedor.Relation;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.script.Delta;
import com.garmedor.script.Role;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.internal.SyncOp;
import com.garmedor.structure.internal.ui.SyncModel;
import com.garmedor.structure.ui.actions.ElementWorkbenchAdapter;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Conservative affected-work footprint of a sync operation, as canonically ordered node refs. */
public final class AffectedWorkSnapshot {

    private static final Logger LOG = LoggerFactory.getLogger(AffectedWorkSnapshot.class);

    private AffectedWorkSnapshot() {}

    /**
     * Builds a canonical snapshot from {@link SyncOp}-derived nodes. Missing session or nodes →
     * empty snapshot.
     */
    public static List<NodeRef> fromSyncNodes(
        final CompareSessionId sid,
        final SyncOp syncOp,
        final Role src,
        final Role dst,
        final SyncModel.SyncNodes nodes) {
        if (sid == null || nodes == null) return Collections.emptyList();
        final LinkedHashSet<NodeRef> refs = new LinkedHashSet<>();
        // Any sync kind without a case below adds no refs and yields an empty snapshot.
        switch (syncOp) {
            case COPY:
            case MOVE:
                addCopyMoveFootprint(refs, sid, nodes.nodes);
                break;
            case DELETE:
                addNodes(refs, sid, elementsToNodes(nodes.elements), FootprintRole.DELETE_TARGET);
                break;
            case MIRROR:
                // Mirror writes every node newer on either side plus added nodes, deletes
                // toDelete, and reads only the three written batches.
                addNodes(refs, sid, nodes.newerIn0, FootprintRole.MIRROR_WRITE);
                addNodes(refs, sid, nodes.newerIn1, FootprintRole.MIRROR_WRITE);
                addNodes(refs, sid, nodes.added, FootprintRole.MIRROR_WRITE);
                addNodes(refs, sid, nodes.toDelete, FootprintRole.DELETE_TARGET);
                addReadSourceForBatch(refs, sid, nodes.newerIn0);
                addReadSourceForBatch(refs, sid, nodes.newerIn1);
                addReadSourceForBatch(refs, sid, nodes.added);
                break;
            case UPDATE:
                // With neither role given, all four batches become update writes; with a role
                // given, only nodes newer in side 1 and added nodes are written. In both cases
                // read sources come only from newerIn1 and added.
                if (src == null && dst == null) {
                    addNodes(refs, sid, nodes.newerIn1, FootprintRole.UPDATE_WRITE);
                    addNodes(refs, sid, nodes.added, FootprintRole.UPDATE_WRITE);
                    addNodes(refs, sid, nodes.newerIn0, FootprintRole.UPDATE_WRITE);
                    addNodes(refs, sid, nodes.deleted, FootprintRole.UPDATE_WRITE);
                } else {
                    addNodes(refs, sid, nodes.newerIn1, FootprintRole.UPDATE_WRITE);
                    addNodes(refs, sid, nodes.added, FootprintRole.UPDATE_WRITE);
                }
                addReadSourceForBatch(refs, sid, nodes.newerIn1);
                addReadSourceForBatch(refs, sid, nodes.added);
                break;
            default:
                break;
        }
        return finalizeSnapshot(sid, refs);
    }

    /** Snapshot of the given diff nodes as delete targets. */
    public static List<NodeRef> fromDiffNodes(final CompareSessionId sid, final Set<IDiffNode> nodes) {
        // An empty node set returns an empty list early, without building a set.
        if (sid == null || nodes == null || nodes.isEmpty()) return Collections.emptyList();
        final LinkedHashSet<NodeRef> refs = new LinkedHashSet<>();
        addNodes(refs, sid, nodes, FootprintRole.DELETE_TARGET);
        return finalizeSnapshot(sid, refs);
    }

    /**
     * Affected-work snapshot for the script {@code synchronize} verb on {@code sid}. Missing session
     * or model → empty snapshot.
     */
    public static List<NodeRef> forScriptSynchronize(
        final StructDeltaModel model,
        final CompareSessionId sid,
        final com.garmedor.script.SyncOp syncOp,
        final Set<IDiffNode> nodes,
        final Role src,
        final Role dst) {
        if (sid == null || model == null) return Collections.emptyList();
        final LinkedHashSet<NodeRef> refs = new LinkedHashSet<>();
        switch (syncOp) {
            case COPY:
            case MOVE:
                if (nodes != null) addCopyMoveFootprint(refs, sid, nodes);
                break;
            case MIRROR: {
                // Missing nodes leave the snapshot empty for MIRROR, and likewise for COPY, MOVE
                // and UPDATE.
                if (nodes == null) break;
                final Set<IDiffNode> deltas =
                    model.getDeltasOfKindsForRelation(nodes, EnumSet.of(Delta.Kind.CHANGED, Delta.Kind.ADDED),
                        Relation.fromRoles(src, dst));
                addNodes(refs, sid, deltas, FootprintRole.MIRROR_WRITE);
                addReadSourceForBatch(refs, sid, deltas);
                // Nodes only dst holds become delete targets only and add no read source.
                final Set<IDiffNode> orphans = model.getDeltasOfKindsForRelation(nodes,
                    EnumSet.of(Delta.Kind.DELETED), Relation.fromRoles(src, dst));
                addNodes(refs, sid, orphans, FootprintRole.DELETE_TARGET);
                break;
            }
            case SYNC: {
                final LinkedHashSet<IDiffNode> eligibles = new LinkedHashSet<>();
                // SYNC still runs when nodes is null, because the helper then falls back to the
                // selection or to all deltas.
                addSyncNonConflictEligibles(model, eligibles, nodes);
                addNodes(refs, sid, eligibles, FootprintRole.SYNC_MERGE);
                break;
            }
            case UPDATE: {
                if (nodes == null) break;
                // Newer nodes and added nodes are each marked as update writes and also as read
                // sources.
                final Set<IDiffNode> newer = model.getNewer(nodes, src, dst);
                addNodes(refs, sid, newer, FootprintRole.UPDATE_WRITE);
                addReadSourceForBatch(refs, sid, newer);
                final Set<IDiffNode> added =
                    model.getDeltasOfKindsForRelation(nodes, EnumSet.of(Delta.Kind.ADDED), Relation.fromRoles(src, dst));
                addNodes(refs, sid, added, FootprintRole.UPDATE_WRITE);
                addReadSourceForBatch(refs, sid, added);
                break;
            }
            default:
                break;
        }
        return finalizeSnapshot(sid, refs);
    }

    private static void addCopyMoveFootprint(
        final LinkedHashSet<NodeRef> refs, final CompareSessionId sid, final Set<IDiffNode> nodes) {
        if (nodes == null) return;
        for (final IDiffNode node : nodes) {
            final String path = canonicalPath(node);
            // Nodes with no canonical path are skipped. Each remaining node is both read and
            // written, so it gets two refs for the same path.
            if (path == null) continue;
            refs.add(NodeRef.of(sid, path, FootprintRole.READ_SOURCE));
            refs.add(NodeRef.of(sid, path, FootprintRole.WRITE_TARGET));
        }
    }

    private static void addReadSourceForBatch(
        final LinkedHashSet<NodeRef> refs, final CompareSessionId sid, final Set<IDiffNode> nodes) {
        if (nodes == null) return;
        for (final IDiffNode node : nodes) {
            final String path = canonicalPath(node);
            if (path == null) continue;
            final NodeRef read = NodeRef.of(sid, path, FootprintRole.READ_SOURCE);
            // A path already read by an earlier batch keeps its single READ_SOURCE ref.
            if (!refs.contains(read)) refs.add(read);
        }
    }

    private static void addNodes(
        final LinkedHashSet<NodeRef> refs,
        final CompareSessionId sid,
        final Iterable<IDiffNode> nodes,
        final FootprintRole role) {
        if (nodes == null) return;
        for (final IDiffNode node : nodes) {
            final String path = canonicalPath(node);
            if (path != null) refs.add(NodeRef.of(sid, path, role));
        }
    }

    private static Set<IDiffNode> elementsToNodes(final Set<ElementWorkbenchAdapter> elements) {
        final LinkedHashSet<IDiffNode> nodes = new LinkedHashSet<>();
        if (elements == null) return nodes;
        for (final ElementWorkbenchAdapter adapter : elements) {
            // Adapters that are null or carry no node are dropped.
            if (adapter != null && adapter.node != null) nodes.add(adapter.node);
        }
        return nodes;
    }

    /**
     * Collects changed leaf nodes for the SYNC footprint; without given nodes it uses the selection,
     * and without a selection all deltas.
     */
    private static void addSyncNonConflictEligibles(
        final IStructDeltaModel model, final LinkedHashSet<IDiffNode> union, final Set<IDiffNode> nodes) {
        List<IDiffNode> selected;
        if (nodes != null && !nodes.isEmpty()) selected = new ArrayList<>(nodes);
        else selected = model.getSelected();
        // This fallback also runs after an empty selection, so a SYNC with no given nodes and no
        // selection covers every delta.
        if (selected.isEmpty()) selected = model.getAllDeltas();
        for (final IDiffNode n : selected) {
            if (n == null || n.isDisposed()) continue;
            try {
                // Only changed leaves qualify; an exception while checking a node just excludes
                // that node.
                if (n.isSame() || n.hasChildren()) continue;
            } catch (final Exception ignored) {
                continue;
            }
            union.add(n);
        }
    }

    public static String canonicalPath(final IDiffNode node) {
        if (node == null || node.isDisposed()) return null;
        final List<String> segments = new ArrayList<>();
        IDiffNode current = node;
        // The walk stops at the node with no parent, so the root's own name never appears in the
        // path. A root node therefore yields an empty path, not null.
        while (current != null && current.getParent() != null) {
            final String segment = segmentName(current);
            // One unnamed node anywhere in the chain makes the whole path null.
            if (segment == null) return null;
            segments.add(segment);
            current = current.getParent();
        }
        // Segments are collected from the leaf upward. For leaf b under a under the root, the
        // collected list [b, a] reverses to "a/b".
        Collections.reverse(segments);
        return normalizePath(String.join("/", segments));
    }

    public static String normalizePath(final String path) {
        if (path == null || path.isEmpty()) return "";
        // Example: "\a//b/" becomes "/a//b/", then "/a/b/" after collapsing slashes, then "a/b"
        // after trimming both ends; "/" alone becomes "".
        String p = path.replace('\\', '/');
        while (p.contains("//")) p = p.replace("//", "/");
        if (p.startsWith("/")) p = p.substring(1);
        if (p.endsWith("/") && p.length() > 1) p = p.substring(0, p.length() - 1);
        return p;
    }

    private static String segmentName(final IDiffNode node) {
        // Names are tried in the order REF, ONE, TWO; the first non-empty name wins and is itself
        // normalised.
        for (final Role role : new Role[] {Role.REF, Role.ONE, Role.TWO}) {
            final IStructElement el = node.getElement(role);
            if (DeltaModel.isNullElement(el)) continue;
            final String name = el.getName();
            if (name != null && !name.isEmpty()) return normalizePath(name);
        }
        return null;
    }

    private static List<NodeRef> finalizeSnapshot(
        final CompareSessionId sid, final LinkedHashSet<NodeRef> refs) {
        if (refs.isEmpty()) return Collections.emptyList();
        // A single ref needs no sorting.
        if (refs.size() <= 1) return Collections.unmodifiableList(new ArrayList<>(refs));
        // The TreeSet orders refs by the canonical comparator and keeps only one of any refs that
        // compare as equal.
        final TreeSet<NodeRef> sorted = new TreeSet<>(NodeRef.CANONICAL_ORDER);
        sorted.addAll(refs);
        return Collections.unmodifiableList(new ArrayList<>(sorted));
    }
}
