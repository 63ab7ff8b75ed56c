package com.garmedor.structure.internal.ui.treeview;

/**
 * Keep {@code top + selection} anchored to the same row when the viewable model grows or shrinks (expand/collapse),
 * while keeping the same {@code top} scroll window as much as possible.
 */
public final class TreeViewportAnchor {

	private TreeViewportAnchor() {
	}

	/**
	 * @param index     remembered row under the cursor (model row index), or {@code -1}
	 * @param selection for fallback when {@code index < 0}
	 * @param viewable  formatted row count
	 * @param thumb     visible row count in the viewport
	 * @return new selection row within the page after shrinking {@code top} if needed
	 */
	public static int newSelection(final int index, final int selection, final int viewable, final int thumb) {
		final int maxSelection = maxSelection(viewable, thumb);
		// A negative index falls back to the selection, and a negative result is clamped to 0.
		int target = index >= 0 ? index : selection;
		if (target < 0) {
			target = 0;
		}
		// For example, with viewable 100 and thumb 20 the maximum is 80, so index 95 becomes 80.
		return Math.min(target, maxSelection);
	}

	/** Maximum legal selection row for {@code top == 0} in a page of {@code thumb} rows. */
	public static int maxSelection(final int viewable, final int thumb) {
		// Yields 0 when all rows fit in one page.
		return Math.max(0, viewable - thumb);
	}
}
