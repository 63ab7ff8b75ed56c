package com.garmedor.differencer.range;

import com.garmedor.script.Role;

/**
 * One range of an alignment of two or three sequences, by index of the roles REF (0), ONE (1) and
 * TWO (2). In a three-way alignment REF is the common ancestor of ONE and TWO.
 */
public class RangeDiff {

	/**
	 * What happened in the range. SAME: equal in all sides; CHANGE: differs (two-way); ONE or TWO:
	 * only that side differs from REF; BOTH: ONE and TWO differ from REF the same way; CONFLICT:
	 * ONE and TWO differ from REF and from each other.
	 */
	public enum Kind {
		SAME, CHANGE, ONE, TWO, BOTH, CONFLICT
	}

	private final Kind kind;
	private final int[] starts;
	private final int[] lengths;

	RangeDiff(Kind kind, int[] starts, int[] lengths) {
		this.kind = kind;
		this.starts = starts;
		this.lengths = lengths;
	}

	public Kind kind() {
		return kind;
	}

	public boolean isSame() {
		return kind == Kind.SAME;
	}

	public int start(Role role) {
		return starts[role.toInt()];
	}

	public int length(Role role) {
		return lengths[role.toInt()];
	}

	public int start0() {
		return starts[0];
	}

	public int start1() {
		return starts[1];
	}

	public int start2() {
		return starts[2];
	}

	public int length0() {
		return lengths[0];
	}

	public int length1() {
		return lengths[1];
	}

	public int length2() {
		return lengths[2];
	}

	@Override
	public String toString() {
		return kind + " " + starts[0] + "+" + lengths[0] + " " + starts[1] + "+" + lengths[1] //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ " " + starts[2] + "+" + lengths[2]; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
