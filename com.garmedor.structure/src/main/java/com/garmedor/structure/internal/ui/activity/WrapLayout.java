package com.garmedor.structure.internal.ui.activity;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Layout that distributes card controls across multiple rows, growing to fill the width of the
 * containing composite. Cards wrap onto additional rows when the available width cannot
 * hold their minimum size.
 */
public final class WrapLayout extends Layout {
    /** Default minimum width in pixels reserved for a single shelf card before wrapping. */
    public static final int DEFAULT_MIN_CARD_WIDTH = 300;

    /**
     * Spacing is fixed at 8 px both ways and has no setters.
     */
    private int minCardWidth = DEFAULT_MIN_CARD_WIDTH;
    private int horizontalSpacing = 8;
    private int verticalSpacing = 8;

    /**
     * Returns the minimum card width used for row wrapping.
     *
     * @return pixel width reserved per card before another card must wrap to a new row
     */
    public int getMinCardWidth() {
        return minCardWidth;
    }

    /** Sets the minimum card width used for row wrapping; values below 120 are clamped to 120. */
    public void setMinCardWidth(int minCardWidth) {
        this.minCardWidth = Math.max(120, minCardWidth);
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        Rectangle area = composite.getClientArea();
        // Width comes from the hint, then the current client width, then minCardWidth; the height
        // hint is ignored.
        int width = wHint != SWT.DEFAULT ? wHint : (area.width > 0 ? area.width : minCardWidth);
        return layoutInternal(composite, width, true);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
        Rectangle area = composite.getClientArea();
        // Layout is skipped until the composite has a width, so children keep their previous
        // bounds.
        if (area.width <= 0) {
            return;
        }
        layoutInternal(composite, area.width, false);
    }

    private Point layoutInternal(Composite composite, int width, boolean measureOnly) {
        List<Control> visible = new ArrayList<>();
        for (Control child : composite.getChildren()) {
            // Hidden or disposed children are neither placed nor counted toward the size.
            if (child != null && !child.isDisposed() && child.getVisible()) {
                visible.add(child);
            }
        }

        // Narrow containers never shrink cards below minCardWidth; the cards overflow instead.
        int avail = Math.max(minCardWidth, width);
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int maxWidth = 0;

        int index = 0;
        int n = visible.size();
        while (index < n) {
            int remaining = n - index;
            // Example: avail 700, min 300 and spacing 8 give 2 cards (608 ≤ 700, while 3 would
            // need 916), each (700 - 8) / 2 = 346 wide. A final row with fewer cards stretches
            // them, so a single leftover card gets the full 700.
            int maxInRow = maxCardsInRow(remaining, avail);
            int rowWidth = cardWidthForRow(maxInRow, avail);
            rowHeight = 0;

            for (int i = 0; i < maxInRow; i++) {
                Control child = visible.get(index + i);
                // Card height is the child's preferred height at the row width; the row takes the
                // tallest card.
                Point pref = child.computeSize(rowWidth, SWT.DEFAULT);
                int cardHeight = pref.y;
                if (!measureOnly) {
                    child.setBounds(x, y, rowWidth, cardHeight);
                }
                x += rowWidth + horizontalSpacing;
                rowHeight = Math.max(rowHeight, cardHeight);
            }

            index += maxInRow;
            maxWidth = Math.max(maxWidth, x);
            // Vertical spacing is added only between rows, never after the last one.
            if (index < n) {
                y += rowHeight + verticalSpacing;
                x = 0;
            }
        }

        if (rowHeight > 0 && index > 0) {
            y += rowHeight;
        }
        // This removes the trailing spacing. Example: two 346-wide cards leave x = 708, which
        // reports 700. No visible children gives (minCardWidth, 0).
        return new Point(Math.max(maxWidth - horizontalSpacing, minCardWidth), y);
    }

    private int maxCardsInRow(int remaining, int avail) {
        int max = 0;
        for (int k = 1; k <= remaining; k++) {
            int needed = k * minCardWidth + (k - 1) * horizontalSpacing;
            if (needed <= avail) {
                max = k;
            } else {
                break;
            }
        }
        // At least one card per row, so the row loop in layoutInternal always advances.
        return Math.max(1, max);
    }

    private int cardWidthForRow(int cardsInRow, int avail) {
        if (cardsInRow <= 1) {
            return avail;
        }
        int gaps = (cardsInRow - 1) * horizontalSpacing;
        return Math.max(minCardWidth, (avail - gaps) / cardsInRow);
    }
}
