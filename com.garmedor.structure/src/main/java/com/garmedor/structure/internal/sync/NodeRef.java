package com.garmedor.structure.internal.sync;

import java.util.Comparator;
import java.util.Objects;

/**
 * Immutable reference to a work unit that a sync operation intends to affect. Identifies
 * the node by {@link CompareSessionId}, a path and a {@link FootprintRole}.
 */
public final class NodeRef {

    /**
     * Deterministic ordering by path, then by footprint role name. "/tmp/foo" sorts before
     * "/tmp/foo/bar", which sorts before "/tmp/foo/baz".
     */
    public static final Comparator<NodeRef> CANONICAL_ORDER = Comparator
            .comparing(NodeRef::path)
            .thenComparing(r -> r.footprintRole().name());

    /**
     * equals covers session, path and role, but CANONICAL_ORDER ignores the session. Refs from
     * different sessions with the same path and role therefore compare as 0 while being unequal,
     * and collapse into one entry in a set sorted by that order.
     */
    private final CompareSessionId compareSessionId;
    private final String path;
    private final FootprintRole footprintRole;

    private NodeRef(CompareSessionId compareSessionId, String path, FootprintRole footprintRole) {
        this.compareSessionId = Objects.requireNonNull(compareSessionId, "compareSessionId");
        this.path = Objects.requireNonNull(path, "path");
        this.footprintRole = Objects.requireNonNull(footprintRole, "footprintRole");
    }

    /**
     * All three arguments must be non-null; a null one throws a NullPointerException named after
     * that field.
     */
    public static NodeRef of(CompareSessionId compareSessionId, String path, FootprintRole footprintRole) {
        return new NodeRef(compareSessionId, path, footprintRole);
    }

    /**
     * Role defaults to UNSPECIFIED, which is a distinct key from any explicit role in equals.
     */
    public static NodeRef of(CompareSessionId compareSessionId, String path) {
        return of(compareSessionId, path, FootprintRole.UNSPECIFIED);
    }

    public CompareSessionId compareSessionId() {
        return compareSessionId;
    }

    public String path() {
        return path;
    }

    public FootprintRole footprintRole() {
        return footprintRole;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NodeRef other)) {
            return false;
        }
        return compareSessionId.equals(other.compareSessionId)
                && path.equals(other.path)
                && footprintRole == other.footprintRole;
    }

    @Override
    public int hashCode() {
        return Objects.hash(compareSessionId, path, footprintRole);
    }

    @Override
    public String toString() {
        // Example: node:S:UNSPECIFIED:/tmp/foo, where S is the session's own toString.
        return "node:" + compareSessionId + ":" + footprintRole + ":" + path;
    }
}
