package com.garmedor.structure.internal.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Role-aware helpers for {@link NodeRef} footprints.
 */
public final class FootprintUtil {

    private FootprintUtil() {
    }

    /**
     * Result of comparing two operations' footprints by role (see
     * {@link #classifyOverlap(Collection, Collection)}).
     */
    public enum OverlapKind {
        /** No shared paths. */
        DISJOINT,
        /** Overlap is read/read only. */
        SAFE_READ_READ,
        /** At least one write/delete role pair overlaps on the same path. */
        UNSAFE_MUTATION,
        /**
         * Overlap without a clear read/read or mutation classification (e.g., mixed write
         * kinds, or unspecified roles on a shared path).
         */
        AMBIGUOUS
    }

    /**
     * @param work nullable footprint from an operation or request
     * @return unmodifiable list of non-null refs with a write-footprint role; empty if none
     */
    public static List<NodeRef> writeFootprint(final Collection<NodeRef> work) {
        return filter(work, FootprintRole::isWriteFootprint);
    }

    /**
     * @param work nullable footprint
     * @return unmodifiable list of non-null refs with {@link FootprintRole#READ_SOURCE}
     */
    public static List<NodeRef> readFootprint(final Collection<NodeRef> work) {
        return filter(work, FootprintRole::isReadFootprint);
    }

    /**
     * @param work nullable footprint
     * @return unmodifiable list of non-null refs with {@link FootprintRole#DELETE_TARGET}
     */
    public static List<NodeRef> deleteFootprint(final Collection<NodeRef> work) {
        return filter(work, FootprintRole::isDeleteFootprint);
    }

    /**
     * @return {@code true} iff any non-null ref has a role that
     *         {@link FootprintRole#isWriteFootprint() isWriteFootprint() is true}
     */
    public static boolean hasWriteTargets(final Collection<NodeRef> work) {
        // A null footprint returns false, and null refs are skipped.
        if (work == null) {
            return false;
        }
        for (final NodeRef ref : work) {
            if (ref != null && ref.footprintRole().isWriteFootprint()) {
                return true;
            }
        }
        return false;
    }

    /** @return {@code true} iff any non-null ref uses {@link FootprintRole#UNSPECIFIED} */
    public static boolean hasUnspecifiedRole(final Collection<NodeRef> work) {
        if (work == null) {
            return false;
        }
        for (final NodeRef ref : work) {
            if (ref != null && ref.footprintRole() == FootprintRole.UNSPECIFIED) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return {@code true} if {@code a} and {@code b} share any path in their
     *         {@link #writeFootprint(Collection)} subsets (empty sets never overlap)
     */
    public static boolean overlapsWriteTargets(final Collection<NodeRef> a, final Collection<NodeRef> b) {
        return sharedPaths(FootprintUtil.writeFootprint(a), FootprintUtil.writeFootprint(b));
    }

    /**
     * @return {@code true} if {@code a} and {@code b} share any path in their
     *         {@link #readFootprint(Collection)} subsets
     */
    public static boolean overlapsReadTargets(final Collection<NodeRef> a, final Collection<NodeRef> b) {
        return sharedPaths(FootprintUtil.readFootprint(a), FootprintUtil.readFootprint(b));
    }

    /**
     * Classifies footprint overlap by the roles found on shared paths.
     */
    public static OverlapKind classifyOverlap(final Collection<NodeRef> a, final Collection<NodeRef> b) {
        // Null or empty on either side is DISJOINT, never AMBIGUOUS.
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
            return OverlapKind.DISJOINT;
        }
        // Shared paths are found by comparing path strings only. Roles are checked afterwards, and
        // only on those paths.
        final Set<String> shared = sharedPathSet(a, b);
        if (shared.isEmpty()) {
            return OverlapKind.DISJOINT;
        }

        boolean anyWriteA = false;
        boolean anyWriteB = false;
        boolean anyDeleteA = false;
        boolean anyDeleteB = false;
        boolean anyReadA = false;
        boolean anyReadB = false;
        boolean mixedWriteKinds = false;
        // Collects distinct write roles from both sides. For example, MIRROR_WRITE in a plus
        // UPDATE_WRITE in b gives size 2.
        final Set<FootprintRole> writeKindsOnShared = new HashSet<>();
        final Set<String> mutatedA = new HashSet<>();
        final Set<String> mutatedB = new HashSet<>();

        for (final NodeRef ref : a) {
            // Only refs on shared paths count, so a write on a path the other side does not touch
            // does not make the overlap unsafe.
            if (ref == null || !shared.contains(ref.path())) {
                continue;
            }
            if (ref.footprintRole().isWriteFootprint()) {
                writeKindsOnShared.add(ref.footprintRole());
            }
            anyWriteA |= ref.footprintRole().isWriteFootprint();
            anyDeleteA |= ref.footprintRole().isDeleteFootprint();
            anyReadA |= ref.footprintRole().isReadFootprint();
            if (ref.footprintRole().isWriteFootprint() || ref.footprintRole().isDeleteFootprint()) {
                mutatedA.add(ref.path());
            }
        }
        for (final NodeRef ref : b) {
            if (ref == null || !shared.contains(ref.path())) {
                continue;
            }
            if (ref.footprintRole().isWriteFootprint()) {
                writeKindsOnShared.add(ref.footprintRole());
            }
            anyWriteB |= ref.footprintRole().isWriteFootprint();
            anyDeleteB |= ref.footprintRole().isDeleteFootprint();
            anyReadB |= ref.footprintRole().isReadFootprint();
            if (ref.footprintRole().isWriteFootprint() || ref.footprintRole().isDeleteFootprint()) {
                mutatedB.add(ref.path());
            }
        }
        if (writeKindsOnShared.size() > 1) {
            mixedWriteKinds = true;
        }

        // A write or delete on both sides of the same path is unsafe. A mutation on one side against
        // reads only on the other is not matched here and ends as AMBIGUOUS.
        if (!Collections.disjoint(mutatedA, mutatedB)) {
            return OverlapKind.UNSAFE_MUTATION;
        }
        // UNSPECIFIED refs set no flag. So they neither prevent nor cause this result when both
        // sides also read the shared path.
        if (anyReadA && anyReadB && !anyWriteA && !anyWriteB && !anyDeleteA && !anyDeleteB) {
            return OverlapKind.SAFE_READ_READ;
        }
        if (!mixedWriteKinds && (!anyWriteA || !anyWriteB)) {
            return OverlapKind.AMBIGUOUS;
        }
        return OverlapKind.AMBIGUOUS;
    }

    /**
     * @return refs grouped by role, sorted by path within each group.
     *         Null input returns an empty map.
     */
    public static Map<FootprintRole, List<NodeRef>> groupedByRole(final Collection<NodeRef> work) {
        final Map<FootprintRole, List<NodeRef>> map = new EnumMap<>(FootprintRole.class);
        if (work == null) {
            return Collections.unmodifiableMap(map);
        }
        for (final NodeRef ref : work) {
            if (ref == null) {
                continue;
            }
            map.computeIfAbsent(ref.footprintRole(), k -> new ArrayList<>()).add(ref);
        }
        for (final List<NodeRef> list : map.values()) {
            // String.compareTo gives case-sensitive ordering by UTF-16 code unit.
            list.sort((x, y) -> x.path().compareTo(y.path()));
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * @return counts per {@link FootprintRole} in the footprint (zero entries included for all
     *         roles)
     */
    public static Map<FootprintRole, Integer> roleCounts(final Collection<NodeRef> work) {
        final Map<FootprintRole, Integer> counts = new EnumMap<>(FootprintRole.class);
        // Seeding every role with 0 keeps counts.get(r) non-null in the increment below.
        for (final FootprintRole r : FootprintRole.values()) {
            counts.put(r, 0);
        }
        if (work != null) {
            for (final NodeRef ref : work) {
                if (ref == null) {
                    continue;
                }
                final FootprintRole r = ref.footprintRole();
                counts.put(r, counts.get(r) + 1);
            }
        }
        return Collections.unmodifiableMap(counts);
    }

    private static List<NodeRef> filter(
        final Collection<NodeRef> work,
        final Predicate<FootprintRole> predicate) {

        // Null or empty input returns the shared immutable empty list.
        if (work == null || work.isEmpty()) {
            return Collections.emptyList();
        }
        final List<NodeRef> out = new ArrayList<>();
        for (final NodeRef ref : work) {
            if (ref == null) {
                continue;
            }
            if (predicate.test(ref.footprintRole())) {
                out.add(ref);
            }
        }
        return Collections.unmodifiableList(out);
    }

    private static boolean sharedPaths(final List<NodeRef> a, final List<NodeRef> b) {
        return !sharedPathSet(a, b).isEmpty();
    }

    private static Set<String> sharedPathSet(final Collection<NodeRef> a, final Collection<NodeRef> b) {
        final Set<String> pathsA = paths(a);
        final Set<String> pathsB = paths(b);
        // A LinkedHashSet keeps a's path order in the result. An empty side gives an empty set.
        final Set<String> shared = new LinkedHashSet<>(pathsA);
        shared.retainAll(pathsB);
        return shared;
    }

    /**
     * Duplicate paths collapse into one entry, and null refs are skipped.
     */
    private static Set<String> paths(final Collection<NodeRef> work) {
        final Set<String> paths = new LinkedHashSet<>();
        if (work == null) {
            return paths;
        }
        for (final NodeRef ref : work) {
            if (ref != null) {
                paths.add(ref.path());
            }
        }
        return paths;
    }
}
