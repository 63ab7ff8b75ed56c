package com.garmedor.structure;

import com.garmedor.interfaces.IDiffNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

/**
 * Pure, UI-free helpers for preorder viewable slices (containment + subtree span).
 */
public final class ViewablePreorderMath {

	private ViewablePreorderMath() {
	}

	/**
	 * Strict descendant: walk parent pointers from {@code node}; {@code true} if
	 * {@code ancestor} is found strictly above {@code node}. Not equality.
	 */
	public static boolean isStrictDescendant(IDiffNode ancestor, IDiffNode node) {
		return isStrictDescendant(ancestor, node, IDiffNode::getParent);
	}

	/**
	 * Same as {@link #isStrictDescendant(IDiffNode, IDiffNode)} with a custom parent
	 * function.
	 */
	public static <N> boolean isStrictDescendant(N ancestor, N node, Function<N, N> parent) {
		// A node is not its own strict descendant, and null on either side is false. The parent
		// chain must end in null, because the loop has no other stop.
		if (node == null || ancestor == null || node == ancestor) {
			return false;
		}
		N p = parent.apply(node);
		while (p != null) {
			if (p == ancestor) {
				return true;
			}
			p = parent.apply(p);
		}
		return false;
	}

	/**
	 * For each index {@code i} in a valid preorder sequence, {@code span[i]} is the
	 * count of contiguous indices from
	 * {@code i} that form the viewable subtree (always {@code >= 1}).
	 */
	public static int[] computeSubtreeSpans(List<IDiffNode> list) {
		return computeSubtreeSpans(list, IDiffNode::getParent);
	}

	/**
	 * Preorder stack pass. The stack holds indices whose subtree is still open. A node that is not
	 * a strict descendant of the top closes that subtree at its own index. Example with A, B
	 * (child of A), C (child of B) and D (child of A): at D, C and B close at 3 while A stays
	 * open. The spans come out as A=4, B=2, C=1 and D=1. An empty list gives an empty array.
	 */
	public static <N> int[] computeSubtreeSpans(List<N> list, Function<N, N> parent) {
		int n = list.size();
		int[] endExclusive = new int[n];
		Deque<Integer> stack = new ArrayDeque<>();
		for (int i = 0; i < n; i++) {
			N node = list.get(i);
			while (!stack.isEmpty()) {
				int topIdx = stack.peek();
				if (isStrictDescendant(list.get(topIdx), node, parent)) {
					break;
				}
				// Each index is pushed and popped once. The cost is dominated by the parent walks
				// in isStrictDescendant, about depth steps per check.
				endExclusive[stack.pop()] = i;
			}
			stack.push(i);
		}
		// Subtrees still open at the end extend to the end of the list.
		while (!stack.isEmpty()) {
			endExclusive[stack.pop()] = n;
		}
		int[] span = new int[n];
		for (int i = 0; i < n; i++) {
			span[i] = endExclusive[i] - i;
		}
		return span;
	}

	/**
	 * Throws {@link AssertionError} if preorder span rules are violated.
	 */
	public static <N> void assertPreorderSpanInvariants(List<N> list, Function<N, N> parent) {
		int n = list.size();
		int[] span = computeSubtreeSpans(list, parent);
		for (int i = 0; i < n; i++) {
			int end = i + span[i];
			if (span[i] < 1) {
				throw new AssertionError("span[" + i + "] must be >= 1, got " + span[i]);
			}
			if (end > n) {
				throw new AssertionError("span[" + i + "] overflows list: i=" + i + " span=" + span[i] + " n=" + n);
			}
			N root = list.get(i);
			for (int j = i; j < end; j++) {
				if (j == i) {
					continue;
				}
				// Every index inside the range must hang below the range's first node.
				if (!isStrictDescendant(root, list.get(j), parent)) {
					throw new AssertionError(
							"index " + j + " in range of " + i + " is not under root " + root);
				}
			}
			// Only the first index past the range is checked. A descendant found there means the
			// subtree was split or the list is not in preorder.
			if (end < n && isStrictDescendant(root, list.get(end), parent)) {
				throw new AssertionError(
						"span[" + i + "] too short: index " + end + " still under root " + root);
			}
		}
	}
}
