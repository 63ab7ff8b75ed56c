/*
 * Renders one sync operation as a rounded card in the activity shelf and keeps its text, progress
 * bar and stop/dismiss action in step with the operation's state. The constructor builds every
 * widget once, attaches an error listener that feeds a de-duplicating digest, and then calls
 * applyState. applyState picks the action mode, starts a self-rescheduling display timer for
 * running ops, and calls refreshProgress. refreshProgress pulls a fresh snapshot, formats text
 * through OperationCardFormatter at the last known width, and notifies the enclosing
 * ActivityShelf. Collapsing moves the identity and progress rows into a side-by-side strip, and
 * disposal stops the timer, detaches the listener and frees the card colour.
 */
package com.garmedor.structure.internal.ui.activity;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.sync.IOperationErrorListener;
import com.garmedor.structure.internal.sync.ISyncOperation;
import com.garmedor.structure.internal.sync.OperationProgressSnapshot;
import com.garmedor.structure.internal.sync.SyncOperationState;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * One operation row in the activity shelf.
 * <p>
 * <b>Data model</b> — the card binds to one {@link ISyncOperation} and reads its state
 * and progress snapshot on every refresh.
 * </p>
 * <p>
 * <b>Refresh strategy</b> — {@link #refreshProgress()} rebinds all labels and the
 * progress bar in place (no widget teardown). Running ops tick on a display timer.
 * </p>
 * <p>
 * <b>Stop / dismiss affordance</b> — the inline action requests cancellation while an
 * op may still be cancelled and dismisses the card once the op is terminal.
 * </p>
 */
public final class OperationCard extends Composite {

    /** Preferred minimum readable width (narrow shelf still legible, not clipped). */
    public static final int MIN_WIDTH = 300;

    /** Corner radius of the card surface. */
    private static final int CARD_CORNER_RADIUS = 8;

    /** Slight lift above shelf background so cards read as surfaces, not style fields. */
    private static final int CARD_ELEVATION_DELTA = 16;

    /**
     * Delay between timer refreshes while the op is RUNNING; each tick schedules the next one, so
     * this is the interval between consecutive refreshes.
     */
    private static final int PROGRESS_REFRESH_MS = 350;

    /**
     * Never null; the constructor rejects null, so later methods dereference it without checks.
     */
    private final ISyncOperation op;
    /**
     * Captured at construction so scheduleErrorRefresh can reach the display through asyncExec
     * from the error callback without calling getDisplay on this widget.
     */
    private final Display cardDisplay;

    /**
     * Shared between the error listener and the UI refresh; its methods are synchronized, so it
     * may be updated from whichever thread reports errors.
     */
    private final CardErrorDigest errorDigest = new CardErrorDigest();
    /**
     * Kept so the dispose listener can remove exactly the listener instance that was added; it is
     * null once the card is disposed.
     */
    private IOperationErrorListener errorListener;

    /**
     * Starts expanded, which matches the hidden, excluded collapsedStrip that buildCard sets up.
     */
    private boolean cardExpanded = true;

    /**
     * Volatile because the timer runnable reads it on each tick; clearing it makes the next tick
     * return without refreshing or rescheduling.
     */
    private volatile boolean progressTimerActive;

    /** Last known card width for responsive status copy; updated on resize. */
    private int lastCardWidth;

    /**
     * Created by elevatedSurface and owned by this card; it is disposed in disposeThemedResources.
     */
    private Color cardBackground;
    private Composite cardSurface;
    /** Disclosure control — collapses or expands the card body. */
    private ShelfDisclosureAffordance cardChevron;
    /**
     * Single-column host for identity, progress row, telemetry and the collapsed strip, in that
     * order when expanded.
     */
    private Composite body;
    private ShelfCardText identityLabel;
    /**
     * Two columns: the progress bar fills the row and the stop action sits to its right.
     */
    private Composite progressRow;
    private ShelfProgressBar progressBar;
    /** Label-free inline action: cancels a live op or dismisses a terminal one. */
    private ShelfInlineAction stopAction;
    private ShelfCardText telemetryLabel;
    /**
     * Two-column row that holds identity and progress side by side while the card is collapsed; it
     * is empty and excluded while expanded.
     */
    private Composite collapsedStrip;

    /**
     * Both images come from ImageCache, and disposeThemedResources does not dispose them.
     */
    private Image stopImage;
    private Image stopDisabledImage;

    /** Self-rescheduling timer; started only while running. */
    private final Runnable progressTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards against ticks that were already queued when the card was disposed or the
            // timer was switched off.
            if (!progressTimerActive || isDisposed()) {
                return;
            }
            refreshProgress();
            // Reschedules only while the op is still RUNNING, so the chain ends by itself one tick
            // after the op leaves that state.
            if (progressTimerActive && !isDisposed()
                    && op.state() == SyncOperationState.RUNNING) {
                Display d = getDisplay();
                if (d != null && !d.isDisposed()) {
                    d.timerExec(PROGRESS_REFRESH_MS, this);
                }
            }
        }
    };

    /**
     * Creates a card bound to {@code op}. Widgets are created eagerly and updated in
     * place via {@link #refreshProgress()}.
     */
    public OperationCard(Composite parent, final ISyncOperation op) {
        // NO_BACKGROUND plus INHERIT_FORCE below lets the shelf colour show around the rounded
        // corners that the surface paint listener leaves unfilled.
        super(parent, SWT.NO_BACKGROUND);
        if (op == null) {
            throw new NullPointerException("op"); //$NON-NLS-1$
        }
        this.op = op;
        // Captured once here for use in scheduleErrorRefresh.
        this.cardDisplay = getDisplay();

        GridLayout root = new GridLayout(1, false);
        root.marginWidth = 0;
        root.marginHeight = 0;
        setLayout(root);
        setBackgroundMode(SWT.INHERIT_FORCE);

        // Must run before the listeners and applyState, because refreshProgress dereferences the
        // labels and progress bar without null checks.
        buildCard();

        // Registered after buildCard, so the pack(true) inside buildCard does not trigger a
        // refresh before the error listener and state are set up.
        addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                // The width feeds the formatter; for example, at 300 px the identity line drops
                // item counts (below 340), at 400 px it uses compact counts, and at 500 px it uses
                // full counts.
                lastCardWidth = getSize().x;
                refreshProgress();
            }
        });

        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Clearing the flag first makes any pending timer tick return immediately instead
                // of touching disposed widgets.
                progressTimerActive = false;
                detachErrorConsumer(op, errorListener);
                errorListener = null;
                disposeThemedResources();
            }
        });

        // Errors already on the op are replayed into the digest here without triggering onUpdate;
        // the applyState call below renders them.
        this.errorListener = attachErrorConsumer(op, errorDigest, this::scheduleErrorRefresh);
        // Seeds the width before the first refresh, since no resize event has arrived yet.
        lastCardWidth = MIN_WIDTH;
        applyState(op.state());
    }

    /** The operation this card mirrors. */
    public ISyncOperation operation() {
        return op;
    }

    /**
     * Rebinds all card content from the current op snapshot. Safe to call from the SWT
     * thread on any op transition (including newly queued ops).
     */
    public void refreshProgress() {
        if (isDisposed()) {
            return;
        }
        SyncOperationState state = op.state();
        OperationProgressSnapshot snap = ActivityShelfTelemetry.snapshot(op);
        // Falls back to MIN_WIDTH while no positive width is known, for example before the first
        // layout.
        int w = lastCardWidth > 0 ? lastCardWidth : MIN_WIDTH;

        identityLabel.setText(OperationCardFormatter.identityLine(op, state, snap, w));
        identityLabel.setToolTipText(OperationCardFormatter.routeTooltip(op));

        telemetryLabel.setText(telemetryText(state, snap));
        // A null detail, when no errors are recorded, removes the tooltip.
        telemetryLabel.setToolTipText(errorDigest.detail());

        progressBar.setSelection(OperationCardFormatter.progressPercent(op, state, snap));

        // The shelf header aggregates from its cards, so each card refresh asks the header to
        // recompute.
        notifyShelfHeader();
        layout(true, true);
    }

    /** Updates chrome (timer, stop affordance) from {@code state} and refreshes copy. */
    public void applyState(SyncOperationState state) {
        // A null state is ignored rather than treated as any specific mode.
        if (isDisposed() || state == null) {
            return;
        }
        // PENDING, RUNNING and QUEUED enable cancel, terminal states enable dismiss, and any other
        // state leaves the action disabled with the cancel tooltip.
        boolean cancellable = state == SyncOperationState.PENDING
                || state == SyncOperationState.RUNNING
                || state == SyncOperationState.QUEUED;
        boolean dismisses = dismissesRatherThanCancels(state);
        updateStopAffordance(cancellable || dismisses, dismisses);
        // Called before refreshProgress so the timer is armed or switched off from the same state
        // that the copy is rendered for.
        updateProgressTimer(state);
        refreshProgress();
    }

    // ---- Construction -------------------------------------------------------------

    private void buildCard() {
        Display display = getDisplay();
        // Resolved before any child exists, from the nearest ancestor that is neither a card nor
        // the shelf.
        Color chromeBg = resolveChromeBackground(this);
        cardBackground = elevatedSurface(display, chromeBg);

        // Double buffering avoids flicker from repainting the rounded fill on every layout pass.
        cardSurface = new Composite(this, SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
        cardSurface.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        installCardSurfaceChrome(cardSurface);

        GridLayout surfaceLayout = new GridLayout(2, false);
        surfaceLayout.marginWidth = 10;
        surfaceLayout.marginHeight = 8;
        surfaceLayout.horizontalSpacing = 6;
        surfaceLayout.verticalSpacing = 0;
        cardSurface.setLayout(surfaceLayout);

        // Supplies two callbacks, one for this card's toggle and one that collapses the whole
        // shelf; the affordance decides which to invoke.
        cardChevron = new ShelfDisclosureAffordance(cardSurface, this::toggleExpanded, this::collapseEntireShelf);
        GridData gdChevron = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        gdChevron.widthHint = ShelfDisclosureAffordance.preferredWidth();
        gdChevron.heightHint = ShelfDisclosureAffordance.preferredHeight();
        cardChevron.setLayoutData(gdChevron);

        body = new Composite(cardSurface, SWT.NO_BACKGROUND);
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        GridLayout bodyLayout = new GridLayout(1, false);
        bodyLayout.marginWidth = 0;
        bodyLayout.marginHeight = 0;
        bodyLayout.verticalSpacing = 4;
        body.setLayout(bodyLayout);

        identityLabel = new ShelfCardText(body);
        identityLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        progressRow = new Composite(body, SWT.NO_BACKGROUND);
        progressRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout progLayout = new GridLayout(2, false);
        progLayout.marginWidth = 0;
        progLayout.marginHeight = 0;
        progLayout.horizontalSpacing = 4;
        progressRow.setLayout(progLayout);

        progressBar = new ShelfProgressBar(progressRow, SWT.NONE);
        GridData gdProg = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gdProg.heightHint = 8;
        progressBar.setLayoutData(gdProg);
        // The formatter yields 0–100, so the maximum is fixed at 100.
        progressBar.setMaximum(100);

        stopImage = ImageCache.getImage(ImageConst.STOP());
        stopDisabledImage = ImageCache.getImage(ImageConst.STOP_DL());
        stopAction = new ShelfInlineAction(progressRow, stopImage, stopDisabledImage, this::stopOrDismiss);
        stopAction.setToolTipText(StructMsg.ActivityShelf_cancelTooltip);
        GridData gdStop = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        gdStop.widthHint = ShelfInlineAction.preferredWidth(stopImage);
        gdStop.heightHint = ShelfInlineAction.preferredHeight(stopImage);
        stopAction.setLayoutData(gdStop);

        telemetryLabel = new ShelfCardText(body);
        telemetryLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        collapsedStrip = new Composite(body, SWT.NO_BACKGROUND);
        GridLayout stripLayout = new GridLayout(2, false);
        stripLayout.marginWidth = 0;
        stripLayout.marginHeight = 0;
        stripLayout.horizontalSpacing = 8;
        collapsedStrip.setLayout(stripLayout);
        collapsedStrip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Starts excluded and hidden to match the initial expanded mode; applyExpandedMode below
        // sets the final arrangement.
        setChildExclude(collapsedStrip, true);
        collapsedStrip.setVisible(false);

        applyExpandedMode();
    }

    // ---- Stop / dismiss affordance ------------------------------------------------

    /** Terminal cards dismiss; non-terminal cards request cancel. */
    private void stopOrDismiss() {
        // The state is read at click time, not cached, so a card that turned terminal since the
        // last refresh dismisses instead of cancelling.
        if (dismissesRatherThanCancels(op.state())) {
            dismissCard();
        } else {
            cancelOperation();
        }
    }

    /** {@code true} when {@code state} means user clicks remove the card, not cancel work. */
    static boolean dismissesRatherThanCancels(SyncOperationState state) {
        return state != null && state.isTerminal();
    }

    private void dismissCard() {
        // Inside a shelf, removal goes through the shelf so it can update its own bookkeeping; a
        // standalone card simply disposes itself.
        ActivityShelf shelf = findActivityShelf();
        if (shelf != null) {
            shelf.dismissCard(op);
        } else {
            dispose();
        }
    }

    private void cancelOperation() {
        // Repeated clicks after the first request return here, so the op and monitor are signalled
        // only once.
        if (op.cancelRequested()) {
            return;
        }
        op.requestCancel();
        ISyncProgressMonitor monitor = op.monitor();
        if (monitor != null) {
            // Sets the monitor's cancel flag in addition to requesting cancel on the op itself.
            monitor.setCanceled(true);
        }
        // Disables the action right away; a later applyState call decides whether it is
        // re-enabled, for example as dismiss once the op is terminal.
        updateStopAffordance(false, false);
        if (!isDisposed()) {
            refreshProgress();
        }
    }

    // ---- Expansion ----------------------------------------------------------------

    private void toggleExpanded() {
        cardExpanded = !cardExpanded;
        applyExpandedMode();
        // The card's height changes, so both this card and the shelf around it have to be laid out
        // again.
        layout(true, true);
        relayoutShelf();
    }

    private void applyExpandedMode() {
        if (cardChevron != null && !cardChevron.isDisposed()) {
            cardChevron.setExpanded(cardExpanded);
        }
        // Controls are moved between parents rather than duplicated, so the same label and
        // progress widgets keep their state in both modes.
        if (cardExpanded) {
            ensureExpandedControls();
            setChildExclude(collapsedStrip, true);
            collapsedStrip.setVisible(false);
            setChildExclude(identityLabel, false);
            setChildExclude(progressRow, false);
            setChildExclude(telemetryLabel, false);
            identityLabel.setVisible(true);
            progressRow.setVisible(true);
            telemetryLabel.setVisible(true);
        } else {
            ensureCollapsedControls();
            setChildExclude(collapsedStrip, false);
            collapsedStrip.setVisible(true);
            // Telemetry stays in body but is excluded, so it takes no space while collapsed.
            setChildExclude(telemetryLabel, true);
            telemetryLabel.setVisible(false);
            identityLabel.setVisible(true);
            progressRow.setVisible(true);
        }
        body.layout(true, true);
        cardSurface.layout(true, true);
        // pack(true) resizes the card to the new preferred height; it is skipped once the parent
        // is disposed.
        if (getParent() != null && !getParent().isDisposed()) {
            pack(true);
        }
    }

    private void ensureExpandedControls() {
        // moveAbove(telemetryLabel) on identity and then on progress restores the expanded order
        // identity, progress, telemetry, with the strip last.
        if (identityLabel.getParent() != body) {
            identityLabel.setParent(body);
            // Fresh GridData is created after each move because setChildExclude only edits
            // GridData, and the new data starts with exclude false.
            identityLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            identityLabel.moveAbove(telemetryLabel);
        }
        if (progressRow.getParent() != body) {
            progressRow.setParent(body);
            progressRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            progressRow.moveAbove(telemetryLabel);
        }
        if (telemetryLabel.getParent() != body) {
            telemetryLabel.setParent(body);
            telemetryLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
    }

    private void ensureCollapsedControls() {
        if (identityLabel.getParent() != collapsedStrip) {
            identityLabel.setParent(collapsedStrip);
            identityLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
        if (progressRow.getParent() != collapsedStrip) {
            progressRow.setParent(collapsedStrip);
            progressRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
        // Resetting the strip's layout data also clears any earlier exclude; applyExpandedMode
        // then explicitly sets exclude false.
        collapsedStrip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    // ---- Copy / status helpers ----------------------------------------------------

    /**
     * Updates the stop/dismiss affordance chrome.
     *
     * @param enabled  {@code true} when the control should respond to clicks
     * @param dismiss  {@code true} for terminal ops (dismiss tooltip); else cancel tooltip
     */
    private void updateStopAffordance(boolean enabled, boolean dismiss) {
        if (stopAction == null || stopAction.isDisposed()) {
            return;
        }
        // Only enablement and tooltip change; the same images serve both modes.
        stopAction.setActionEnabled(enabled);
        stopAction.setToolTipText(dismiss
                ? StructMsg.ActivityShelf_dismissTooltip
                : StructMsg.ActivityShelf_cancelTooltip);
    }

    /** Technical status line with the error summary appended when errors were recorded. */
    private String telemetryText(SyncOperationState state, OperationProgressSnapshot snap) {
        String line = OperationCardFormatter.telemetryLine(op, state, snap);
        String errors = errorDigest.summary();
        // An empty summary means no errors, so the formatter line is returned unchanged; with
        // errors, line L and summary S become "L  • S", or just S when L is null or empty.
        if (errors.isEmpty()) {
            return line;
        }
        if (line == null || line.isEmpty()) {
            return errors;
        }
        return line + "  \u2022 " + errors;
    }

    private void scheduleErrorRefresh() {
        Display d = cardDisplay;
        // Returns quietly when the display is already gone, for example on shutdown.
        if (d == null || d.isDisposed()) {
            return;
        }
        // asyncExec hands the refresh to the UI thread, so the error callback itself never touches
        // widgets.
        d.asyncExec(new Runnable() {
            @Override
            public void run() {
                if (!isDisposed()) {
                    refreshProgress();
                }
            }
        });
    }

    // ---- Shelf binding helpers ----------------------------------------------------

    private void collapseEntireShelf() {
        ActivityShelf shelf = findActivityShelf();
        if (shelf != null) {
            shelf.collapseEntireShelf();
        }
    }

    private void notifyShelfHeader() {
        ActivityShelf shelf = findActivityShelf();
        if (shelf != null) {
            shelf.refreshHeaderFromCards();
        }
    }

    private ActivityShelf findActivityShelf() {
        // Starts at this card and returns the nearest shelf ancestor, or null when the card is not
        // hosted in one.
        for (Control walk = this; walk != null; walk = walk.getParent()) {
            if (walk instanceof ActivityShelf) {
                return (ActivityShelf) walk;
            }
        }
        return null;
    }

    private void setChildExclude(Control c, boolean exclude) {
        Object d = c.getLayoutData();
        // Controls whose layout data is not GridData are left unchanged.
        if (d instanceof GridData) {
            ((GridData) d).exclude = exclude;
        }
    }

    private void relayoutShelf() {
        Composite host = getParent();
        if (host != null && !host.isDisposed()) {
            host.layout(true, true);
        }
        ActivityShelf shelf = findActivityShelf();
        if (shelf != null) {
            shelf.requestFullRelayout();
        }
    }

    private void updateProgressTimer(SyncOperationState state) {
        boolean want = state == SyncOperationState.RUNNING;
        // Arms a new chain only on the transition to active, so repeated applyState(RUNNING) calls
        // do not stack up several timers.
        if (want && !progressTimerActive) {
            progressTimerActive = true;
            Display d = getDisplay();
            if (d != null && !d.isDisposed()) {
                d.timerExec(PROGRESS_REFRESH_MS, progressTimerRunnable);
            }
        } else if (!want) {
            progressTimerActive = false;
        }
    }

    // ---- Chrome helpers -----------------------------------------------------------

    private void installCardSurfaceChrome(final Composite surface) {
        surface.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                GC gc = e.gc;
                Rectangle b = surface.getClientArea();
                // Skips painting while the surface has no visible area, for example before the
                // first layout.
                if (b.width <= 0 || b.height <= 0) {
                    return;
                }
                gc.setAntialias(SWT.ON);
                gc.setBackground(cardBackground);
                // Fills only the rounded shape; the corners outside it show whatever the parent
                // paints.
                gc.fillRoundRectangle(0, 0, b.width, b.height, CARD_CORNER_RADIUS, CARD_CORNER_RADIUS);
            }
        });
    }

    private static Color elevatedSurface(Display display, Color base) {
        RGB rgb = base.getRGB();
        // Each channel is raised and clamped: (30,30,30) becomes (46,46,46), while (250,240,200)
        // becomes (255,255,216).
        return new Color(display, bump(rgb.red), bump(rgb.green), bump(rgb.blue));
    }

    private static int bump(int channel) {
        return Math.min(255, channel + CARD_ELEVATION_DELTA);
    }

    /** Walks up from {@code control} to the first legible chrome background. */
    private static Color resolveChromeBackground(Composite control) {
        for (Composite walk = control.getParent(); walk != null && !walk.isDisposed();
                walk = walk.getParent()) {
            // Cards and the shelf are skipped as colour sources, so the lift is applied to the
            // surrounding chrome colour.
            if (walk instanceof OperationCard || walk instanceof ActivityShelf) {
                continue;
            }
            Color bg = walk.getBackground();
            if (bg != null && !bg.isDisposed()) {
                return bg;
            }
        }
        // Falls back to the system list background when no ancestor yields a usable colour; this
        // is not the card's own colour and is never disposed here.
        return control.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
    }

    private void disposeThemedResources() {
        if (cardBackground != null && !cardBackground.isDisposed()) {
            cardBackground.dispose();
        }
    }

    // ---- Error digest -------------------------------------------------------------

    /** Attaches digest listener + replays prior errors; {@code null} if {@code op} or {@code digest} is null. */
    static IOperationErrorListener attachErrorConsumer(
            ISyncOperation op,
            final CardErrorDigest digest,
            final Runnable onUpdate) {
        if (op == null || digest == null) {
            return null;
        }
        // record returns true only for a non-null error not seen before, so onUpdate fires once
        // per distinct throwable.
        IOperationErrorListener listener = new IOperationErrorListener() {
            @Override
            public void onError(ISyncOperation source, Throwable error) {
                if (digest.record(error) && onUpdate != null) {
                    onUpdate.run();
                }
            }
        };
        // The listener is added before the replay so an error raised in between is not lost; the
        // identity set absorbs one that arrives both ways.
        op.addErrorListener(listener);
        for (Throwable prior : op.errors()) {
            digest.record(prior);
        }
        return listener;
    }

    static void detachErrorConsumer(ISyncOperation op, IOperationErrorListener listener) {
        if (op != null && listener != null) {
            op.removeErrorListener(listener);
        }
    }

    /** Identity-based error de-dupe — the same throwable is never counted twice. */
    static final class CardErrorDigest {

        /**
         * Identity-based, so two distinct throwables with equal messages each count, while
         * re-reporting the same instance does not.
         */
        private final Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        private String firstMessage;

        synchronized boolean record(Throwable error) {
            if (error == null || !seen.add(error)) {
                return false;
            }
            // Only the first recorded error supplies the tooltip message; later errors raise the
            // count only.
            if (firstMessage == null) {
                firstMessage = describe(error);
            }
            return true;
        }

        synchronized int count() {
            return seen.size();
        }

        /** Compact telemetry fragment for the recorded error count; empty when none. */
        synchronized String summary() {
            int n = seen.size();
            if (n == 0) {
                return ""; //$NON-NLS-1$
            }
            // Zero errors gives an empty string, one uses the singular message, and three formats
            // the plural message with 3.
            if (n == 1) {
                return StructMsg.OperationCard_errorsOne;
            }
            return MessageFormat.format(StructMsg.OperationCard_errorsMany, Integer.valueOf(n));
        }

        /** First failure message plus count (tooltip body). */
        synchronized String detail() {
            if (seen.isEmpty()) {
                // A null return clears the label tooltip rather than showing an empty one.
                return null;
            }
            // Calling summary() here re-enters the same monitor, which Java allows, so the count
            // and message come from one consistent view.
            return MessageFormat.format(
                StructMsg.OperationCard_errorTooltip,
                summary(),
                firstMessage);
        }

        private static String describe(Throwable error) {
            String message = error.getLocalizedMessage();
            if (message != null && !message.isEmpty()) {
                return message;
            }
            // Falls back to the exception's simple class name when it has no localized message,
            // for example an IOException created without a message.
            return error.getClass().getSimpleName();
        }
    }
}
