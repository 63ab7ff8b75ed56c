package com.garmedor.structure.internal.ui.activity;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A small clickable disclosure control rendered as an expand/collapse
 * chevron.
 *
 * <p>The control is rendered with a GC: a pair of short stroked chevron
 * segments pointing down when expanded and right when collapsed. The color
 * follows the foreground, drawn more opaque on hover, and the control
 * inherits the parent background so it blends in. Clicking invokes the
 * supplied toggle; the optional double-click handler is invoked on a
 * double click instead.</p>
 */
public final class ShelfDisclosureAffordance extends Canvas {

    /** Short chevron segments, drawn in foreground color. */
    private static final int CHEVRON_STROKE_PX = 2;
    /**
     * Each wing starts this far from the centre along one axis, so a chevron spans 6 px across its
     * wide side.
     */
    private static final int CHEVRON_HALF_SPAN_PX = 3;
    private static final int MIN_WIDTH = 14;
    private static final int MIN_HEIGHT = 18;

    /**
     * A new control starts expanded, with the chevron pointing down, until setExpanded(false) is
     * called.
     */
    private boolean expanded = true;
    private boolean hover;
    private final Runnable onToggle;
    private final Runnable onDoubleClick;

    /**
     * Creates a disclosure affordance that toggles on single click.
     *
     * @param parent   parent composite
     * @param onToggle invoked on a single click
     */
    public ShelfDisclosureAffordance(Composite parent, Runnable onToggle) {
        this(parent, onToggle, null);
    }

    /**
     * Creates a disclosure affordance with an optional double-click handler.
     *
     * @param parent        parent composite
     * @param onToggle      invoked on a single click (card expand/collapse)
     * @param onDoubleClick invoked on a double click, or {@code null} to
     *                      ignore double clicks
     */
    public ShelfDisclosureAffordance(Composite parent, Runnable onToggle, Runnable onDoubleClick) {
        // The paint listener only strokes the chevron and never fills, so the area behind it comes
        // from the inherited parent background set below.
        super(parent, SWT.NONE);
        this.onToggle = onToggle;
        this.onDoubleClick = onDoubleClick;
        setBackgroundMode(SWT.INHERIT_FORCE);

        addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                paintChevron(e.gc);
            }
        });

        addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent e) {
                hover = true;
                redraw();
            }

            @Override
            public void mouseExit(MouseEvent e) {
                hover = false;
                redraw();
            }
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // Only the primary button acts; other buttons never toggle.
                if (e.button != 1) {
                    return;
                }
                // In SWT the first release of a double click already reports count 1, so a double
                // click runs onToggle first and then onDoubleClick. With no double-click handler,
                // the count-2 release does nothing, and counts above 2 are always ignored.
                if (e.count == 2 && onDoubleClick != null) {
                    onDoubleClick.run();
                } else if (e.count == 1 && onToggle != null) {
                    onToggle.run();
                }
            }
        });

        setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
    }

    /** Sets the expanded state and flips the chevron direction to match. */
    public void setExpanded(boolean expanded) {
        // Repaints only when the state actually changes.
        if (this.expanded != expanded) {
            this.expanded = expanded;
            redraw();
        }
    }

    /** Returns whether the chevron is currently pointing down (expanded). */
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // A hint is used exactly, even below the minimum; without hints the control is 14 x 18.
        int w = (wHint != SWT.DEFAULT) ? wHint : MIN_WIDTH;
        int h = (hHint != SWT.DEFAULT) ? hHint : MIN_HEIGHT;
        return new Point(w, h);
    }

    private void paintChevron(GC gc) {
        Rectangle b = getClientArea();
        // An unsized or collapsed control has nothing to paint.
        if (b.width <= 0 || b.height <= 0) {
            return;
        }
        int cx = b.x + b.width / 2;
        int cy = b.y + b.height / 2;

        Color fg = getForeground();
        if (fg == null || fg.isDisposed()) {
            fg = getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
        }
        if (expanded) {
            paintChevronDown(gc, cx, cy, fg, hover);
        } else {
            paintChevronRight(gc, cx, cy, fg, hover);
        }
    }

    private static void paintChevronDown(GC gc, int cx, int cy, Color fg, boolean emphasize) {
        // Hover raises the stroke alpha from 168 to 230.
        int alpha = emphasize ? 230 : 168;
        // Example: with cy = 9 the wings sit at y 8 and the tip at y 11, spanning x from cx - 3 to
        // cx + 3.
        int wingY = cy - 1;
        int tipY = cy + 2;
        strokeChevron(gc, fg, alpha, cx - CHEVRON_HALF_SPAN_PX, wingY, cx, tipY);
        strokeChevron(gc, fg, alpha, cx, tipY, cx + CHEVRON_HALF_SPAN_PX, wingY);
    }

    private static void paintChevronRight(GC gc, int cx, int cy, Color fg, boolean emphasize) {
        int alpha = emphasize ? 230 : 168;
        // Example: with cx = 7 the wings sit at x 5 and the tip at x 8, spanning y from cy - 3 to
        // cy + 3.
        int wingX = cx - 2;
        int tipX = cx + 1;
        strokeChevron(gc, fg, alpha, wingX, cy - CHEVRON_HALF_SPAN_PX, tipX, cy);
        strokeChevron(gc, fg, alpha, tipX, cy, wingX, cy + CHEVRON_HALF_SPAN_PX);
    }

    /**
     * Every GC attribute changed here is saved and restored in finally, so each stroke leaves the
     * paint GC as it found it, even if drawing throws.
     */
    private static void strokeChevron(GC gc, Color fg, int alpha, int x1, int y1, int x2, int y2) {
        int prevA = gc.getAlpha();
        int prevW = gc.getLineWidth();
        int prevJoin = gc.getLineJoin();
        int prevCap = gc.getLineCap();
        Color prevFg = gc.getForeground();
        try {
            gc.setForeground(fg);
            gc.setAlpha(alpha);
            gc.setLineJoin(SWT.JOIN_ROUND);
            gc.setLineCap(SWT.CAP_ROUND);
            gc.setLineWidth(CHEVRON_STROKE_PX);
            gc.drawLine(x1, y1, x2, y2);
        } finally {
            gc.setAlpha(prevA);
            gc.setLineWidth(prevW);
            gc.setLineJoin(prevJoin);
            gc.setLineCap(prevCap);
            gc.setForeground(prevFg);
        }
    }

    /** Minimum width the control needs. */
    public static int preferredWidth() {
        return MIN_WIDTH;
    }

    /** Minimum height the control needs. */
    public static int preferredHeight() {
        return MIN_HEIGHT;
    }
}
