package com.garmedor;

import static com.garmedor.script.Delta.Kind.ADDED;
import static com.garmedor.script.Delta.Kind.CHANGED;
import static com.garmedor.script.Delta.Kind.DELETED;
import static com.garmedor.script.Delta.Kind.SAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.script.Delta.Kind;
import com.garmedor.script.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The roles and relations of two- and three-way comparisons, and the kinds a node's delta gives.
 */
class RelationDeltaTest {

	@Test
	void rolesInDisplayOrder() {
		assertEquals(List.of(Role.REF, Role.ONE), new ArrayList<>(Relation.roles(false)));
		assertEquals(List.of(Role.REF, Role.ONE, Role.TWO), new ArrayList<>(Relation.roles(true)));
		// a fresh set each time: callers remove from it
		Relation.roles(true).clear();
		assertEquals(3, Relation.roles(true).size());
		assertEquals(List.of(Role.REF, Role.TWO), new ArrayList<>(Relation.others(Role.ONE, true)));
		assertEquals(List.of(Role.ONE), new ArrayList<>(Relation.others(Role.REF, false)));
		assertEquals(Role.REF, Relation.firstRole(true));
		assertEquals(Role.ONE, Relation.lastRole(false));
		assertEquals(Role.TWO, Relation.lastRole(true));
	}

	@Test
	void relationsOfColumnsAndOfCopies() {
		assertEquals(Relation.ONE_REF, Relation.fromRole(Role.ONE, false));
		assertEquals(Relation.ONE_TWO, Relation.fromRole(Role.ONE, true));
		assertEquals(Relation.ONE_TWO, Relation.fromRole(Role.TWO, true));
		assertEquals(Relation.REF_ONE, Relation.first(true));
		assertEquals(Relation.REF_ONE, Relation.last(false));
		assertEquals(Relation.ONE_TWO, Relation.last(true));
		assertEquals(Relation.REF_ONE, Relation.fromRoles(Role.ONE, Role.REF));
		assertEquals(Relation.ONE_REF, Relation.fromRoles(Role.REF, Role.ONE));
		assertEquals(Relation.REF_TWO, Relation.fromRoles(Role.TWO, Role.REF));
		assertThrows(IllegalArgumentException.class, () -> Relation.fromRoles(Role.REF, Role.TWO));
		assertEquals(Relation.ONE_TWO, Relation.fromArray(new Role[] { Role.ONE, Role.TWO }));
		assertThrows(IllegalArgumentException.class, () -> Relation.fromArray(new Role[] { Role.ONE }));
		assertEquals(List.of(Role.ONE, Role.REF), new ArrayList<>(Relation.ONE_REF.toSet()));
		assertEquals(0, Relation.REF_ONE.toInt());

		// A file only the left side holds is what a copy from left to right takes (MIRROR, UPDATE).
		Delta onlyLeft = new Delta();
		onlyLeft.setKind(Relation.REF_ONE, DELETED);
		assertEquals(ADDED, onlyLeft.getKind(Relation.fromRoles(Role.REF, Role.ONE)));
		assertEquals(DELETED, onlyLeft.getKind(Relation.fromRoles(Role.ONE, Role.REF)));
	}

	@Test
	void twoWayKindAndItsInverse() {
		Delta delta = new Delta();
		assertTrue(delta.isSame());
		assertFalse(delta.isThreeWay());
		delta.setKind(Relation.ONE_REF, DELETED);
		assertEquals(ADDED, delta.getKind(Relation.REF_ONE));
		assertTrue(delta.isAdded());
		assertEquals(Map.of(Relation.REF_ONE, ADDED), delta.getKinds());
		assertFalse(delta.isConflict());
		assertFalse(delta.isOverallKind((Kind) null));
	}

	@Test
	void threeWayOverallKindAndConflicts() {
		assertEquals(SAME, threeWay(SAME, SAME, SAME).overallKind());
		assertEquals(ADDED, threeWay(SAME, ADDED, ADDED).overallKind());
		assertEquals(DELETED, threeWay(DELETED, SAME, DELETED).overallKind());
		assertEquals(CHANGED, threeWay(DELETED, CHANGED, CHANGED).overallKind());

		Delta oneSide = threeWay(CHANGED, SAME, CHANGED);
		assertFalse(oneSide.isConflict());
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
		otherWays.setKinds(Map.of(Relation.ONE_REF, ADDED));
		assertEquals(DELETED, otherWays.overallKind());
	}

	private static Delta threeWay(Kind refOne, Kind refTwo, Kind oneTwo) {
		Delta delta = new Delta();
		delta.setKind(Relation.REF_ONE, refOne);
		delta.setKind(Relation.REF_TWO, refTwo);
		delta.setKind(Relation.ONE_TWO, oneTwo);
		return delta;
	}
}
