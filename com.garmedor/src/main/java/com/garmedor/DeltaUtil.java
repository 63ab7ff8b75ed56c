package com.garmedor;

import com.garmedor.script.Delta.Kind;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The kinds of difference a comparison counts (deleted, added, changed, conflict), each given as
 * a {@link Delta} that stands for it: a node is of a kind when
 * {@code node.isOverallKind(representative)}.
 */
public final class DeltaUtil {

	private DeltaUtil() {
		// no instances
	}

	/**
	 * New representatives of the kinds, in the order the summaries show them: deleted, added,
	 * changed, conflict. Each representative's REF_ONE kind is its kind (CHANGED for the
	 * conflict).
	 */
	public static Set<Delta> deltas() {
		Set<Delta> deltas = new LinkedHashSet<>();
		deltas.add(representative(Kind.DELETED));
		deltas.add(representative(Kind.ADDED));
		deltas.add(representative(Kind.CHANGED));
		Delta conflict = representative(Kind.CHANGED);
		conflict.setKind(Relation.REF_TWO, Kind.CHANGED);
		conflict.setKind(Relation.ONE_TWO, Kind.CHANGED);
		deltas.add(conflict);
		return Collections.unmodifiableSet(deltas);
	}

	private static Delta representative(Kind kind) {
		Delta delta = new Delta();
		delta.setKind(Relation.REF_ONE, kind);
		return delta;
	}

	/**
	 * The name of a delta's kind: Conflict for a conflict, else the name of its overall kind.
	 */
	public static String displayName(Delta delta) {
		if (delta.isConflict()) {
			return Msg.DeltaUtil_conflict;
		}
		switch (delta.overallKind()) {
		case ADDED:
			return Msg.DeltaUtil_added;
		case DELETED:
			return Msg.DeltaUtil_deleted;
		case CHANGED:
			return Msg.DeltaUtil_changed;
		default:
			return Msg.DeltaUtil_same;
		}
	}
}
