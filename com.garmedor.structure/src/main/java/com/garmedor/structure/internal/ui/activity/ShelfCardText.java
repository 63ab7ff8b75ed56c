/*
 * Canvas that paints one line of text vertically centred and clipped to its client area, with a
 * preferred size taken from the text extent. setText stores the text and triggers only a repaint,
 * so a caller that changes the text must lay out again for the size to update.
 */
package com.garmedor.structure.internal.ui.activity;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Plain-text drawing widget for activity shelf rows — paints a single line of text,
 * vertically centred and clipped to the client area, sized to the text extent.
 */
final class ShelfCardText extends Canvas {

    /**
     * Never null; setText maps null to the empty string.
     */
    private String text = ""; //$NON-NLS-1$

    ShelfCardText(Composite parent) {
        super(parent, SWT.DOUBLE_BUFFERED);
        setBackgroundMode(SWT.INHERIT_FORCE);
        addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                paintText(e.gc);
            }
        });
    }

    void setText(String value) {
        String next = value != null ? value : ""; //$NON-NLS-1$
        // Repaints only when the text actually changes; no relayout happens here.
        if (!next.equals(text)) {
            text = next;
            redraw();
        }
    }

    String getText() {
        return text;
    }

    private void paintText(GC gc) {
        if (text.isEmpty()) {
            return;
        }
        Rectangle area = getClientArea();
        if (area.width <= 0 || area.height <= 0) {
            return;
        }
        gc.setFont(getFont());
        Color fg = getForeground();
        if (fg != null && !fg.isDisposed()) {
            gc.setForeground(fg);
        }
        Point ext = gc.textExtent(text);
        // With an area 20 px high and text 15 px high, y is area.y + 2; taller text is pinned to
        // the top.
        int y = area.y + Math.max(0, (area.height - ext.y) / 2);
        gc.setClipping(area);
        // Transparent drawing lets the inherited background show behind the glyphs.
        gc.drawText(text, area.x, y, true);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        GC gc = new GC(this);
        try {
            gc.setFont(getFont());
            // Measuring a space when the text is empty keeps one line of height; positive hints
            // override the measured extent.
            String measure = text.isEmpty() ? " " : text; //$NON-NLS-1$
            Point ext = gc.textExtent(measure);
            int w = wHint != SWT.DEFAULT && wHint > 0 ? wHint : ext.x;
            int h = hHint != SWT.DEFAULT && hHint > 0 ? hHint : ext.y;
            return new Point(w, h);
        } finally {
            gc.dispose();
        }
    }
}
