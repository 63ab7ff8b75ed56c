/*
 * Paints an image-only button on a canvas, with a translucent rounded fill under the glyph while
 * hovered or pressed. The mouse listeners keep the hover and pressed flags, and the paint listener
 * reads them. A left-button release runs the activation callback only if the control is enabled,
 * the press started here, and the release falls inside the client area. Disabling clears both
 * flags so no fill is left behind. Sizing uses the enabled image's bounds plus 4 px, never less
 * than MIN_SIZE, and the static helpers apply the same formula to any image.
 */
package com.garmedor.structure.internal.ui.activity;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Small custom inline shelf action button, following the
 * {@link ShelfDisclosureAffordance} painted canvas pattern.
 *
 * <p>Cursor policy: inline actions show {@link SWT#CURSOR_HAND} while the
 * control is enabled and the default cursor while disabled. Clicks on a
 * disabled action are rejected by the listeners; see
 * {@link #setActionEnabled(boolean)}.</p>
 */
final class ShelfInlineAction extends Canvas {

    /**
     * Floor for both width and height: a 16 px image gives max(22, 20) = 22, while a 24 px image
     * gives 28.
     */
    private static final int MIN_SIZE = 22;
    /**
     * Fill alphas are on the GC's 0–255 scale, so the press fill is visibly stronger than the
     * hover fill.
     */
    private static final int HOVER_FILL_ALPHA = 36;
    private static final int PRESS_FILL_ALPHA = 56;
    private static final int DISABLED_IMAGE_ALPHA = 120;

    private final Image enabledImage;
    private final Image disabledImage;
    private final Runnable onActivate;

    private boolean enabled = true;
    private boolean hover;
    private boolean pressed;

    ShelfInlineAction(Composite parent, Image enabledImage, Image disabledImage,
            Runnable onActivate) {
        super(parent, SWT.DOUBLE_BUFFERED);
        // The enabled image is required because computeSize and paintAction read its bounds; the
        // disabled image may be null.
        if (enabledImage == null) {
            throw new NullPointerException("enabledImage");
        }
        this.enabledImage = enabledImage;
        this.disabledImage = disabledImage;
        this.onActivate = onActivate;
        setBackgroundMode(SWT.INHERIT_FORCE);

        addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                paintAction(e.gc);
            }
        });

        addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent e) {
                // A disabled action never gains hover, so no fill appears under the pointer.
                if (enabled) {
                    hover = true;
                    redraw();
                }
            }

            @Override
            public void mouseExit(MouseEvent e) {
                // Clearing pressed on exit means leaving during a press and then releasing never
                // activates, even after moving back in.
                hover = false;
                pressed = false;
                redraw();
            }
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                if (e.button == 1 && enabled) {
                    pressed = true;
                    redraw();
                }
            }

            @Override
            public void mouseUp(MouseEvent e) {
                if (e.button != 1) {
                    return;
                }
                // The flag is read before the reset so the repaint always drops the press fill,
                // even when the click is rejected.
                boolean wasPressed = pressed;
                pressed = false;
                redraw();
                // Without wasPressed, a release whose press began elsewhere, or before the action
                // was enabled, would still activate.
                if (!enabled || !wasPressed) {
                    return;
                }
                if (onActivate != null) {
                    // Release coordinates are relative to this control, so a release outside its
                    // client area is rejected.
                    Rectangle hit = getClientArea();
                    if (hit.contains(e.x, e.y)) {
                        onActivate.run();
                    }
                }
            }
        });

        setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
    }

    void setActionEnabled(boolean actionEnabled) {
        if (enabled == actionEnabled) {
            return;
        }
        enabled = actionEnabled;
        // Stale hover or press state is dropped so that re-enabling does not show a fill until the
        // next mouseEnter.
        if (!enabled) {
            hover = false;
            pressed = false;
        }
        // Hand cursor while enabled, default cursor while disabled.
        setCursor(enabled
                ? getDisplay().getSystemCursor(SWT.CURSOR_HAND)
                : null);
        redraw();
    }

    boolean isActionEnabled() {
        return enabled;
    }

    private void paintAction(GC gc) {
        Rectangle area = getClientArea();
        if (area.width <= 0 || area.height <= 0) {
            return;
        }

        // The fill is drawn before the glyph so the image sits on top of it.
        if (enabled && (hover || pressed)) {
            paintAffordanceFill(gc, area, pressed ? PRESS_FILL_ALPHA : HOVER_FILL_ALPHA);
        }

        Image glyph = enabled ? enabledImage : activeDisabledImage();
        if (glyph == null || glyph.isDisposed()) {
            return;
        }

        Rectangle ib = glyph.getBounds();
        // Centers the glyph: a 22 px area and a 16 px image give an offset of 3. A larger image
        // gets a negative offset.
        int x = area.x + (area.width - ib.width) / 2;
        int y = area.y + (area.height - ib.height) / 2;

        // Alpha is restored so the reduced disabled opacity does not leak into later painting on
        // this GC.
        int prevAlpha = gc.getAlpha();
        try {
            if (!enabled) {
                gc.setAlpha(DISABLED_IMAGE_ALPHA);
            }
            gc.drawImage(glyph, x, y);
        } finally {
            gc.setAlpha(prevAlpha);
        }
    }

    private Image activeDisabledImage() {
        if (disabledImage != null && !disabledImage.isDisposed()) {
            return disabledImage;
        }
        return enabledImage;
    }

    private static void paintAffordanceFill(GC gc, Rectangle area, int alpha) {
        Color fg = gc.getForeground();
        if (fg == null || fg.isDisposed()) {
            fg = gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
        }
        int prevAlpha = gc.getAlpha();
        Color prevBg = gc.getBackground();
        try {
            gc.setForeground(fg);
            gc.setAlpha(alpha);
            gc.setBackground(fg);
            int pad = 2;
            // Radius is half the shorter side, so a 22×22 area yields an 18×18 fill at (2, 2) with
            // 11 px corner arcs.
            int r = Math.min(area.width, area.height) / 2;
            gc.fillRoundRectangle(area.x + pad, area.y + pad, area.width - pad * 2,
                    area.height - pad * 2, r, r);
        } finally {
            gc.setAlpha(prevAlpha);
            if (prevBg != null && !prevBg.isDisposed()) {
                gc.setBackground(prevBg);
            }
        }
    }

    /**
     * A positive hint replaces the image-derived size; zero or SWT.DEFAULT keeps it.
     */
    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        Rectangle ib = enabledImage.getBounds();
        int w = Math.max(MIN_SIZE, ib.width + 4);
        int h = Math.max(MIN_SIZE, ib.height + 4);
        if (wHint != SWT.DEFAULT && wHint > 0) {
            w = wHint;
        }
        if (hHint != SWT.DEFAULT && hHint > 0) {
            h = hHint;
        }
        return new Point(w, h);
    }

    /**
     * Matches the unhinted computeSize formula, and falls back to MIN_SIZE for a null or disposed
     * image.
     */
    static int preferredWidth(Image image) {
        if (image != null && !image.isDisposed()) {
            return Math.max(MIN_SIZE, image.getBounds().width + 4);
        }
        return MIN_SIZE;
    }

    static int preferredHeight(Image image) {
        if (image != null && !image.isDisposed()) {
            return Math.max(MIN_SIZE, image.getBounds().height + 4);
        }
        return MIN_SIZE;
    }
}
