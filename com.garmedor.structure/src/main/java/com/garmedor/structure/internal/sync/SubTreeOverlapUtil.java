package com.garmedor.structure.internal.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Subtree-overlap helper for concurrent sync operations on the same session.
 *
 * <p>Given the {@link NodeRef} work footprints of two sync ops, classifies
 * whether their mutations would touch overlapping subtrees of the document.</p>
 *
 * <h2>Path semantics</h2>
 * Paths are relative strings using forward-slash segments. The tree root
 * carries the implicit path {@code ""}; segment-aware comparison
 * ({@link #pathsOverlapInSubtree(String, String)}) treats the empty
 * path as a parent-of-everything.
 *
 * <p>{@link #mutationFootprint(Collection)} selects refs by
 * {@link NodeRef#footprintRole()}.</p>
 */
public final class SubTreeOverlapUtil {

    public enum SubtreeOverlapKind {
        /** No overlapping mutations (or only one side mutates). */
        DISJOINT,
        /** Both footprints are read-only, so overlap is not a hazard. */
        SAFE_READ_ONLY,
        /** Overlapping mutations with the same write kind. */
        UNSAFE_MUTATION,
        /** Overlapping mutations with an unspecified role or differing write kinds. */
        AMBIGUOUS
    }

    public static final class OverlapDetail {
        private final SubtreeOverlapKind kind;
        private final String pathA;
        private final String pathB;

        OverlapDetail(final SubtreeOverlapKind kind, final String pathA, final String pathB) {
            this.kind = kind;
            this.pathA = pathA;
            this.pathB = pathB;
        }

        public SubtreeOverlapKind kind() { return kind; }

        public String pathA() { return pathA; }

        public String pathB() { return pathB; }
    }

    private SubTreeOverlapUtil() {
        // Utility class — no instances.
    }

    /**
     * Returns the canonical relative path of {@code path} — backslashes
     * turned into slashes, leading and trailing slashes trimmed. The empty
     * string represents the tree root.
     */
    public static String normalizePath(final String path) {
        // Both null and the empty string mean the tree root.
        if (path == null || path.isEmpty()) {
            return "";
        }
        // Backslashes are converted first, so the trims also strip Windows-style separators. For
        // example, "\a\b\" becomes "a/b". Interior repeats are kept: "a//b" stays as it is.
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * Returns {@code true} iff two relative paths refer to nodes whose
     * subtrees overlap. The comparison is segment-aware so that
     * {@code "RootTree"} and {@code "RootTreeInfo"} do NOT collide,
     * while the empty path (the implicit tree root) collides with
     * everything.
     *
     * <p>A {@code null} path is treated as the tree root and therefore
     * overlaps everything.</p>
     */
    public static boolean pathsOverlapInSubtree(final String rawA, final String rawB) {
        final String a = normalizePath(rawA);
        final String b = normalizePath(rawB);
        // After normalisation, "/a/" and "a" compare equal.
        if (a.equals(b)) {
            // Identical paths — same subtree.
            return true;
        }
        if (a.isEmpty() || b.isEmpty()) {
            // Tree root vs. any node — the root's subtree contains
            // every node by definition.
            return true;
        }
        // Segment-aware: prefix match only at a '/' boundary.
        return b.startsWith(a + "/")
            || a.startsWith(b + "/");
    }

    /**
     * Collapses a work footprint into the refs that can cause mutation:
     * write, delete and UNSPECIFIED roles. Read roles are ignored;
     * UNSPECIFIED stays inside so callers remain conservative.
     */
    public static List<NodeRef> mutationFootprint(final Collection<NodeRef> work) {
        // Both null and empty input give an empty, unmodifiable list.
        if (work == null || work.isEmpty()) {
            return Collections.emptyList();
        }
        final List<NodeRef> out = new ArrayList<NodeRef>();
        for (final NodeRef ref : work) {
            // Null refs are skipped rather than failing.
            if (ref == null) {
                continue;
            }
            final FootprintRole role = ref.footprintRole();
            if (role.isWriteFootprint() || role.isDeleteFootprint()
                    || role == FootprintRole.UNSPECIFIED) {
                out.add(ref);
            }
        }
        return Collections.unmodifiableList(out);
    }

    /** True iff the footprint contains no mutation-relevant refs. */
    public static boolean isReadOnlyFootprint(final Collection<NodeRef> work) {
        return mutationFootprint(work).isEmpty();
    }

    public static OverlapDetail classifySubtreeOverlap(final Collection<NodeRef> a,
                                                       final Collection<NodeRef> b) {
        final List<NodeRef> mutA = mutationFootprint(a);
        final List<NodeRef> mutB = mutationFootprint(b);
        // When neither side mutates, paths are not compared at all, so even identical paths give
        // SAFE_READ_ONLY.
        if (mutA.isEmpty() && mutB.isEmpty()) {
            // Read/read is safe even on overlapping paths.
            return new OverlapDetail(SubtreeOverlapKind.SAFE_READ_ONLY, null, null);
        }
        // When only one side mutates, the result is DISJOINT without comparing paths, so a reader
        // against a writer is never a hazard here.
        if (mutA.isEmpty() || mutB.isEmpty()) {
            return new OverlapDetail(SubtreeOverlapKind.DISJOINT, null, null);
        }

        // The first overlapping pair decides: an unspecified role anywhere or
        // differing write kinds give AMBIGUOUS, otherwise UNSAFE_MUTATION.
        boolean unspecified = false;
        // The flag covers whole footprints, not just the overlapping pair. An UNSPECIFIED ref on
        // an unrelated path still turns any overlap into AMBIGUOUS.
        for (final NodeRef ref : mutA) {
            if (ref.footprintRole() == FootprintRole.UNSPECIFIED) {
                unspecified = true;
            }
        }
        for (final NodeRef ref : mutB) {
            if (ref.footprintRole() == FootprintRole.UNSPECIFIED) {
                unspecified = true;
            }
        }
        // Pairs are checked in iteration order, so the first overlapping pair found supplies the
        // returned paths. The cost is proportional to the size of mutA times the size of mutB.
        for (final NodeRef ra : mutA) {
            for (final NodeRef rb : mutB) {
                if (pathsOverlapInSubtree(ra.path(), rb.path())) {
                    if (unspecified || mixedWriteKinds(ra.footprintRole(), rb.footprintRole())) {
                        return new OverlapDetail(SubtreeOverlapKind.AMBIGUOUS,
                                normalizePath(ra.path()), normalizePath(rb.path()));
                    }
                    return new OverlapDetail(SubtreeOverlapKind.UNSAFE_MUTATION,
                            normalizePath(ra.path()), normalizePath(rb.path()));
                }
            }
        }
        return new OverlapDetail(SubtreeOverlapKind.DISJOINT, null, null);
    }

    /**
     * Returns {@code true} iff a pair of work footprints has overlapping
     * mutations, i.e. {@link #classifySubtreeOverlap} yields
     * {@link SubtreeOverlapKind#UNSAFE_MUTATION} or
     * {@link SubtreeOverlapKind#AMBIGUOUS}. Read-only footprints never
     * overlap.
     */
    public static boolean hasUnsafeSubtreeOverlap(final Collection<NodeRef> a,
                                                  final Collection<NodeRef> b) {
        final SubtreeOverlapKind kind = classifySubtreeOverlap(a, b).kind();
        return kind == SubtreeOverlapKind.UNSAFE_MUTATION
                || kind == SubtreeOverlapKind.AMBIGUOUS;
    }

    /**
     * Returns the first op holding an admission slot whose affected work
     * unsafely overlaps {@code incoming}, or {@code null} if there is none.
     */
    public static ISyncOperation findSubtreeBlocker(final Collection<NodeRef> incoming,
                                                    final Iterable<? extends ISyncOperation> activeOps) {
        if (incoming == null || activeOps == null) {
            return null;
        }
        for (final ISyncOperation active : activeOps) {
            // Ops that do not hold an admission slot cannot block and are skipped.
            if (active == null || !active.state().holdsAdmissionSlot()) {
                continue;
            }
            if (hasUnsafeSubtreeOverlap(incoming, active.affectedWork())) {
                return active;
            }
        }
        return null;
    }

    public static String formatOverlapForLog(final Collection<NodeRef> a,
                                              final Collection<NodeRef> b) {
        final OverlapDetail detail = classifySubtreeOverlap(a, b);
        // A null pathA means no overlapping pair was found, so the log shows only the kind name,
        // such as "DISJOINT". Overlapping paths "a/b" and "a" render as "a/b~a".
        if (detail.pathA() == null) {
            return detail.kind().name();
        }
        if (detail.pathB() == null || detail.pathA().equals(detail.pathB())) {
            return detail.pathA();
        }
        return detail.pathA() + "~" + detail.pathB();
    }

    private static boolean mixedWriteKinds(final FootprintRole a, final FootprintRole b) {
        // Only two write roles count as mixed. A write against a delete is not mixed, so it gives
        // UNSAFE_MUTATION unless an UNSPECIFIED role is present.
        if (!a.isWriteFootprint() || !b.isWriteFootprint()) {
            return false;
        }
        return a != b;
    }
}
