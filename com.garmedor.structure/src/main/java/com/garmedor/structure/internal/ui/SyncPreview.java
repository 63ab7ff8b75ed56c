package com.garmedor.structure.internal.ui;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;
import com.garmedor.structure.internal.SyncOp;

import java.util.Set;

/**
 * What the active Mirror or Update pass will do at <em>each changed file</em>. This is the
 * per-file preview that the tree draws over itself.
 *
 * <p>Each set of changed nodes is paired with one {@link PlannedOp}. A node that is in none
 * of the sets has no preview.
 *
 * <p>Built once by {@link #of}. Every other operation gets the empty {@link #NONE}.
 * Immutable afterwards.
 */
public final class SyncPreview {

    /** The inert preview: no entries, used whenever there is nothing to show. */
    public static final SyncPreview NONE = new SyncPreview();

    /** Never more than these four sets are added. */
    private static final int MAX_PAIRS = 4;

    /**
     * Parallel arrays, not a {@code Map} or {@code LinkedHashMap}: at most 4 entries, so a
     * linear scan is the whole implementation and the cheapest one.
     */
    private final PlannedOp[]        ops  = new PlannedOp[MAX_PAIRS];
    /**
     * Raw Set array because Java cannot create an array of a generic type; only Set<IDiffNode>
     * values are ever stored.
     */
    private final Set<IDiffNode>[]   sets = new Set[MAX_PAIRS];
    private int                      count;

    private SyncPreview() {}

    /**
     * The preview for {@code op}: which side each changed node's action lands on.
     *
     * @param op    the active operation; only Mirror and Update produce a preview
     * @param src   the source side, or {@code null}
     * @param dst   the destination side, or {@code null}
     * @param nodes the changed nodes
     */
    public static SyncPreview of(SyncOp op, Role src, Role dst, SyncModel.SyncNodes nodes) {
        // Null or empty input yields the shared NONE instead of allocating a new preview.
        if (op == null || nodes == null || nodes.isEmpty())
            return NONE;

        // opFor returns the op of the first set that holds a node, so the order of the add calls
        // below decides which op wins if a node sits in two sets.
        SyncPreview p = new SyncPreview();
        switch (op) {
            case MIRROR:
                // Mirror writes only the destination: both newer sides are overwritten there,
                // added files are copied there, and toDelete files are removed there.
                if (dst != null) {   // no destination, no preview
                    p.add(nodes.newerIn1, PlannedOp.replaceIn(dst));
                    p.add(nodes.newerIn0, PlannedOp.replaceIn(dst));
                    p.add(nodes.added,    PlannedOp.copyTo(dst));     // resurrect at dst
                    p.add(nodes.toDelete, PlannedOp.deleteIn(dst));   // remove at dst
                }
                break;

            case UPDATE:
                // Neither side picked means Update runs both ways; src is otherwise only used for
                // this test.
                if (src == null && dst == null) {
                    // bidirectional: a newer 1 replaces the REF copy; a file missing from
                    // REF is copied up; a newer REF replaces a ONE copy; a file missing
                    // from ONE is copied into ONE
                    p.add(nodes.newerIn1, PlannedOp.REPLACE_IN_REF);
                    p.add(nodes.added,    PlannedOp.COPY_TO_REF);
                    p.add(nodes.newerIn0, PlannedOp.REPLACE_IN_ONE);
                    // Nodes in deleted are the ones missing from ONE, so they are shown as copied
                    // into ONE.
                    p.add(nodes.deleted,  PlannedOp.COPY_TO_ONE);
                } else if (dst != null) {
                    // picked direction: only dst is written
                    p.add(nodes.newerIn1, PlannedOp.replaceIn(dst));
                    p.add(nodes.added,    PlannedOp.copyTo(dst));
                }
                break;

            default:
                break;
        }
        // An of() call that added nothing also returns the shared NONE.
        return p.isEmpty() ? NONE : p;
    }

    /** A no-op when {@code nodes} is null or empty. */
    private void add(Set<IDiffNode> nodes, PlannedOp op) {
        // Each branch of of() calls add at most MAX_PAIRS times, so count never passes the array
        // length.
        if (nodes == null || nodes.isEmpty())
            return;
        sets[count] = nodes;
        ops[count]  = op;
        count++;
    }

    /** True ⇔ no node carries a preview. */
    public boolean isEmpty() {
        return count == 0;
    }

    /** The planned op on {@code node}, or {@code null} when nothing is planned there. */
    public PlannedOp opFor(IDiffNode node) {
        if (node == null)
            return null;

        // Linear scan over the filled entries only.
        for (int i = 0; i < count; i++)
            if (sets[i].contains(node))
                return ops[i];
        return null;
    }

    /** What the op does, and to which side. */
    public enum PlannedOp {

        COPY_TO_REF     (Action.COPY,    Role.REF, Role.ONE),   // fills REF
        COPY_TO_ONE     (Action.COPY,    Role.ONE, Role.REF),   // fills ONE
        REPLACE_IN_REF  (Action.REPLACE, Role.REF, Role.ONE),   // overwrites REF
        REPLACE_IN_ONE  (Action.REPLACE, Role.ONE, Role.REF),   // overwrites ONE
        /**
         * Delete has no source side, so source() returns null for both delete constants.
         */
        DELETE_IN_REF   (Action.DELETE,  Role.REF, null),       // removes from REF
        DELETE_IN_ONE   (Action.DELETE,  Role.ONE, null);       // removes from ONE

        private final Action action;
        private final Role   source;
        private final Role   target;

        /**
         * The constructor takes the target before the source, so in each constant the first Role
         * is the side written and the second is the side read.
         */
        PlannedOp(Action action, Role target, Role source) {
            this.action = action;
            this.target = target;
            this.source = source;
        }

        /** The verb. */
        public Action action() { return action; }

        /**
         * The side the content is copied FROM. {@code null} for {@link Action#DELETE},
         * which copies nothing.
         */
        public Role source() { return source; }

        /** The side that RECEIVES the op. */
        public Role target() { return target; }

        /** The simple case: the op only ever fills a side. */
        static PlannedOp copyTo(Role dst) {
            // Any dst other than REF, including null, maps to the ONE variant; of() only calls
            // this with a non-null dst.
            return dst == Role.REF ? COPY_TO_REF : COPY_TO_ONE;
        }

        /** The op overwrites a differing copy at the target. */
        static PlannedOp replaceIn(Role dst) {
            return dst == Role.REF ? REPLACE_IN_REF : REPLACE_IN_ONE;
        }

        /** The file will be removed at {@code dst}. */
        static PlannedOp deleteIn(Role dst) {
            return dst == Role.REF ? DELETE_IN_REF : DELETE_IN_ONE;
        }
    }

    /** The verb of a {@link PlannedOp}. */
    public enum Action { COPY, REPLACE, DELETE }
}
