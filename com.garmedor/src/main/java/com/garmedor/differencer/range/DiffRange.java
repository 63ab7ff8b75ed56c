package com.garmedor.differencer.range;

import com.garmedor.script.Role;

/**
 * One range of a text comparison: its kind and, for each role, the part of that role's document
 * it covers (character offset and length). The ranges of one comparison cover each document
 * from start to end, in order.
 */
public class DiffRange {

	private final RangeDiff.Kind kind;
	private final int[] offsets;
	private final int[] lengths;

	DiffRange(RangeDiff.Kind kind, int[] offsets, int[] lengths) {
		this.kind = kind;
		this.offsets = offsets;
		this.lengths = lengths;
	}

	public RangeDiff.Kind kind() {
		return kind;
	}

	public boolean isSame() {
		return kind == RangeDiff.Kind.SAME;
	}

	/**
	 * @return the offset of the range in the document of the role
	 */
	public int offset(Role role) {
		return offsets[role.toInt()];
	}

	/**
	 * @return the length in characters of the range in the document of the role
	 */
	public int length(Role role) {
		return lengths[role.toInt()];
	}

	@Override
	public String toString() {
		return kind + " " + offsets[0] + "+" + lengths[0] + " " + offsets[1] + "+" + lengths[1] //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ " " + offsets[2] + "+" + lengths[2]; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
