/*
 * Checks the range differencer against seeded random sequences of small integers, testing
 * properties instead of fixed answers. The Seq record hands each int array to the differencer as
 * one range per element. diff gives each sequence a Role by its position and runs findAllDeltas.
 * assertCovers then checks that the ranges tile every side in order. The two-way test also
 * compares the matched length with a dynamic-programming longest common subsequence when the
 * optimal differencer is switched on. The three-way test builds two mutated copies of one
 * reference and checks each range's kind against which sides differ.
 */
package com.garmedor.differencer.range;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.script.Role;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;

/**
 * Range differences of two and three sequences: the ranges cover every side in order, equal
 * ranges are equal, the alignment is a longest common one, and three-way ranges get their kind.
 */
class RangeDifferencerTest {

	/** A sequence of small numbers as ranges. */
	private record Seq(int[] values) implements IRangeComparator {
		@Override
		public int getRangeCount() {
			return values.length;
		}

		@Override
		public boolean rangesEqual(int thisIx, IRangeComparator other, int otherIx) {
			// Casts the other comparator to Seq, so every sequence passed to diff must be a Seq.
			return values[thisIx] == ((Seq) other).values[otherIx];
		}

		@Override
		public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
			return false;
		}

		/**
		 * start plus length is the exclusive end for copyOfRange; a range at start 2 with length 3
		 * yields values[2], values[3] and values[4].
		 */
		int[] part(RangeDiff diff, Role role) {
			return Arrays.copyOfRange(values, diff.start(role), diff.start(role) + diff.length(role));
		}
	}

	private static Seq random(Random random, int alphabet) {
		// Lengths run from 0 to 39, so empty sequences come up too, and a small alphabet gives
		// many equal elements to align.
		int[] values = new int[random.nextInt(40)];
		for (int ix = 0; ix < values.length; ix++) {
			values[ix] = random.nextInt(alphabet);
		}
		return new Seq(values);
	}

	private static int lcs(int[] a, int[] b) {
		// len[i][j] is the common-subsequence length of a[i..] and b[j..], filled from the back;
		// the extra zero row and column stand for an empty suffix. For a={1,2} and b={2,1},
		// len[1][0] and len[0][1] are both 1, so len[0][0] = max(1,1) = 1.
		int[][] len = new int[a.length + 1][b.length + 1];
		for (int i = a.length - 1; i >= 0; i--) {
			for (int j = b.length - 1; j >= 0; j--) {
				len[i][j] = a[i] == b[j] ? len[i + 1][j + 1] + 1 : Math.max(len[i + 1][j], len[i][j + 1]);
			}
		}
		return len[0][0];
	}

	private static RangeDiff[] diff(IPreferenceStore prefs, Seq... seqs) {
		Map<Role, IRangeComparator> comparators = new EnumMap<>(Role.class);
		for (int ix = 0; ix < seqs.length; ix++) {
			// The tests read the first sequence as REF, the second as ONE and the third as TWO,
			// which depends on Role.fromInt mapping positions in that order.
			comparators.put(Role.fromInt(ix), seqs[ix]);
		}
		return new RangeDifferencer(prefs).findAllDeltas(null, comparators, RangeDifferencer.Target.LINES);
	}

	/** The ranges follow each other from 0 to each side's end; no two neighbours are both SAME. */
	private static void assertCovers(RangeDiff[] diffs, Seq... seqs) {
		// For each side, pos adds up the lengths, so each range must start where the last one
		// ended; lengths 2, 0, 3 on a side of 5 need starts 0, 2, 2 and a total of 5.
		for (int ix = 0; ix < seqs.length; ix++) {
			Role role = Role.fromInt(ix);
			int pos = 0;
			for (RangeDiff diff : diffs) {
				assertEquals(pos, diff.start(role), Arrays.toString(diffs));
				pos += diff.length(role);
			}
			assertEquals(seqs[ix].getRangeCount(), pos, Arrays.toString(diffs));
		}
		// Two SAME ranges next to each other should have been one range, so that pair fails.
		for (int ix = 1; ix < diffs.length; ix++) {
			assertTrue(!diffs[ix].isSame() || !diffs[ix - 1].isSame(), Arrays.toString(diffs));
		}
	}

	@Test
	void twoWayAlignmentIsALongestCommonOne() {
		// Each random pair runs under these preferences and under null ones; only the optimal run
		// is held to the longest common length.
		IPreferenceStore optimal = PrefUtil.createSessionPrefs(null);
		optimal.setValue(PrefKey.C_USE_OPTIMAL_DIFFERENCER.toString(), true);
		Random random = new Random(7);
		for (int run = 0; run < 500; run++) {
			// The alphabet cycles through 2 to 5 as run grows.
			Seq a = random(random, 2 + run % 4);
			Seq b = random(random, 2 + run % 4);
			for (IPreferenceStore prefs : new IPreferenceStore[] { optimal, null }) {
				RangeDiff[] diffs = diff(prefs, a, b);
				assertCovers(diffs, a, b);
				int matched = 0;
				for (RangeDiff diff : diffs) {
					// A SAME range must hold equal elements on both sides, and its REF length
					// counts as matched; in a two-way diff every other range must be a CHANGE.
					if (diff.isSame()) {
						assertEquals(Arrays.toString(a.part(diff, Role.REF)), Arrays.toString(b.part(diff, Role.ONE)));
						matched += diff.length(Role.REF);
					} else {
						assertEquals(RangeDiff.Kind.CHANGE, diff.kind());
					}
				}
				if (prefs == optimal) {
					assertEquals(lcs(a.values(), b.values()), matched, a + " " + b);
				}
			}
		}
		// past the search's cost limit the alignment is cut short but stays a valid one
		int[] big = random.ints(3000, 0, 40).toArray();
		int[] changed = big.clone();
		for (int ix = 0; ix < changed.length; ix += 1 + random.nextInt(4)) {
			// Replacement values 40 to 79 lie outside the 0 to 39 of big, so replaced elements can
			// never match; only coverage and equality of SAME ranges are checked here, not the
			// length.
			changed[ix] = 40 + random.nextInt(40);
		}
		Seq a = new Seq(big);
		Seq b = new Seq(changed);
		RangeDiff[] diffs = diff(null, a, b);
		assertCovers(diffs, a, b);
		for (RangeDiff diff : diffs) {
			if (diff.isSame()) {
				assertEquals(Arrays.toString(a.part(diff, Role.REF)), Arrays.toString(b.part(diff, Role.ONE)));
			}
		}

		// An empty REF against two elements gives a single range whose ONE side covers both.
		RangeDiff[] none = diff(null, new Seq(new int[0]), new Seq(new int[] { 1, 2 }));
		assertEquals(1, none.length);
		assertEquals(2, none[0].length(Role.ONE));
	}

	@Test
	void threeWayKindsFollowWhichSidesChanged() {
		Random random = new Random(11);
		for (int run = 0; run < 500; run++) {
			Seq ref = random(random, 3);
			// Both changed sides come from ref, so most ranges line up with the reference.
			Seq one = mutate(random, ref);
			Seq two = mutate(random, ref);
			RangeDiff[] diffs = diff(null, ref, one, two);
			assertCovers(diffs, ref, one, two);
			for (RangeDiff diff : diffs) {
				String r = Arrays.toString(ref.part(diff, Role.REF));
				String o = Arrays.toString(one.part(diff, Role.ONE));
				String t = Arrays.toString(two.part(diff, Role.TWO));
				switch (diff.kind()) {
				// Each kind names the sides that differ from REF: ONE keeps TWO equal to REF, TWO
				// keeps ONE equal to REF, BOTH has equal changes on both sides and CONFLICT has
				// unequal ones.
				case SAME:
					assertTrue(r.equals(o) && r.equals(t));
					break;
				case ONE:
					assertEquals(r, t);
					break;
				case TWO:
					assertEquals(r, o);
					break;
				case BOTH:
					assertEquals(o, t);
					break;
				case CONFLICT:
					assertNotEquals(o, t);
					break;
				// A CHANGE or any other kind is not expected in a three-way result.
				default:
					throw new AssertionError(diff.toString());
				}
			}
		}
	}

	/** A copy of the sequence with a few values changed, dropped or inserted. */
	private static Seq mutate(Random random, Seq seq) {
		// Values are stored as 'a' plus the value and mapped back by subtracting 'a' at the end.
		StringBuilder sb = new StringBuilder();
		for (int value : seq.values()) {
			// Out of 8 draws: 0 drops the value, 1 inserts a random 0 to 4 and keeps it, 2
			// replaces it with 3 to 5, and the rest copy it; since ref only uses 0 to 2, a
			// replacement never equals the value it replaced.
			int what = random.nextInt(8);
			if (what == 0) {
				continue;
			}
			if (what == 1) {
				sb.append((char) ('a' + random.nextInt(5)));
			}
			sb.append((char) ('a' + (what == 2 ? 3 + random.nextInt(3) : value)));
		}
		return new Seq(sb.chars().map(c -> c - 'a').toArray());
	}
}
