package com.garmedor.structure.internal.ui.activity;

import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.SyncOp;
import com.garmedor.structure.internal.sync.ISyncOperation;
import com.garmedor.structure.internal.sync.OperationProgressSnapshot;
import com.garmedor.structure.internal.sync.SyncOperationState;

import java.text.MessageFormat;

/**
 * Pure card copy helpers for the operation card's identity line, telemetry line,
 * progress percent and route tooltip.
 * <p>
 * Telemetry, headline and progress values are delegated to {@link ActivityShelfTelemetry}.
 * </p>
 */
public final class OperationCardFormatter {

    /** Below this card width the identity line carries no item counts. */
    private static final int WIDTH_NARROW = 340;

    /** Below this card width item counts use the compact form. */
    private static final int WIDTH_MEDIUM = 480;

    private OperationCardFormatter() {
    }

    /** Primary identity: verb, optional item counts, then the route summary. */
    public static String identityLine(ISyncOperation op, SyncOperationState state,
            OperationProgressSnapshot snap, int cardWidthPx) {
        String route = ActivityShelfTelemetry.routeSummary(op);
        // Queued ops show the headline instead of a verb and never show item counts.
        if (state == SyncOperationState.QUEUED) {
            return ActivityShelfTelemetry.headline(op, state, snap) + " \u2022 " + route;
        }
        SyncOp kind = op.op();
        String verb = kind != null ? kind.getName() : "";
        // A null op kind or an empty name falls back to the headline.
        if (verb.isEmpty()) {
            verb = ActivityShelfTelemetry.headline(op, state, snap);
        }
        String counts = itemCountFragment(snap, cardWidthPx);
        if (counts.isEmpty()) {
            return verb + " \u2022 " + route;
        }
        return verb + " " + counts + " \u2022 " + route;
    }

    /** Technical status line. */
    public static String telemetryLine(ISyncOperation op, SyncOperationState state,
            OperationProgressSnapshot snap) {
        return ActivityShelfTelemetry.telemetryLine(op, state, snap);
    }

    /** Progress bar selection 0–100. */
    public static int progressPercent(ISyncOperation op, SyncOperationState state,
            OperationProgressSnapshot snap) {
        return ActivityShelfTelemetry.progressSelection(state, snap,
            ActivityShelfTelemetry.hasRecordedErrors(op));
    }

    /** Full route for hover tooltips. */
    public static String routeTooltip(ISyncOperation op) {
        return ActivityShelfTelemetry.routeSummary(op);
    }

    /**
     * Item count fragment for the identity line — empty before the operation has started
     * or below {@link #WIDTH_NARROW}, compact below {@link #WIDTH_MEDIUM}, full otherwise.
     */
    private static String itemCountFragment(OperationProgressSnapshot snap, int cardWidthPx) {
        // No counts are shown before the op starts or while the total is unknown, that is, 0 or
        // less.
        if (snap == null || !snap.hasStarted() || snap.totalCount() <= 0) {
            return "";
        }
        // done is clamped to total, so 12 done of 10 shows as 10.
        int done = Math.min(snap.itemsDone(), snap.totalCount());
        int total = snap.totalCount();
        // For example, width 339 shows no counts, 340–479 uses the compact form, and 480 and above
        // uses the full form.
        if (cardWidthPx < WIDTH_NARROW) {
            return "";
        }
        if (cardWidthPx < WIDTH_MEDIUM) {
            return MessageFormat.format(StructMsg.OperationCard_itemsCompact,
                formatCompactCount(done), formatCompactCount(total));
        }
        return MessageFormat.format(StructMsg.OperationCard_itemsFull,
            Integer.valueOf(done), Integer.valueOf(total));
    }

    private static String formatCompactCount(int n) {
        // For example, 999 gives "999", 1_500 gives "1.5K" and 2_500_000 gives "2.5M".
        // String.format uses the default locale, so the decimal separator may be a comma.
        if (n >= 1_000_000) {
            return String.format("%.1fM", Double.valueOf(n / 1_000_000.0));
        }
        if (n >= 10_000) {
            return String.format("%.1fK", Double.valueOf(n / 1_000.0));
        }
        if (n >= 1_000) {
            return String.format("%.1fK", Double.valueOf(n / 1_000.0));
        }
        return Integer.toString(n);
    }
}
