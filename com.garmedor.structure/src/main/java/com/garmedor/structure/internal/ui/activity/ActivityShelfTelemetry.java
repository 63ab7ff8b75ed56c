/*
 * Turns an operation, its state and an OperationProgressSnapshot into the pieces of a shelf card:
 * headline, route, second body line and progress-bar value. The snapshot is obtained once through
 * snapshot() and passed separately into each method, so all the card pieces read the same values.
 * hasRecordedErrors drives the unsuccessful paths here and is also used by ActivityShelfSummary.
 * For queued ops, the detail line asks the orchestrator's admission policy for the op's queue
 * position.
 */
package com.garmedor.structure.internal.ui.activity;

import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.SyncOp;
import com.garmedor.structure.internal.sync.AdmissionQueueCause;
import com.garmedor.structure.internal.sync.IAdmissionPolicy;
import com.garmedor.structure.internal.sync.ISyncOperation;
import com.garmedor.structure.internal.sync.NormalizedCompareRoot;
import com.garmedor.structure.internal.sync.OperationProgressSnapshot;
import com.garmedor.structure.internal.sync.OperationProgressSnapshots;
import com.garmedor.structure.internal.sync.RootPairIdentity;
import com.garmedor.structure.internal.sync.SyncOperationState;
import com.garmedor.structure.internal.sync.SyncOrchestrator;
import com.norvabex.eclipse.util.SizeFormatter;
import com.norvabex.eclipse.util.TimeFormatter;

import java.text.MessageFormat;
import java.util.List;

/**
 * Headline, route, progress value, and telemetry text for a shelf card body.
 */
public final class ActivityShelfTelemetry
{
  /**
   * Routes longer than this are cut by truncate to 71 characters plus an ellipsis.
   */
  private static final int ROUTE_MAX_CHARS = 72;
  /**
   * Caps the visual bar width for unsuccessful cases: {@code CANCELLED} / {@code FAILED},
   * or any state with recorded errors.
   */
  private static final int UNSUCCESSFUL_MAX_PERCENT = 99;

  private ActivityShelfTelemetry()
  {
  }

  public static String headline(final ISyncOperation op,
      final SyncOperationState state, final OperationProgressSnapshot snap)
  {
    final SyncOp kind = op.op();
    final String verb = kind != null ? kind.getName() : ""; //$NON-NLS-1$
    // Queued ops show only the verb, even when a snapshot with counts exists.
    if (state == SyncOperationState.QUEUED)
    {
      return verb;
    }
    if (snap != null && snap.hasStarted() && snap.totalCount() > 0)
    {
      // Clamps the done count to the total. For example, itemsDone=12 with totalCount=10 shows 10
      // of 10.
      final int done = Math.min(snap.itemsDone(), snap.totalCount());
      return MessageFormat.format(StructMsg.ActivityShelf_headlineItems, verb,
          Integer.valueOf(done), Integer.valueOf(snap.totalCount()));
    }
    // The verb is empty when op() is null or its name is empty, and then the display title is used
    // instead.
    return verb.isEmpty() ? safeTitle(op) : verb;
  }

  /**
   * Single-line source → destination route (leaf segments when derivable).
   */
  public static String routeSummary(final ISyncOperation op)
  {
    final RootPairIdentity id = op.rootPairIdentity();
    if (id == null || id == RootPairIdentity.UNKNOWN)
    {
      return truncate(safeTitle(op), ROUTE_MAX_CHARS);
    }
    final java.util.List<NormalizedCompareRoot> roots = id.roots();
    // Only the first two roots are used. With fewer than two roots the title is shown instead.
    if (roots.size() >= 2)
    {
      final String left = leafName(roots.get(0).canonicalUri());
      final String right = leafName(roots.get(1).canonicalUri());
      final String route = left + " \u2192 " + right; //$NON-NLS-1$
      return truncate(route, ROUTE_MAX_CHARS);
    }
    return truncate(safeTitle(op), ROUTE_MAX_CHARS);
  }

  public static boolean hasRecordedErrors(final ISyncOperation op)
  {
    if (op == null)
    {
      return false;
    }
    final List<Throwable> errors = op.errors();
    // A null errors list is treated the same as an empty one.
    return errors != null && !errors.isEmpty();
  }

  /**
   * Second body line: queue detail, pending text, terminal summary, or live byte telemetry.
   */
  public static String telemetryLine(final ISyncOperation op,
      final SyncOperationState state, final OperationProgressSnapshot snap)
  {
    if (state == SyncOperationState.QUEUED)
    {
      return queueDetailLine(op);
    }
    if (state == SyncOperationState.PENDING)
    {
      return StructMsg.ActivityShelf_state_pending;
    }
    // QUEUED and PENDING are checked before this line. From here on, state must not be null,
    // because isTerminal is called on it.
    if (state.isTerminal())
    {
      return terminalLine(state, snap, hasRecordedErrors(op));
    }
    if (snap != null && snap.hasStarted())
    {
      final long speed = snap.speedBytesPerSec();
      // Live ops show bytes, speed and ETA. When the remaining time is zero or negative, the
      // no-ETA variant is used.
      if (snap.remainingTimeSec() > 0L)
      {
        return MessageFormat.format(StructMsg.ActivityShelf_telemetry,
            SizeFormatter.format(snap.bytesDone(), 2),
            SizeFormatter.format(snap.totalSize(), 2),
            SizeFormatter.format(speed, 1),
            TimeFormatter.formatDelta(snap.remainingTimeSec()));
      }
      return MessageFormat.format(StructMsg.ActivityShelf_telemetryNoEta,
          SizeFormatter.format(snap.bytesDone(), 2),
          SizeFormatter.format(snap.totalSize(), 2),
          SizeFormatter.format(speed, 1));
    }
    // An active op whose snapshot is missing or not started shows the estimating text.
    return StructMsg.ProgressView_estimating;
  }

  /**
   * Progress bar value for the shelf card.
   * <p>Terminal {@code DONE} with no recorded errors shows a full bar.
   * Terminal {@code CANCELLED} / {@code FAILED}, or any state with errors, cap at
   * {@value #UNSUCCESSFUL_MAX_PERCENT}% (or 0 when not started).</p>
   */
  public static int progressSelection(final SyncOperationState state,
      final OperationProgressSnapshot snap, final boolean hasErrors)
  {
    if (state == SyncOperationState.QUEUED || state == SyncOperationState.PENDING)
    {
      return 0;
    }
    // A clean DONE always shows a full bar, even without a snapshot.
    if (state == SyncOperationState.DONE && !hasErrors)
    {
      return 100;
    }
    if (snap == null)
    {
      return 0;
    }
    // Clamps into 0..100. For example, 140 becomes 100 and -5 becomes 0.
    final int pct = Math.max(0, Math.min(100, snap.progressPercent()));
    // Only active ops without errors show the raw percentage.
    if (!state.isTerminal() && !hasErrors)
    {
      return pct;
    }
    if (!snap.hasStarted())
    {
      return 0;
    }
    // For unsuccessful or errored cases, a clamped 100 becomes 99 and 57 stays 57. A not-started
    // snapshot gives 0 at 580.
    return Math.min(pct, UNSUCCESSFUL_MAX_PERCENT);
  }

  public static OperationProgressSnapshot snapshot(final ISyncOperation op)
  {
    return OperationProgressSnapshots.from(op);
  }

  /**
   * Second body line for {@link SyncOperationState#QUEUED}: generic waiting copy
   * plus an optional admission blocker suffix (and queue position hint).
   */
  private static String queueDetailLine(final ISyncOperation op)
  {
    final StringBuilder sb = new StringBuilder(StructMsg.ActivityShelf_waitingForOperation);
    // Only the two listed admission causes add a suffix. Any other cause leaves just the generic
    // waiting text.
    if (op.admissionQueueCause() == AdmissionQueueCause.ROOT_PAIR_BUSY)
    {
      sb.append("  ").append(StructMsg.ActivityShelf_queuedRootPairSuffix); //$NON-NLS-1$
    }
    else if (op.admissionQueueCause() == AdmissionQueueCause.SUBTREE_BUSY)
    {
      sb.append("  ").append(StructMsg.ActivityShelf_queuedSubtreeSuffix); //$NON-NLS-1$
    }
    final IAdmissionPolicy policy = SyncOrchestrator.INSTANCE.policy();
    if (policy != null)
    {
      final int pos = policy.queuePositionOf(op);
      // Position zero or below is treated as unknown and is omitted.
      if (pos > 0)
      {
        sb.append("  ").append(MessageFormat.format( //$NON-NLS-1$
            StructMsg.ActivityShelf_queuedPositionSuffix, Integer.valueOf(pos)));
      }
    }
    return sb.toString();
  }

  private static String terminalLine(final SyncOperationState state,
      final OperationProgressSnapshot snap, final boolean hasErrors)
  {
    final boolean started = snap != null && snap.hasStarted();
    if (state == SyncOperationState.DONE && !hasErrors)
    {
      if (started)
      {
        // Passes zero speed and zero remaining time, so bytesLine always takes its no-ETA branch
        // here.
        return bytesLine(snap.bytesDone(), snap.totalSize(), 0L, 0L);
      }
      return stateText(state);
    }
    // DONE with errors is labelled as completed-with-errors. FAILED and CANCELLED use their own
    // state text.
    final String lead = (state == SyncOperationState.DONE)
        ? StructMsg.ActivityShelf_state_completedWithErrors
        : stateText(state);
    if (started)
    {
      // A started unsuccessful op appends how many bytes moved out of the total, after the lead
      // text.
      return MessageFormat.format(StructMsg.ActivityShelf_terminalPartial,
          lead, SizeFormatter.format(snap.bytesDone(), 2),
          SizeFormatter.format(snap.totalSize(), 2));
    }
    return lead;
  }

  private static String bytesLine(final long done, final long total, final long speed,
      final long remainingSec)
  {
    if (remainingSec > 0)
    {
      return MessageFormat.format(StructMsg.ActivityShelf_telemetry,
          SizeFormatter.format(done, 2),
          SizeFormatter.format(total, 2),
          SizeFormatter.format(speed, 1),
          TimeFormatter.formatDelta(remainingSec));
    }
    return MessageFormat.format(StructMsg.ActivityShelf_telemetryNoEta,
        SizeFormatter.format(done, 2),
        SizeFormatter.format(total, 2),
        SizeFormatter.format(speed, 1));
  }

  private static String safeTitle(final ISyncOperation op)
  {
    final String n = op.displayName();
    // Falls back to the operation id when the display name is null or empty.
    return (n == null || n.isEmpty()) ? op.id().toString() : n;
  }

  private static String leafName(final String uri)
  {
    if (uri == null || uri.isEmpty())
    {
      return ""; //$NON-NLS-1$
    }
    final int slash = uri.lastIndexOf('/');
    // A trailing slash keeps the whole URI. For example, "a/b" gives "b", but "a/b/" gives "a/b/".
    if (slash >= 0 && slash < uri.length() - 1)
    {
      return uri.substring(slash + 1);
    }
    return uri;
  }

  private static String truncate(final String s, final int max)
  {
    if (s == null)
    {
      return ""; //$NON-NLS-1$
    }
    if (s.length() <= max)
    {
      return s;
    }
    // Keeps max-1 characters and adds the ellipsis, so the result is exactly max long. For
    // example, an 80-character route becomes 71 characters plus the ellipsis.
    return s.substring(0, max - 1) + "\u2026"; //$NON-NLS-1$
  }

  private static String stateText(final SyncOperationState s)
  {
    if (s == null)
    {
      return ""; //$NON-NLS-1$
    }
    switch (s)
    {
      case DONE: return StructMsg.ActivityShelf_state_done;
      case FAILED: return StructMsg.ActivityShelf_state_failed;
      case CANCELLED: return StructMsg.ActivityShelf_state_cancelled;
      // States other than DONE, FAILED and CANCELLED show the raw enum name, which is not
      // localized.
      default: return s.name();
    }
  }
}
