package com.garmedor.differencer.range;

/**
 * A sequence of comparable ranges (lines, characters, child elements) that the RangeDifferencer
 * aligns against another sequence.
 */
public interface IRangeComparator {

	/**
	 * @return the number of ranges
	 */
	int getRangeCount();

	/**
	 * @return true when range thisIx of this comparator equals range otherIx of other
	 */
	boolean rangesEqual(int thisIx, IRangeComparator other, int otherIx);

	/**
	 * Asked while the differencer searches: true makes it give up the search for a minimal
	 * alignment of the current part, which then gets a good but not necessarily minimal one.
	 * 
	 * @param length the edit distance reached so far
	 * @param maxLength the largest edit distance the part can have
	 * @param other the comparator this one is compared with
	 * @return true to end the search early
	 */
	boolean skipRangeComparison(int length, int maxLength, IRangeComparator other);
}
