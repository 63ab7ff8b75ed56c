package com.garmedor;

import com.garmedor.script.Role;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An ordered pair of roles compared with each other. In X_Y the kind of a delta tells what Y has
 * against X: ADDED means only Y holds the element, DELETED only X. ONE_REF is REF_ONE seen the
 * other way round. A two-way comparison has REF and ONE; a three-way one adds TWO.
 */
public enum Relation {
	REF_ONE(Role.REF, Role.ONE),
	ONE_REF(Role.ONE, Role.REF),
	REF_TWO(Role.REF, Role.TWO),
	ONE_TWO(Role.ONE, Role.TWO);

	private final Role from;
	private final Role to;

	private Relation(Role from, Role to) {
		this.from = from;
		this.to = to;
	}

	/**
	 * @return the roles of a comparison in display order: REF, ONE and, in three-way, TWO; a new
	 *         set the caller may change
	 */
	public static Set<Role> roles(boolean threeWay) {
		return threeWay ? EnumSet.of(Role.REF, Role.ONE, Role.TWO) : EnumSet.of(Role.REF, Role.ONE);
	}

	/**
	 * @return the roles of the comparison other than {@code role}, in display order
	 */
	public static Set<Role> others(Role role, boolean threeWay) {
		Set<Role> roles = roles(threeWay);
		roles.remove(role);
		return roles;
	}

	/**
	 * @return the first role shown: REF
	 */
	public static Role firstRole(boolean threeWay) {
		return Role.REF;
	}

	/**
	 * @return the last role shown: ONE in two-way, TWO in three-way
	 */
	public static Role lastRole(boolean threeWay) {
		return threeWay ? Role.TWO : Role.ONE;
	}

	/**
	 * The relation of a role's differences column: between the role and the next role shown, or,
	 * for the last role, the role before it.
	 *
	 * @return REF_ONE for REF; ONE_REF for ONE in two-way and ONE_TWO in three-way; ONE_TWO for
	 *         TWO
	 */
	public static Relation fromRole(Role role, boolean threeWay) {
		switch (role) {
		case REF:
			return REF_ONE;
		case ONE:
			return threeWay ? ONE_TWO : ONE_REF;
		case TWO:
			return ONE_TWO;
		default:
			throw new IllegalArgumentException("role " + role); //$NON-NLS-1$
		}
	}

	/**
	 * @return the relation of the first differences column: REF_ONE
	 */
	public static Relation first(boolean threeWay) {
		return fromRole(firstRole(threeWay), threeWay);
	}

	/**
	 * @return the relation of the last differences column: REF_ONE in two-way, ONE_TWO in
	 *         three-way
	 */
	public static Relation last(boolean threeWay) {
		return threeWay ? ONE_TWO : REF_ONE;
	}

	/**
	 * The relation for copying from {@code src} to {@code dst}: the one whose ADDED elements are
	 * those only {@code src} holds, that is dst_src.
	 *
	 * @throws IllegalArgumentException when no relation pairs the roles that way
	 */
	public static Relation fromRoles(Role src, Role dst) {
		return of(dst, src);
	}

	/**
	 * @param roles two roles, {@code roles[0]} first
	 * @return the relation roles[0]_roles[1]
	 * @throws IllegalArgumentException when the array does not hold two roles that a relation
	 *             pairs that way
	 */
	public static Relation fromArray(Role[] roles) {
		if (roles == null || roles.length != 2) {
			throw new IllegalArgumentException("two roles expected"); //$NON-NLS-1$
		}
		return of(roles[0], roles[1]);
	}

	private static Relation of(Role from, Role to) {
		for (Relation relation : values()) {
			if (relation.from == from && relation.to == to) {
				return relation;
			}
		}
		throw new IllegalArgumentException("no relation " + from + "_" + to); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the two roles, the first one first
	 */
	public Set<Role> toSet() {
		Set<Role> roles = new LinkedHashSet<>();
		roles.add(from);
		roles.add(to);
		return roles;
	}

	/**
	 * @return the index of this relation among a node's details: 0 for REF_ONE (the only one in
	 *         two-way), up to 3 in three-way
	 */
	public int toInt() {
		return ordinal();
	}
}
