/*
 * Counts each operation's state into buckets and builds one localized headline from those counts.
 * Running, cancelling and pending all count as running. A DONE or CANCELLED op that has recorded
 * errors, as reported by ActivityShelfTelemetry.hasRecordedErrors, is moved into a separate
 * with-errors bucket. Active work takes priority over finished work in the headline. Clauses are
 * chained with join.
 */
package com.garmedor.structure.internal.ui.activity;

import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.sync.ISyncOperation;
import com.garmedor.structure.internal.sync.SyncOperationState;

import java.text.MessageFormat;
import java.util.Collection;

/**
 * Shelf-level aggregate headline, independent of which card is selected.
 */
public final class ActivityShelfSummary
{
  private ActivityShelfSummary()
  {
  }

  public static String format(final Collection<ISyncOperation> operations)
  {
    // A null or empty collection gives an empty headline rather than an operation count.
    if (operations == null || operations.isEmpty())
    {
      return ""; //$NON-NLS-1$
    }
    int running = 0;
    int queued = 0;
    int done = 0;
    int withErrors = 0;
    int failed = 0;
    int cancelled = 0;
    for (final ISyncOperation op : operations)
    {
      // Null entries and null states are skipped but still count toward total at 347.
      if (op == null)
      {
        continue;
      }
      final SyncOperationState s = op.state();
      if (s == null)
      {
        continue;
      }
      if (s == SyncOperationState.RUNNING
          || s == SyncOperationState.CANCELLING
          || s == SyncOperationState.PENDING)
      {
        running++;
      }
      else if (s == SyncOperationState.QUEUED)
      {
        queued++;
      }
      else if (s == SyncOperationState.DONE)
      {
        // DONE and CANCELLED with errors share one withErrors count, so they are never reported as
        // plain done or cancelled.
        if (ActivityShelfTelemetry.hasRecordedErrors(op))
        {
          withErrors++;
        }
        else
        {
          done++;
        }
      }
      else if (s == SyncOperationState.FAILED)
      {
        failed++;
      }
      else if (s == SyncOperationState.CANCELLED)
      {
        if (ActivityShelfTelemetry.hasRecordedErrors(op))
        {
          withErrors++;
        }
        else
        {
          cancelled++;
        }
      }
    }
    // Total is the raw collection size, including skipped entries. It is used only by the fallback
    // at 409.
    final int total = operations.size();
    String active = null;
    // For example, running=2 and queued=3 pick the mixed message with both counts. A failed=1
    // would then be appended at 372.
    if (queued > 0 && running > 0)
    {
      active = MessageFormat.format(
          StructMsg.ActivityShelf_summaryMixed,
          Integer.valueOf(running),
          Integer.valueOf(queued));
    }
    else if (queued > 0)
    {
      active = MessageFormat.format(
          StructMsg.ActivityShelf_summaryWaiting,
          Integer.valueOf(queued));
    }
    else if (running > 0)
    {
      active = MessageFormat.format(
          StructMsg.ActivityShelf_summaryRunning,
          Integer.valueOf(running));
    }
    // Once any op is active, the cancelled and done counts are left out of the headline entirely.
    if (active != null)
    {
      if (failed > 0)
      {
        active = join(active, failedClause(failed));
      }
      if (withErrors > 0)
      {
        active = join(active, MessageFormat.format(
            StructMsg.ActivityShelf_summaryWithErrors,
            Integer.valueOf(withErrors)));
      }
      return active;
    }
    String text = null;
    if (failed > 0)
    {
      text = failedClause(failed);
    }
    if (cancelled > 0)
    {
      text = join(text, MessageFormat.format(
          StructMsg.ActivityShelf_summaryCancelled,
          Integer.valueOf(cancelled)));
    }
    if (withErrors > 0)
    {
      text = join(text, MessageFormat.format(
          StructMsg.ActivityShelf_summaryWithErrors,
          Integer.valueOf(withErrors)));
    }
    if (done > 0)
    {
      text = join(text, MessageFormat.format(
          StructMsg.ActivityShelf_summaryTerminal,
          Integer.valueOf(done)));
    }
    if (text != null)
    {
      return text;
    }
    // Reached only when no entry fell into any counted bucket, for example when every entry is
    // null or has a null state.
    return MessageFormat.format(
        StructMsg.ActivityShelf_summaryOperations,
        Integer.valueOf(total));
  }

  private static String failedClause(final int failed)
  {
    return MessageFormat.format(
        StructMsg.ActivityShelf_summaryFailed,
        Integer.valueOf(failed));
  }

  private static String join(final String first, final String second)
  {
    // A null or empty first part counts as absent, so the first clause is returned on its own.
    // Later clauses are combined through the join message.
    if (first == null || first.isEmpty())
    {
      return second;
    }
    return MessageFormat.format(StructMsg.ActivityShelf_summaryJoin, first, second);
  }
}
