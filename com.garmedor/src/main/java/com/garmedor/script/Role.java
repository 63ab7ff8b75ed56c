package com.garmedor.script;

import com.garmedor.Msg;

/**
 * The sides of a comparison. Two-way: REF (left) and ONE (right). Three-way: ONE (left), REF (the
 * common ancestor, in the middle) and TWO (right).
 */
public enum Role {
	REF, ONE, TWO;

	private static final Role[] ROLES = values();

	/** The number of roles (3). */
	public static int count() {
		return ROLES.length;
	}

	/** The role numbered ix by {@link #toInt()}. */
	public static Role fromInt(final int ix) {
		if (ix < 0 || ix >= ROLES.length) {
			throw new IllegalArgumentException("No role " + ix); //$NON-NLS-1$
		}
		return ROLES[ix];
	}

	/** The name of the side shown to the user, which depends on the number of sides. */
	public String getDisplayName(final boolean threeWay) {
		switch (this) {
		case REF:
			return threeWay ? Msg.Role_ancestor : Msg.Role_left;
		case ONE:
			return threeWay ? Msg.Role_left : Msg.Role_right;
		default:
			return Msg.Role_right;
		}
	}

	/** The number of the role: REF 0, ONE 1, TWO 2. */
	public int toInt() {
		return ordinal();
	}
}
