package com.garmedor.structure.internal.ui.activity;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * Rounded, tinted determinate progress bar for shelf cards. Unlike the
 * native SWT {@code ProgressBar}, this renders the fill as a rounded-end
 * tinted rect over a neutral rounded track on all platforms.
 *
 * <p>Range is [0, maximum]; the default maximum is 100.</p>
 */
public final class ShelfProgressBar extends Composite {

    /**
     * The colours built from these are owned by each bar instance and disposed with it.
     */
    private static final int FILL_R = 0x0A;
    private static final int FILL_G = 0x84;
    private static final int FILL_B = 0xFF;

    private static final int TRACK_R = 0xE6;
    private static final int TRACK_G = 0xE6;
    private static final int TRACK_B = 0xE8;

    private int maximum = 100;
    private int selection;
    private Color fillColor;
    private Color trackColor;

    /**
     * Creates a progress bar.
     *
     * @param parent parent composite
     * @param style  SWT style bits (e.g. {@link SWT#SMOOTH}); the bar is always
     *               painted here, so {@link SWT#INDETERMINATE} is unsupported
     */
    public ShelfProgressBar(Composite parent, int style) {
        // The paint listener fills only the track and fill shapes and never clears the rest of the
        // area.
        super(parent, style | SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
        this.fillColor = new Color(getDisplay(), FILL_R, FILL_G, FILL_B);
        this.trackColor = new Color(getDisplay(), TRACK_R, TRACK_G, TRACK_B);

        addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                paintBar(e.gc);
            }
        });
        addDisposeListener(e -> {
            fillColor.dispose();
            trackColor.dispose();
        });
    }

    /** Returns the maximum value (defaults to 100). */
    public int getMaximum() {
        return maximum;
    }

    /** Sets the maximum value; values below 1 are clamped to 1. */
    public void setMaximum(int maximum) {
        // A maximum of at least 1 keeps the division in paintBar defined. Lowering it pulls the
        // selection down, and that value is not restored if the maximum is raised again.
        this.maximum = Math.max(1, maximum);
        if (selection > this.maximum) {
            selection = this.maximum;
        }
        redraw();
    }

    /** Returns the current selection in [0, maximum]. */
    public int getSelection() {
        return selection;
    }

    /** Sets the current selection, clamped to [0, maximum]. */
    public void setSelection(int selection) {
        // Out-of-range values are clamped; repaints only on change.
        int clamped = Math.max(0, Math.min(selection, maximum));
        if (this.selection != clamped) {
            this.selection = clamped;
            redraw();
        }
    }

    private void paintBar(GC gc) {
        Rectangle area = getClientArea();
        if (area.width <= 0 || area.height <= 0) {
            return;
        }
        // Thin bar between 4 and 6 px tall, centered vertically.
        int h = Math.max(4, Math.min(area.height, 6));
        // Example: an area 20 px tall gives h = 6, y = 7 and radius 3. Areas under 4 px still get
        // a 4 px bar drawn from y = 0.
        int y = (area.height - h) / 2;
        int radius = h / 2;

        gc.setAntialias(SWT.ON);
        gc.setBackground(trackColor);
        // Drawn from x = 0 across the full client width.
        gc.fillRoundRectangle(0, y, area.width, h, radius, radius);

        if (selection > 0 && maximum > 0) {
            // The long product avoids int overflow. Example: width 200 at selection 30 of 100
            // gives 60.
            int fillW = (int) ((long) area.width * selection / maximum);
            // Keep the fill at least two radii wide when there is any
            // progress, so the leading edge stays a clean semicircle.
            fillW = Math.max(radius * 2, fillW);
            // Keeps the minimum two-radius fill inside a very narrow track.
            fillW = Math.min(fillW, area.width);
            gc.setBackground(fillColor);
            gc.fillRoundRectangle(0, y, fillW, h, radius, radius);
        }
    }
}
