package com.garmedor.differencer.range;

import com.garmedor.PrefKey;
import com.garmedor.script.Role;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Aligns two or three sequences of ranges (Myers' O(ND) difference algorithm in linear space) and
 * returns all their ranges, the equal ones and the differing ones, in order.
 */
public class RangeDifferencer {

	/**
	 * What the ranges are. It sets how far the search for a minimal alignment goes when the
	 * optimal differencer is off.
	 */
	public enum Target {
		LINES(256), CHARS(1024);

		private final int maxCost;

		Target(int maxCost) {
			this.maxCost = maxCost;
		}
	}

	/** Comparisons after which the parts left get no search when the optimal differencer is off. */
	private static final long MAX_WORK = 50_000_000L;

	private static final IRangeComparator EMPTY = new IRangeComparator() {
		@Override
		public int getRangeCount() {
			return 0;
		}

		@Override
		public boolean rangesEqual(int thisIx, IRangeComparator other, int otherIx) {
			return false;
		}

		@Override
		public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
			return false;
		}
	};

	private final boolean optimal;

	/** Comparisons done by the current run. */
	private long work;

	public RangeDifferencer(IPreferenceStore prefs) {
		optimal = prefs != null && prefs.getBoolean(PrefKey.C_USE_OPTIMAL_DIFFERENCER.toString());
	}

	/**
	 * Aligns the comparators of REF and ONE, and of TWO when the map holds it (REF is then the
	 * common ancestor). A cancelled monitor ends the search: the parts not yet aligned come out as
	 * differing ranges.
	 * 
	 * @return the ranges, covering every comparator from start to end; a SAME range has the same
	 *         length in all sides
	 */
	public RangeDiff[] findAllDeltas(IProgressMonitor pm, Map<Role, IRangeComparator> comparators,
			Target target) {
		if (pm == null) {
			pm = new NullProgressMonitor();
		}
		IRangeComparator ref = comparator(comparators, Role.REF);
		IRangeComparator one = comparator(comparators, Role.ONE);
		work = 0;

		List<int[]> changes1 = changes(pm, ref, one, target);
		if (!comparators.containsKey(Role.TWO)) {
			return twoWay(changes1, ref.getRangeCount());
		}

		IRangeComparator two = comparator(comparators, Role.TWO);
		List<int[]> changes2 = changes(pm, ref, two, target);
		return threeWay(changes1, changes2, ref.getRangeCount(), one, two);
	}

	private static IRangeComparator comparator(Map<Role, IRangeComparator> comparators, Role role) {
		IRangeComparator comparator = comparators.get(role);
		return comparator != null ? comparator : EMPTY;
	}

	/* two-way: the changes alternate with the equal runs between them */
	private static RangeDiff[] twoWay(List<int[]> changes, int count0) {
		List<RangeDiff> diffs = new ArrayList<RangeDiff>();
		int pos0 = 0;
		int pos1 = 0;
		for (int[] change : changes) {
			addSame(diffs, pos0, change[0] - pos0, pos1, 0);
			diffs.add(new RangeDiff(RangeDiff.Kind.CHANGE, new int[] {change[0], change[2], 0},
					new int[] {change[1], change[3], 0}));
			pos0 = change[0] + change[1];
			pos1 = change[2] + change[3];
		}
		addSame(diffs, pos0, count0 - pos0, pos1, 0);
		return diffs.toArray(new RangeDiff[diffs.size()]);
	}

	/*
	 * three-way: the changes of ONE and of TWO against REF are grouped where their REF ranges
	 * overlap or touch; each group is one range, the runs between groups are equal in all three
	 */
	private static RangeDiff[] threeWay(List<int[]> changes1, List<int[]> changes2, int count0,
			IRangeComparator one, IRangeComparator two) {
		List<RangeDiff> diffs = new ArrayList<RangeDiff>();
		int ix1 = 0;
		int ix2 = 0;
		// shift = position in the side minus position in REF, outside that side's changes
		int shift1 = 0;
		int shift2 = 0;
		int pos0 = 0;
		while (ix1 < changes1.size() || ix2 < changes2.size()) {
			int groupStart = Math.min(ix1 < changes1.size() ? changes1.get(ix1)[0] : Integer.MAX_VALUE,
					ix2 < changes2.size() ? changes2.get(ix2)[0] : Integer.MAX_VALUE);
			int groupEnd = groupStart;
			int groupShift1 = shift1;
			int groupShift2 = shift2;
			boolean in1 = false;
			boolean in2 = false;
			while (true) {
				if (ix1 < changes1.size() && changes1.get(ix1)[0] <= groupEnd) {
					int[] change = changes1.get(ix1++);
					groupEnd = Math.max(groupEnd, change[0] + change[1]);
					groupShift1 += change[3] - change[1];
					in1 = true;
				} else if (ix2 < changes2.size() && changes2.get(ix2)[0] <= groupEnd) {
					int[] change = changes2.get(ix2++);
					groupEnd = Math.max(groupEnd, change[0] + change[1]);
					groupShift2 += change[3] - change[1];
					in2 = true;
				} else {
					break;
				}
			}

			addSame(diffs, pos0, groupStart - pos0, pos0 + shift1, pos0 + shift2);

			int start1 = groupStart + shift1;
			int length1 = groupEnd + groupShift1 - start1;
			int start2 = groupStart + shift2;
			int length2 = groupEnd + groupShift2 - start2;
			RangeDiff.Kind kind;
			if (!in2) {
				kind = RangeDiff.Kind.ONE;
			} else if (!in1) {
				kind = RangeDiff.Kind.TWO;
			} else if (equalRanges(one, start1, length1, two, start2, length2)) {
				kind = RangeDiff.Kind.BOTH;
			} else {
				kind = RangeDiff.Kind.CONFLICT;
			}
			diffs.add(new RangeDiff(kind, new int[] {groupStart, start1, start2},
					new int[] {groupEnd - groupStart, length1, length2}));

			pos0 = groupEnd;
			shift1 = groupShift1;
			shift2 = groupShift2;
		}
		addSame(diffs, pos0, count0 - pos0, pos0 + shift1, pos0 + shift2);
		return diffs.toArray(new RangeDiff[diffs.size()]);
	}

	private static boolean equalRanges(IRangeComparator one, int start1, int length1,
			IRangeComparator two, int start2, int length2) {
		if (length1 != length2) {
			return false;
		}
		for (int ix = 0; ix < length1; ix++) {
			if (!one.rangesEqual(start1 + ix, two, start2 + ix)) {
				return false;
			}
		}
		return true;
	}

	private static void addSame(List<RangeDiff> diffs, int start0, int length, int start1, int start2) {
		if (length > 0) {
			diffs.add(new RangeDiff(RangeDiff.Kind.SAME, new int[] {start0, start1, start2},
					new int[] {length, length, length}));
		}
	}

	/**
	 * The differing parts of a against b, in order, as {aStart, aLength, bStart, bLength}; two
	 * changes always have at least one equal range between them.
	 */
	private List<int[]> changes(IProgressMonitor pm, IRangeComparator a, IRangeComparator b,
			Target target) {
		List<int[]> runs = equalRuns(pm, a, b, target);
		List<int[]> changes = new ArrayList<int[]>();
		int posA = 0;
		int posB = 0;
		for (int[] run : runs) {
			if (run[0] > posA || run[1] > posB) {
				changes.add(new int[] {posA, run[0] - posA, posB, run[1] - posB});
			}
			posA = run[0] + run[2];
			posB = run[1] + run[2];
		}
		int countA = a.getRangeCount();
		int countB = b.getRangeCount();
		if (countA > posA || countB > posB) {
			changes.add(new int[] {posA, countA - posA, posB, countB - posB});
		}
		return changes;
	}

	/* the equal runs {aStart, bStart, length} of a and b, in order and merged where they touch */
	private List<int[]> equalRuns(IProgressMonitor pm, IRangeComparator a, IRangeComparator b,
			Target target) {
		List<int[]> runs = new ArrayList<int[]>();
		Deque<int[]> boxes = new ArrayDeque<int[]>();
		boxes.push(new int[] {0, a.getRangeCount(), 0, b.getRangeCount()});
		while (!boxes.isEmpty()) {
			int[] box = boxes.pop();
			int loA = box[0];
			int hiA = box[1];
			int loB = box[2];
			int hiB = box[3];

			int count = 0;
			while (loA + count < hiA && loB + count < hiB && a.rangesEqual(loA + count, b, loB + count)) {
				count++;
			}
			if (count > 0) {
				runs.add(new int[] {loA, loB, count});
				loA += count;
				loB += count;
			}
			count = 0;
			while (hiA - count > loA && hiB - count > loB
					&& a.rangesEqual(hiA - count - 1, b, hiB - count - 1)) {
				count++;
			}
			if (count > 0) {
				runs.add(new int[] {hiA - count, hiB - count, count});
				hiA -= count;
				hiB -= count;
			}
			work += hiA - loA + hiB - loB;

			if (loA == hiA || loB == hiB || pm.isCanceled() || (!optimal && work > MAX_WORK)) {
				continue;
			}
			int[] split = split(a, b, loA, hiA - loA, loB, hiB - loB, target);
			if (split != null) {
				boxes.push(new int[] {split[0], hiA, split[1], hiB});
				boxes.push(new int[] {loA, split[0], loB, split[1]});
			}
		}

		runs.sort((run1, run2) -> Integer.compare(run1[0], run2[0]));
		List<int[]> merged = new ArrayList<int[]>(runs.size());
		for (int[] run : runs) {
			int[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
			if (last != null && last[0] + last[2] == run[0] && last[1] + last[2] == run[1]) {
				last[2] += run[2];
			} else {
				merged.add(run);
			}
		}
		return merged;
	}

	/**
	 * Finds the middle snake of the part (a and b are offset by loA and loB, first and last ranges
	 * differ) by searching forward from its start and backward from its end, and returns where the
	 * part is split: {posA, posB}. When the search grows too costly, splits at the furthest point
	 * the forward search reached. Returns null when the part cannot be split: it is one change.
	 */
	private int[] split(IRangeComparator a, IRangeComparator b, int loA, int lenA, int loB, int lenB,
			Target target) {
		int maxD = (lenA + lenB + 1) / 2;
		int offset = maxD + 1;
		int[] v1 = new int[2 * maxD + 3];
		int[] v2 = new int[2 * maxD + 3];
		Arrays.fill(v1, -1);
		Arrays.fill(v2, -1);
		v1[offset + 1] = 0;
		v2[offset + 1] = 0;
		int delta = lenA - lenB;
		boolean front = (delta % 2 != 0);
		int k1start = 0;
		int k1end = 0;
		int k2start = 0;
		int k2end = 0;
		for (int d = 0; d < maxD; d++) {
			for (int k1 = -d + k1start; k1 <= d - k1end; k1 += 2) {
				int k1Offset = offset + k1;
				int x1;
				if (k1 == -d || (k1 != d && v1[k1Offset - 1] < v1[k1Offset + 1])) {
					x1 = v1[k1Offset + 1];
				} else {
					x1 = v1[k1Offset - 1] + 1;
				}
				int y1 = x1 - k1;
				int x0 = x1;
				while (x1 < lenA && y1 < lenB && a.rangesEqual(loA + x1, b, loB + y1)) {
					x1++;
					y1++;
				}
				work += x1 - x0 + 1;
				v1[k1Offset] = x1;
				if (x1 > lenA) {
					k1end += 2;
				} else if (y1 > lenB) {
					k1start += 2;
				} else if (front) {
					int k2Offset = offset + delta - k1;
					if (k2Offset >= 0 && k2Offset < v2.length && v2[k2Offset] != -1) {
						int x2 = lenA - v2[k2Offset];
						if (x1 >= x2) {
							return splitAt(loA, lenA, loB, lenB, x1, y1);
						}
					}
				}
			}

			for (int k2 = -d + k2start; k2 <= d - k2end; k2 += 2) {
				int k2Offset = offset + k2;
				int x2;
				if (k2 == -d || (k2 != d && v2[k2Offset - 1] < v2[k2Offset + 1])) {
					x2 = v2[k2Offset + 1];
				} else {
					x2 = v2[k2Offset - 1] + 1;
				}
				int y2 = x2 - k2;
				int x0 = x2;
				while (x2 < lenA && y2 < lenB
						&& a.rangesEqual(loA + lenA - x2 - 1, b, loB + lenB - y2 - 1)) {
					x2++;
					y2++;
				}
				work += x2 - x0 + 1;
				v2[k2Offset] = x2;
				if (x2 > lenA) {
					k2end += 2;
				} else if (y2 > lenB) {
					k2start += 2;
				} else if (!front) {
					int k1Offset = offset + delta - k2;
					if (k1Offset >= 0 && k1Offset < v1.length && v1[k1Offset] != -1) {
						int x1 = v1[k1Offset];
						int y1 = offset + x1 - k1Offset;
						if (x1 >= lenA - x2) {
							return splitAt(loA, lenA, loB, lenB, x1, y1);
						}
					}
				}
			}

			if ((!optimal && (d >= target.maxCost || work > MAX_WORK)) || a.skipRangeComparison(d, maxD, b)) {
				// the furthest point of the forward search
				int bestX = 0;
				int bestY = 0;
				for (int k1 = -d + k1start; k1 <= d - k1end; k1 += 2) {
					int x1 = v1[offset + k1];
					int y1 = x1 - k1;
					if (x1 <= lenA && y1 >= 0 && y1 <= lenB && x1 + y1 > bestX + bestY) {
						bestX = x1;
						bestY = y1;
					}
				}
				return splitAt(loA, lenA, loB, lenB, bestX, bestY);
			}
		}
		return null;
	}

	/* the split point in absolute positions, or null when it is a corner of the part */
	private static int[] splitAt(int loA, int lenA, int loB, int lenB, int x, int y) {
		if ((x == 0 && y == 0) || (x == lenA && y == lenB)) {
			return null;
		}
		return new int[] {loA + x, loB + y};
	}
}
