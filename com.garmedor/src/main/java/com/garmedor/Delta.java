package com.garmedor;

import com.garmedor.script.Delta.Kind;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The kinds of difference between the sides of a comparison, one kind per {@link Relation}, and
 * the overall kind they make together. A two-way delta holds REF_ONE only; a three-way delta also
 * holds REF_TWO and ONE_TWO (setting one of them makes the delta three-way). ONE_REF is not held:
 * it is read and written as the inverse of REF_ONE (ADDED and DELETED swap). The base class of the
 * comparison tree's nodes.
 */
public class Delta {

	/** The parent node; set and read by the tree's nodes under their own locks. */
	protected Delta parent;

	/** Kinds by relation ordinal; null where the relation does not take part. */
	private final AtomicReferenceArray<Kind> kinds = new AtomicReferenceArray<>(Relation.values().length);

	private volatile boolean disposed;

	/**
	 * A two-way delta whose sides are the same.
	 */
	public Delta() {
		kinds.set(Relation.REF_ONE.ordinal(), Kind.SAME);
	}

	private static Kind inverse(Kind kind) {
		if (kind == Kind.ADDED) {
			return Kind.DELETED;
		}
		if (kind == Kind.DELETED) {
			return Kind.ADDED;
		}
		return kind;
	}

	/**
	 * The kind of the relation; SAME for a relation this delta does not hold.
	 */
	public Kind getKind(Relation relation) {
		if (relation == Relation.ONE_REF) {
			return inverse(getKind(Relation.REF_ONE));
		}
		Kind kind = kinds.get(relation.ordinal());
		return kind != null ? kind : Kind.SAME;
	}

	/**
	 * Sets the kind of one relation; REF_TWO or ONE_TWO make the delta three-way.
	 */
	public void setKind(Relation relation, Kind kind) {
		if (kind == null) {
			throw new NullPointerException("kind"); //$NON-NLS-1$
		}
		if (relation == Relation.ONE_REF) {
			setKind(Relation.REF_ONE, inverse(kind));
			return;
		}
		kinds.set(relation.ordinal(), kind);
	}

	/**
	 * Takes over the given kinds. Every relation this delta holds that the map lacks becomes SAME,
	 * so an empty map clears the delta without changing whether it is three-way.
	 */
	public void setKinds(Map<Relation, Kind> newKinds) {
		for (Relation relation : Relation.values()) {
			if (relation != Relation.ONE_REF && kinds.get(relation.ordinal()) != null) {
				kinds.set(relation.ordinal(), Kind.SAME);
			}
		}
		for (Map.Entry<Relation, Kind> entry : newKinds.entrySet()) {
			setKind(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * The kinds of the relations this delta holds (REF_ONE, and REF_TWO and ONE_TWO when
	 * three-way).
	 */
	public Map<Relation, Kind> getKinds() {
		Map<Relation, Kind> result = new EnumMap<>(Relation.class);
		for (Relation relation : Relation.values()) {
			Kind kind = relation != Relation.ONE_REF ? kinds.get(relation.ordinal()) : null;
			if (kind != null) {
				result.put(relation, kind);
			}
		}
		return result;
	}

	/**
	 * True when the delta holds the relations of a three-way comparison.
	 */
	public boolean isThreeWay() {
		return kinds.get(Relation.REF_TWO.ordinal()) != null || kinds.get(Relation.ONE_TWO.ordinal()) != null;
	}

	/**
	 * The single kind of the delta. Two-way: the REF_ONE kind. Three-way: the kind of whichever
	 * of ONE and TWO differs from REF; when both differ, their common kind, or CHANGED if they
	 * differ in different ways.
	 */
	public Kind overallKind() {
		Kind refOne = getKind(Relation.REF_ONE);
		if (!isThreeWay()) {
			return refOne;
		}
		Kind refTwo = getKind(Relation.REF_TWO);
		if (refOne == Kind.SAME) {
			return refTwo;
		}
		if (refTwo == Kind.SAME || refTwo == refOne) {
			return refOne;
		}
		return Kind.CHANGED;
	}

	/**
	 * True when the overall kind is the given one; false for null.
	 */
	public boolean isOverallKind(Kind kind) {
		return kind != null && overallKind() == kind;
	}

	/**
	 * True when this delta and the other are both conflicts, or both not and of the same overall
	 * kind; false for null.
	 */
	public boolean isOverallKind(Delta delta) {
		if (delta == null) {
			return false;
		}
		boolean conflict = isConflict();
		if (conflict || delta.isConflict()) {
			return conflict && delta.isConflict();
		}
		return overallKind() == delta.overallKind();
	}

	/**
	 * True when no side differs.
	 */
	public boolean isSame() {
		return overallKind() == Kind.SAME;
	}

	/**
	 * True when the relation's kind is SAME.
	 */
	public boolean isSame(Relation relation) {
		return getKind(relation) == Kind.SAME;
	}

	public boolean isAdded() {
		return isOverallKind(Kind.ADDED);
	}

	public boolean isDeleted() {
		return isOverallKind(Kind.DELETED);
	}

	public boolean isChanged() {
		return isOverallKind(Kind.CHANGED);
	}

	/**
	 * Three-way only: both ONE and TWO differ from REF.
	 */
	public boolean isConflict() {
		return isThreeWay() && !isSame(Relation.REF_ONE) && !isSame(Relation.REF_TWO);
	}

	/**
	 * A conflict in which ONE and TWO are the same, so either side resolves it.
	 */
	public boolean isPseudoConflict() {
		return isConflict() && isSame(Relation.ONE_TWO);
	}

	/**
	 * Clears the kinds (all relations SAME) and marks the delta disposed; the parent link stays
	 * for the subclass to unhook.
	 */
	public void dispose() {
		disposed = true;
		setKinds(new EnumMap<>(Relation.class));
	}

	/**
	 * True once {@link #dispose()} ran.
	 */
	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * The overall kind, followed in three-way by the kind of each relation, e.g.
	 * "CHANGED {REF_ONE=ADDED, REF_TWO=CHANGED, ONE_TWO=CHANGED}".
	 */
	@Override
	public String toString() {
		if (!isThreeWay()) {
			return overallKind().toString();
		}
		return overallKind() + " " + getKinds(); //$NON-NLS-1$
	}
}
