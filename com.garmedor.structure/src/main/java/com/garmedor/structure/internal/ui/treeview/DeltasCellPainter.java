package com.garmedor.structure.internal.ui.treeview;

import com.garmedor.script.Role;
import com.garmedor.structure.internal.ui.SyncPreview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.LineAttributes;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Pure-paint helper for the structure-tree DELTAS column. Paints, centred in a cell:
 * {@code <text> <operator-disc> <thin-arrow>}.
 *
 * <p>The disc is a filled <b>circle</b> with the op's glyph inside — {@code +} add, a cubic-bezier
 * <b>wave</b> replace, {@code −} remove. Same shape for every type; only the COLOUR carries the
 * added/replaced/removed semantics. The thin arrow sits before the disc when it points left and
 * after it otherwise.
 *
 * <p>The disc fill is the row background mixed toward the op's semantic colour, and its glyph and
 * the arrow are derived from that SAME semantic colour (nudged toward the theme foreground only
 * if too faint), so the glyph, arrow and tinted circle read as ONE coloured mark.
 */
public final class DeltasCellPainter {

    /** Operator glyph drawn inside the colored disc. */
    public enum Operator { ADD, REPLACE, REMOVE }

    /** Everything needed to paint one row's delta mark. */
    public static final class Plan {

        private final SyncPreview.PlannedOp op;
        /**
         * May be null, which paints a neutral, foreground-coloured mark.
         */
        private final RGB semantic;

        public Plan(SyncPreview.PlannedOp op, RGB semantic) {
            this.op = op;
            this.semantic = semantic;
        }

        public SyncPreview.PlannedOp op() {
            return op;
        }

        /** The op kind's theme colour, or {@code null} for a neutral mark. */
        public RGB semantic() {
            return semantic;
        }
    }

    /** Resolved per-draw colours for the mark. */
    static final class Palette {

        final RGB disc;
        final RGB symbol;
        final RGB arrow;

        Palette(RGB disc, RGB symbol, RGB arrow) {
            this.disc = disc;
            this.symbol = symbol;
            this.arrow = arrow;
        }
    }

    static final int TEXT_GAP = 4;
    static final int OPERATOR_GAP = 2;
    static final int MARGIN = 1;
    private static final int CIRCLE_OVERSHOOT = 3;
    private static final float STROKE = 1.3f;
    private static final float SYMBOL_STROKE = 1.5f;
    /** Base row-bg → semantic mix for the disc FILL (low so the bare disc stays subtle). */
    static final double DISC_MIX = 0.25;
    private static final double MAX_DISC_MIX = 0.60;
    /** Contrast the disc FILL aims to clear against the row bg, raising the mix up to its cap. */
    static final double MIN_DISC_CONTRAST = 1.2;
    /**
     * Minimum contrast of the CENTRAL SYMBOL (the readable element) against the disc. The symbol
     * is nudged toward the row foreground only until it clears this; it is NOT forced to the
     * foreground.
     */
    static final double MIN_SYMBOL_CONTRAST = 3.0;
    private static final double CAP_PER_ASCENT = 0.72;
    private static final double MIN_CONTRAST = 3.5;

    private DeltasCellPainter() {}

    /**
     * The op-kind semantic colour for an arrow/glyph on the row background, nudged toward the row
     * foreground only if its raw theme colour is too faint to read — unchanged when it already
     * clears contrast.
     */
    public static RGB accent(RGB semantic, RGB rowBg, RGB fg) {
        return nudge(semantic, fg, rowBg, MIN_CONTRAST);
    }

    /**
     * The full colour set for one mark: the disc FILL (a clear but modest tint of the op colour),
     * the SYMBOL that sits on it (the op colour nudged — never forced — until it is comfortably
     * readable on that specific disc), and the ARROW (the colour on the plain row background).
     * With no semantic the disc is a neutral tint and symbol and arrow use the foreground.
     */
    static Palette palette(RGB semantic, RGB rowBg, RGB fg) {
        if (semantic == null)  {
            return new Palette(mix(rowBg, fg, DISC_MIX), fg, fg);
        }
        // Disc FILL: the op colour at the lowest mix that is distinct from the row background,
        // stepping up to the mix cap; past the cap the capped tint is used as is.
        double mix = DISC_MIX;
        RGB disc = mix(rowBg, semantic, mix);
        // With a 0.05 step the mix tries 0.25, 0.30, … 0.60. Math.min keeps floating-point drift
        // from passing the cap.
        while (contrast(disc, rowBg) < MIN_DISC_CONTRAST && mix < MAX_DISC_MIX) {
            mix = Math.min(MAX_DISC_MIX, mix + 0.05);
            disc = mix(rowBg, semantic, mix);
        }
        // Symbol sits ON that specific disc: nudge it toward the foreground only to clear the floor.
        RGB symbol = nudge(semantic, fg, disc, MIN_SYMBOL_CONTRAST);
        // Arrow lives on the plain row background, so clear it there.
        RGB arrow = nudge(semantic, fg, rowBg, MIN_CONTRAST);
        return new Palette(disc, symbol, arrow);
    }

    /** The base disc mix lifted to the lowest value that still yields a DISTINCT fill. */
    static double discMix(RGB semantic, RGB rowBg) {
        double mix = DISC_MIX;
        // This must step exactly like the disc loop in palette(), or the reported mix will not
        // match the painted fill.
        while (contrast(mix(rowBg, semantic, mix), rowBg) < MIN_DISC_CONTRAST && mix < MAX_DISC_MIX) {
            mix = Math.min(MAX_DISC_MIX, mix + 0.05);
        }
        return mix;
    }

    /** Linear blend {@code base} → {@code toward} by {@code amount} in [0,1]. */
    static RGB mix(RGB base, RGB toward, double amount) {
        // The amount must stay within [0,1] or a channel can leave 0..255, which the SWT RGB
        // constructor rejects. For example, white mixed toward black at 0.25 gives 191.25, rounded
        // to 191 per channel.
        return new RGB(
            (int) Math.round(base.red * (1 - amount) + toward.red * amount),
            (int) Math.round(base.green * (1 - amount) + toward.green * amount),
            (int) Math.round(base.blue * (1 - amount) + toward.blue * amount));
    }

    /** Blend {@code from} → {@code toward} in ~10% steps until &gt;= {@code min} contrast on {@code bg}. */
    private static RGB nudge(RGB from, RGB toward, RGB bg, double min) {
        RGB c = from;
        // Step 0 re-tests the unchanged colour, then each step moves another tenth toward the
        // target. If even the full target (step 10) misses the floor, the target itself is
        // returned, not the original.
        for (int i = 0; i <= 10 && contrast(c, bg) < min; i++) {
            c = mix(from, toward, i / 10.0);
        }
        return c;
    }

    /** Relative-luminance contrast ratio (WCAG), 1..21. */
    static double contrast(RGB a, RGB b) {
        double la = luminance(a), lb = luminance(b);
        // The 0.05 offsets keep the ratio finite on pure black: white on black gives (1 + 0.05) /
        // (0 + 0.05) = 21.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private static double luminance(RGB c) {
        return 0.2126 * linear(c.red) + 0.7152 * linear(c.green) + 0.0722 * linear(c.blue);
    }

    private static double linear(int channel) {
        double s = channel / 255.0;
        // Standard sRGB linearisation: a straight segment below the 0.03928 threshold, the 2.4
        // power curve above it.
        return s <= 0.03928 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
    }

    /** The disc's glyph for a planned op: COPY → +, REPLACE → wave, DELETE → −. */
    public static Operator operator(SyncPreview.PlannedOp op) {
        // op must be non-null. COPY and any other action fall through to the + glyph.
        switch (op.action()) {
            case REPLACE:
                return Operator.REPLACE;
            case DELETE:
                return Operator.REMOVE;
            case COPY:
            default:
                return Operator.ADD;
        }
    }

    /**
     * Whether the arrow points LEFT (toward the disc): true when the op's target is the reference
     * side.
     */
    public static boolean arrowPointsLeft(SyncPreview.PlannedOp op) {
        if (op.target() == Role.REF)  {
            return true;
        } else {
            return false;
        }
    }

    static int discDiameter(int fontAscent) {
        // With ascent 12: round(8.64) = 9, plus 3 overshoot gives a 12px disc, never below 7.
        int cap = (int) Math.round(fontAscent * CAP_PER_ASCENT);
        return Math.max(7, cap + CIRCLE_OVERSHOOT);
    }

    static int arrowLength(int diameter) {
        // A 12px disc gives round(7.2) = 7, so groupWidth is 12 + 2 + 7 = 21.
        return Math.max(5, (int) Math.round(diameter * 0.6));
    }

    static int groupWidth(int diameter) {
        return diameter + OPERATOR_GAP + arrowLength(diameter);
    }

    /** Whether text + gap + group fit inside the cell leaving {@link #MARGIN} on each side. */
    static boolean textFits(int cellWidth, int textWidth, int diameter) {
        // For a 40px cell and 10px text: 10 + 4 + 21 = 35 ≤ 38, so it fits.
        if (textWidth + TEXT_GAP + groupWidth(diameter) <= cellWidth - 2 * MARGIN)  {
            return true;
        } else {
            return false;
        }
    }

    /** Paint {@code <text>} + {@code <disc,operator,arrow>} centred in {@code rcCell}. */
    public static void paint(GC gc, Rectangle rcCell, String text, Plan plan) {
        FontMetrics fm = gc.getFontMetrics();
        int d = discDiameter(fm.getAscent());
        int groupW = groupWidth(d);
        String shownText = text == null ? "" : text;
        int textW = shownText.isEmpty() ? 0 : gc.stringExtent(shownText).x;
        // Text that does not fit is dropped whole rather than clipped. The mark is always painted.
        if (textW > 0 && !textFits(rcCell.width, textW, d)) {
            shownText = "";
            textW = 0;
        }
        int totalW = textW + (textW > 0 ? TEXT_GAP : 0) + groupW;
        // In a cell too narrow for the content, the mark starts at the 1px margin instead of a
        // negative centring offset.
        int x = rcCell.x + Math.max(MARGIN, (rcCell.width - totalW) / 2);
        int y = rcCell.y + (rcCell.height - fm.getHeight()) / 2;
        if (textW > 0) {
            // Drawn transparent so the cell's background shows through.
            gc.drawString(shownText, x, y, true);
        }
        double capHeight = fm.getAscent() * CAP_PER_ASCENT;
        // Baseline (y + ascent) raised by half the cap height, so disc and arrow centre on capital
        // letters rather than the full line box.
        float cy = (float) (y + fm.getAscent() - capHeight / 2.0);
        int gx = x + textW + (textW > 0 ? TEXT_GAP : 0);
        int alen = arrowLength(d);
        // A left-pointing arrow comes before the disc; otherwise it follows it.
        boolean left = arrowPointsLeft(plan.op());
        int discX = left ? gx + alen + OPERATOR_GAP : gx;
        int arrowX = left ? gx : gx + d + OPERATOR_GAP;
        Color prevFg = gc.getForeground();
        Color prevBg = gc.getBackground();
        LineAttributes prevLine = gc.getLineAttributes();
        int prevAa = gc.getAntialias();
        // The GC's foreground and background at entry are taken as the row colours, so the caller
        // must set them before painting.
        Palette pal = palette(plan.semantic(), prevBg.getRGB(), prevFg.getRGB());
        Color discColor = new Color(gc.getDevice(), pal.disc);
        Color symbolColor = new Color(gc.getDevice(), pal.symbol);
        Color arrowColor = new Color(gc.getDevice(), pal.arrow);
        gc.setAntialias(SWT.ON);
        // The finally block restores every GC attribute changed here and disposes the per-call
        // colours, even if drawing throws.
        try {
            gc.setBackground(discColor);
            gc.setForeground(symbolColor);
            drawOperator(gc, operator(plan.op()), discX, cy, d);
            gc.setForeground(arrowColor);
            // Set after drawOperator, which leaves the thicker glyph stroke on the GC.
            gc.setLineAttributes(new LineAttributes(STROKE, SWT.CAP_ROUND, SWT.JOIN_ROUND));
            drawArrow(gc, arrowX, cy, alen, left);
        } finally {
            gc.setAntialias(prevAa);
            gc.setLineAttributes(prevLine);
            gc.setBackground(prevBg);
            gc.setForeground(prevFg);
            discColor.dispose();
            symbolColor.dispose();
            arrowColor.dispose();
        }
    }

    /** Filled fully-rounded disc + its glyph, all as {@link Path}s (no rasterised-circle staircase). */
    private static void drawOperator(GC gc, Operator operator, float x, float cy, int d) {
        float r = d / 2f;
        float cx = x + r;
        Path disc = new Path(gc.getDevice());
        Path sym = new Path(gc.getDevice());
        try {
            disc.addArc(cx - r, cy - r, d, d, 0, 360);
            // fillPath uses the GC background (the disc colour). The glyph below is stroked with
            // the foreground (the symbol colour).
            gc.fillPath(disc);

            // A 12px disc gives arms of about 3.5px each side of centre.
            float w = d * 0.29f;
            switch (operator) {
                case ADD:
                    sym.moveTo(cx - w, cy);
                    sym.lineTo(cx + w, cy);
                    sym.moveTo(cx, cy - w);
                    sym.lineTo(cx, cy + w);
                    break;
                case REMOVE:
                    sym.moveTo(cx - w, cy);
                    sym.lineTo(cx + w, cy);
                    break;
                case REPLACE:
                default:
                    // S-shaped wave: two cubic half-arcs meeting at the centre.
                    float waveW = d * 0.31f;
                    // A cubic whose two control points sit at height h peaks at 3/4 h, so the 4/3
                    // factor makes the wave's actual crest d × 0.115.
                    float bump = d * 0.115f * 4f / 3f;
                    float k = waveW * 0.36f;
                    sym.moveTo(cx - waveW, cy);
                    sym.cubicTo(cx - waveW + k, cy - bump, cx - k, cy - bump, cx, cy);
                    sym.cubicTo(cx + k, cy + bump, cx + waveW - k, cy + bump, cx + waveW, cy);
                    break;
            }
            // Round joins/caps so the glyph strokes (thick bars, and ESPECIALLY the wave's tight
            // control-point corners) render as smooth curves instead of mitered points.
            gc.setLineAttributes(new LineAttributes(SYMBOL_STROKE, SWT.CAP_ROUND, SWT.JOIN_ROUND));
            gc.drawPath(sym);
        } finally {
            disc.dispose();
            sym.dispose();
        }
    }

    /** Thin central line with an open chevron head at the tip, pointing left or right. */
    private static void drawArrow(GC gc, float x, float cy, int len, boolean pointLeft) {
        // With equal x and y offsets the chevron arms run at 45°. A 7px arrow gives a 2.8px head,
        // never below 2.
        float headLen = Math.max(2f, len * 0.40f);
        // Both ends are inset slightly from the arrow's box.
        float right = x + len - 0.65f;
        float shaftStartX;
        float shaftEndX;
        float headTipX;
        float chevronX;
        if (pointLeft) {
            headTipX = x + 0.65f;
            shaftStartX = right;
            shaftEndX = headTipX;
            chevronX = headTipX + headLen;
        } else {
            headTipX = right;
            shaftStartX = x + 0.65f;
            shaftEndX = headTipX;
            chevronX = headTipX - headLen;
        }
        Path p = new Path(gc.getDevice());
        try {
            p.moveTo(shaftStartX, cy);
            p.lineTo(shaftEndX, cy);
            p.moveTo(chevronX, cy - headLen);
            p.lineTo(headTipX, cy);
            p.lineTo(chevronX, cy + headLen);
            gc.drawPath(p);
        } finally {
            p.dispose();
        }
    }

}
