package com.garmedor;

import java.util.EnumMap;
import java.util.Map;

/**
 * The result of comparing the resources of one node: the kinds by relation, whether the node's
 * content holds real conflicts (three-way), and the detail of each compared relation.
 */
public class ResourceDelta extends Delta {

	/** Three-way: the sides differ in the same places, not just both from REF. */
	public boolean hasTrueConflicts;

	/** The detail of each compared relation, keyed by REF_ONE, REF_TWO, ONE_TWO. */
	public final Map<Relation, DeltaNodeDetail> details = new EnumMap<>(Relation.class);

	/**
	 * An empty result: no relation differs, no detail.
	 */
	public ResourceDelta() {
		super();
	}
}
