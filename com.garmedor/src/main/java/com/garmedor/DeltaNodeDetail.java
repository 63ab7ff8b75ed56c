package com.garmedor;

import com.garmedor.script.Comparison;

import java.util.Set;

/**
 * What a comparison of one relation of a node found: the methods used, the counts of differing
 * parts (text compare) and the difference of the modification times.
 */
public class DeltaNodeDetail {

	/** The comparison methods that produced this detail. */
	public final Set<Comparison.Method> method;

	/** The number of differences; 0 when the sides are the same. */
	public int total;

	/** Parts only in the first side of the relation. */
	public int deleted;

	/** Parts only in the second side of the relation. */
	public int added;

	/** Parts in both sides that differ. */
	public int different;

	/** The modification time of the second side minus that of the first, in milliseconds. */
	public long timeDelta;

	public DeltaNodeDetail(Set<Comparison.Method> method) {
		this.method = method;
	}

	@Override
	public String toString() {
		return method + " total=" + total + " deleted=" + deleted + " added=" + added //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ " different=" + different + " timeDelta=" + timeDelta; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
