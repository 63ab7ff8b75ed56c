/*
 * Checks a three-way Delta built by setting the kinds of its three relations. The tests cover the
 * overall kind derived from them and when the node is a conflict or a pseudo conflict. They also
 * check when two deltas count as one overall kind, and that clearing or partly setting the kinds
 * keeps the delta three-way.
 */
package com.garmedor;

import static com.garmedor.script.Delta.Kind.ADDED;
import static com.garmedor.script.Delta.Kind.CHANGED;
import static com.garmedor.script.Delta.Kind.DELETED;
import static com.garmedor.script.Delta.Kind.SAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.script.Delta.Kind;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The kinds a three-way node's delta gives: its overall kind and its conflicts.
 */
class RelationDeltaTest {

	@Test
	void threeWayOverallKindAndConflicts() {
		assertEquals(SAME, threeWay(SAME, SAME, SAME).overallKind());
		assertEquals(ADDED, threeWay(SAME, ADDED, ADDED).overallKind());
		assertEquals(DELETED, threeWay(DELETED, SAME, DELETED).overallKind());
		assertEquals(CHANGED, threeWay(DELETED, CHANGED, CHANGED).overallKind());

		// One side changed from the reference, and the other unchanged and equal to it, is no
		// conflict.
		Delta oneSide = threeWay(CHANGED, SAME, CHANGED);
		assertFalse(oneSide.isConflict());
		// Both sides changed from the reference but equal to each other makes a pseudo conflict.
		Delta sameWay = threeWay(CHANGED, CHANGED, SAME);
		assertTrue(sameWay.isConflict());
		assertTrue(sameWay.isPseudoConflict());
		Delta otherWays = threeWay(CHANGED, DELETED, CHANGED);
		assertTrue(otherWays.isConflict());
		assertFalse(otherWays.isPseudoConflict());
		assertEquals(CHANGED, otherWays.overallKind());

		// conflicts are of one overall kind with each other only
		assertTrue(otherWays.isOverallKind(sameWay));
		assertFalse(otherWays.isOverallKind(threeWay(CHANGED, SAME, CHANGED)));
		assertTrue(oneSide.isOverallKind(threeWay(SAME, CHANGED, CHANGED)));
		assertFalse(oneSide.isOverallKind((Delta) null));

		// clearing keeps the delta three-way
		otherWays.setKinds(Map.of());
		assertTrue(otherWays.isThreeWay());
		assertTrue(otherWays.isSame());
		assertEquals(3, otherWays.getKinds().size());
		// Setting ADDED through ONE_REF, a relation threeWay never sets, yields an overall kind of
		// DELETED.
		otherWays.setKinds(Map.of(Relation.ONE_REF, ADDED));
		assertEquals(DELETED, otherWays.overallKind());
	}

	/**
	 * Builds a fresh Delta from the kinds of reference to one, reference to two and one to two, in
	 * that order.
	 */
	private static Delta threeWay(Kind refOne, Kind refTwo, Kind oneTwo) {
		Delta delta = new Delta();
		delta.setKind(Relation.REF_ONE, refOne);
		delta.setKind(Relation.REF_TWO, refTwo);
		delta.setKind(Relation.ONE_TWO, oneTwo);
		return delta;
	}
}
