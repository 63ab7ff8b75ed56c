package com.garmedor.structure.internal.ui;

import com.garmedor.App;
import com.garmedor.DeltaDoc;
import com.garmedor.DeltaDocAdapter;
import com.garmedor.DeltaModelEvent;
import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.ScriptBoss;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaDocListener;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IElement;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.sound.SoundPlayer;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.garmedor.structure.ui.FolderDeltaController;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.structure.ui.actions.Expand;
import com.garmedor.ui.DeltaModelListener;
import com.norvabex.eclipse.util.TimeFormatter;
import com.norvabex.jface.util.StatusLineUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.text.NumberFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class StructDeltaModelListener extends DeltaModelListener
{
  private static final NumberFormat INT_FORMAT = NumberFormat.getIntegerInstance();
  private static final Logger LOG = LoggerFactory.getLogger(StructDeltaModelListener.class);

  private boolean canUpdate = true;
  private Role[] effectiveRoles;
  private boolean expandDiffs;
  private boolean playSound;

  private final IDeltaDocListener onDiffDoc = new DeltaDocAdapter()
  {
    public void comparing()
    {
      clearSyncPreview();
    }

    public void threeWayChanged(final boolean threeWay)
    {
      clearSyncPreview();
      // The field must be set before computeEffectiveRoles, which reads it.
      StructDeltaModelListener.this.threeWay = threeWay;
      computeEffectiveRoles();
      partialCompare = false;
    }
  };

  private final IPropertyChangeListener onPropChange = new IPropertyChangeListener()
  {
    @Override
    public void propertyChange(final PropertyChangeEvent event)
    {
      final String property = event.getProperty();

      if ("INPUT".equals(property))
      {
        final IPreferenceStore prefs = dView.preferences();
        expandDiffs = prefs.getBoolean(PrefKey.D_EXPAND_FOLDERS_ON_END.toString());
        playSound = prefs.getBoolean(PrefKey.D_CHIME_ON_END.toString());
        partialCompare = false;
      }
      else if ("ORIENTATION".equals(property))
      {
        computeEffectiveRoles();
        partialCompare = false;
      }
    }
  };
  private boolean partialCompare;

  private long startCompare;
  private boolean stopTimer = false;
  private int timerGeneration;
  private final String taskMsg;
  private boolean threeWay;

  /* ── Engine thread → UI thread CHILDREN_CHANGED coalescing ──────────────────
   * Many CHILDREN_CHANGED events can arrive in one folder event storm; only increment
   * the counter under this lock, then at most one asyncExec is queued at a time
   * onto the SWT thread to apply a single UI update for the burst. ──────────────
   */
  /** Protects the three coalesce fields below. */
  private final Object childrenChangedCoalesceLock = new Object();
  private int pendingChildrenChangedCount;
  /**
   * Latest {@code CHILDREN_CHANGED} detail since the last flush.
   */
  private Object pendingChildrenChangedDetail;
  private boolean childrenChangedFlushScheduled;

  // ── Adaptive throttling state ──────────────────────────────────────────────
  // Controls the minimum interval between two consecutive tree redraws coming from
  // CHILDREN_CHANGED events.
  private static final long UI_THROTTLE_MIN_INTERVAL_MS = 200;
  private static final long UI_THROTTLE_MAX_INTERVAL_MS = 5000;
  private long uiUpdateIntervalMs = 500; // default starting interval, auto-tuned



  private long lastUiUpdateTime;  // System.currentTimeMillis() of last throttled redraw


  private long lastUiCostMs;  // measured cost of last redraw

  // Tracks whether a deferred (throttled) tree-update Runnable is already queued on the SWT
  // Display, preventing multiple Runnables from stacking under bursty CHILDREN_CHANGED traffic.
  private final AtomicBoolean treeUpdateScheduled = new AtomicBoolean(false);

  /** Stores the latest detail while a deferred tree-update Runnable is queued. */
  private volatile Object throttledTreeDetail;

  /** Preserves whether any deferred event would have required a full refresh instead of a selective redraw. */
  private volatile boolean throttledTreeCoalesced;

  /** Tracks whether a throttle-expiry timer Runnable is already queued on the Display. */
  private final AtomicBoolean throttleTimerScheduled = new AtomicBoolean(false);

  public StructDeltaModelListener(final StructDeltaView structView)
  {
    super(structView);
    // threeWay is set first because computeEffectiveRoles below depends on it.
    threeWay = structView.isThreeWay();
    taskMsg = isFolderView() ? StructMsg.StructDiffModelListener_diffFolders : StructMsg.StructDiffModelListener_diffXml;
    computeEffectiveRoles();
    structView.addPropertyListener(onPropChange);
  }

  private void clearSyncPreview()
  {
    final StructDeltaView view = deltaView();
    if (view != null)
    {
      view.setSyncPreview(SyncPreview.NONE);
    }
  }

  protected boolean canUpdate()
  {
    // Test-and-clear, so this returns true at most once until startUpdateTimer's next tick sets
    // the flag again. That limits rate-limited updates to about one per 1000 ms.
    if (canUpdate)
    {
      canUpdate = false;
      return true;
    }
    return false;
  }

  /* Effective roles for updates. */
  private void computeEffectiveRoles()
  {
    final int orientation = dView.getOrientation();

    // Only the 0x200 bit of the orientation is tested. With that bit set, a three-way doc whose
    // orientation also has other bits updates REF and ONE, and every other case updates REF alone.
    // Without the bit, three-way updates ONE, REF and TWO, and two-way updates REF and ONE.
    if (512 == (orientation & 0x200))
    {
      if (512 != orientation && threeWay)
      {
        effectiveRoles = new Role[] { Role.REF, Role.ONE };
      }
      else
      {
        effectiveRoles = new Role[] { Role.REF };
      }
    }
    else if (threeWay)
    {
      effectiveRoles = new Role[] { Role.ONE, Role.REF, Role.TWO };
    }
    else
    {
      effectiveRoles = new Role[] { Role.REF, Role.ONE };
    }
  }

  @Override
  protected StructDeltaView deltaView()
  {
    return (StructDeltaView)dView;
  }

  /* Roles that take part in updates for the current orientation. */
  public Role[] getEffectiveRoles()
  {
    return effectiveRoles;
  }

  public void dispose()
  {
    stopTimer = true;
    if (dView != null)
    {
      dView.removePropertyListener(onPropChange);
    }
  }

  /**
   * Installs the {@link IDeltaDocListener} on the view input.
   *
   * @param install true for install, false for removal
   */
  public void installInputListeners(final boolean install)
  {
    if (install)
    {
      dView.getInput().addDiffDocListener(onDiffDoc);
    }
    else
    {
      dView.getInput().removeDiffDocListener(onDiffDoc);
    }
  }

  private boolean isFolderView()
  {
    return dView instanceof FolderDeltaView;
  }

  @Override
  public void handleEvent(DeltaModelEvent event)
  {
    // SORT_ORDER_UI_REFRESH is a sentinel detail for CHILDREN_CHANGED that means
    // "just refresh the tree widgets, don't touch the model". Route it through the
    // direct async path so it bypasses the coalescing buffer.
    if (event.getType() == DeltaModelEvent.Type.CHILDREN_CHANGED
        && event.getDetail() == StructDeltaModel.SORT_ORDER_UI_REFRESH)
    {
      // The sentinel skips the coalescing buffer and the throttle. It redraws at once on the UI
      // thread, or queues one redraw from any other thread.
      Control ctlView = dView.getControl();
      if (!ctlView.isDisposed())
      {
        if (UiExecutor.instance().isUiThread())
        {
          updateTrees();
        }
        else
        {
          UiExecutor.instance().asyncExec(ctlView.getDisplay(), this::updateTrees);
        }
      }
      return;
    }
    if (event.getType() != DeltaModelEvent.Type.CHILDREN_CHANGED)
    {
      super.handleEvent(event);
      return;
    }

    final Control ctlView = dView.getControl();

    // Events for a disposed control are dropped without being counted.
    if (ctlView.isDisposed())
    {
      return;
    }

    synchronized (childrenChangedCoalesceLock)
    {
      // Only the newest detail is kept. A count above one tells the flush that details were lost.
      pendingChildrenChangedCount++;
      pendingChildrenChangedDetail = event.getDetail();
    }

    scheduleChildrenFlushIfNeeded(ctlView);
  }

  /** Ensures at most one queued flush per pending burst (nothing is queued when no event is pending). */
  private void scheduleChildrenFlushIfNeeded(final Control ctlView)
  {
    synchronized (childrenChangedCoalesceLock)
    {
      if (childrenChangedFlushScheduled || pendingChildrenChangedCount == 0)
      {
        return;
      }
      // The flag is set under the lock, but the asyncExec runs outside it so the lock is never
      // held while queuing.
      childrenChangedFlushScheduled = true;
    }

    UiExecutor.instance().asyncExec(ctlView.getDisplay(), this::flushCoalescedChildrenChanged);
  }

  /**
   * Runs on the UI thread. Notifications that arrive after this method clears the pending count
   * start a new burst and reschedule another flush (safe under interleaving).
   */
  private void flushCoalescedChildrenChanged()
  {
    final Control ctlView = dView.getControl();
    final int burstSize;
    final Object detail;

    synchronized (childrenChangedCoalesceLock)
    {
      // The pending state is snapshotted and reset together under the lock. Any event after this
      // starts a new burst and gets its own flush.
      burstSize = pendingChildrenChangedCount;
      pendingChildrenChangedCount = 0;
      detail = pendingChildrenChangedDetail;
      pendingChildrenChangedDetail = null;
      childrenChangedFlushScheduled = false;
    }

    // The disposed check comes after the reset so the pending state is still cleared.
    if (ctlView.isDisposed())
    {
      return;
    }

    // Several events in one flush force a full update, because only the last detail survived.
    requestTreeUpdate(detail, burstSize > 1);

    /* Pick up any CHILDREN_CHANGED events that arrived while we were processing. */
    scheduleChildrenFlushIfNeeded(ctlView);
  }

  /**
   * Throttled tree redraw shared by both the coalescing flush ({@link #flushCoalescedChildrenChanged})
   * and the synchronous {@link #uiHandleEvent} path. Uses {@link #treeUpdateScheduled} AtomicBoolean
   * to limit the SWT Display to at most one queued Runnable at a time.
   */
  private void requestTreeUpdate(final Object detail, final boolean coalescedBurst)
  {
    final Control ctl = dView.getControl();
    if (ctl.isDisposed()) return;
    final Display display = ctl.getDisplay();
    final long now = System.currentTimeMillis();

    // Adaptive throttling — skip if not enough time has elapsed since last redraw
    if (lastUiUpdateTime > 0 && (now - lastUiUpdateTime) < uiUpdateIntervalMs) {
      // This is the time left in the throttle window. For example, with an interval of 500 and the
      // last redraw 300 ms ago, the wait is 200. It is clamped to at least 1 ms.
      long wait = uiUpdateIntervalMs - (now - lastUiUpdateTime);
      if (wait < 1L) wait = 1L;
      // The latest detail replaces any earlier one, while the burst flag is OR-ed so a needed full
      // refresh is never lost. A missing or replaced detail also needs a full refresh.
      if (detail == null || (throttledTreeDetail != null && throttledTreeDetail != detail)) {
        throttledTreeCoalesced = true;
      }
      throttledTreeDetail = detail;
      throttledTreeCoalesced |= coalescedBurst;
      // Schedule a timer that fires after the throttle window expires, so the
      // trailing edge of a burst always produces one more update rather than going silent.
      if (throttleTimerScheduled.compareAndSet(false, true)) {
        // timerExec takes an int, so the delay is capped at Integer.MAX_VALUE.
        final int delayMs = (int) Math.min(wait, Integer.MAX_VALUE);
        display.timerExec(delayMs, () -> {
          // The flag is cleared before re-requesting so a later throttled call can arm a new
          // timer.
          throttleTimerScheduled.set(false);
          final Object det = throttledTreeDetail;
          final boolean burst = throttledTreeCoalesced;
          throttledTreeDetail = null;
          throttledTreeCoalesced = false;
          // Without a stored detail or burst flag, the timer has nothing left to apply.
          if (det != null || burst) requestTreeUpdate(det, burst);
        });
      }
      return;
    }

    // Only one deferred update Runnable may be queued at a time
    if (!treeUpdateScheduled.compareAndSet(false, true)) {
      // A Runnable is already queued, so the state is left for it to pick up before it redraws, or
      // in its trailing re-request. It redraws one detail only, so a second request needs a full
      // refresh.
      throttledTreeDetail = detail;
      throttledTreeCoalesced = true;
      return;
    }

    display.asyncExec(() -> {
      Object d = detail;
      boolean burst = coalescedBurst;
      // A detail stored after this Runnable was queued is newer than the captured one.
      if (throttledTreeDetail != null) {
        d = throttledTreeDetail;
      }
      burst |= throttledTreeCoalesced;
      throttledTreeDetail = null;
      throttledTreeCoalesced = false;
      try {
        if (ctl.isDisposed()) return;
        final long t0 = System.currentTimeMillis();
        try {
          showTaskDescription(d);
          final TreeView treeView = deltaView().treeView(Role.REF);
          // A coalesced burst always gets a full update. A single IDiffNode detail gets a redraw
          // of that node only.
          if (burst) {
            treeView.fullUpdate();
          } else if (d instanceof IDiffNode) {
            treeView.updateScrollBar();
            treeView.redrawNow((IDiffNode) d);
          } else {
            treeView.fullUpdate();
          }
        } finally {
          // Measure and adapt update interval based on actual UI cost
          lastUiCostMs = System.currentTimeMillis() - t0;
          lastUiUpdateTime = System.currentTimeMillis();
          adaptUpdateInterval(lastUiCostMs);
          if (LOG.isDebugEnabled())
          {
            LOG.debug("UI tree update: cost=" + lastUiCostMs + "ms, " + "nextInterval=" + uiUpdateIntervalMs + "ms");
          }
        }
      } finally {
        // The flag is cleared before re-requesting so the follow-up call can queue again. That
        // call usually lands inside the new throttle window and arms the expiry timer.
        treeUpdateScheduled.set(false);
        // Apply the latest throttled detail if more events arrived during the redraw
        if (throttledTreeDetail != null || throttledTreeCoalesced) {
          final Object det = throttledTreeDetail;
          final boolean b = throttledTreeCoalesced;
          throttledTreeDetail = null;
          throttledTreeCoalesced = false;
          requestTreeUpdate(det, b);
        }
      }
    });
  }

  /**
   * Adapts the update interval based on actual measured redraw cost.
   * Cheap redraws (< 50ms) shorten the interval toward the configured minimum.
   * Expensive redraws (> 100ms) lengthen it to reduce UI pressure.
   * Costs between 50ms and 100ms leave it unchanged.
   */
  private void adaptUpdateInterval(final long uiCostMs) {
    // Starting from 500 ms: a cost of 250 ms gives 1000, a cost of 150 ms gives 750, and a cost of
    // 30 ms gives 350. Costs from 50 through 100 ms leave the interval as it is. The result always
    // stays within 200..5000 ms.
    if (uiCostMs > 200) {
      uiUpdateIntervalMs = Math.min(UI_THROTTLE_MAX_INTERVAL_MS, uiUpdateIntervalMs * 2);
    } else if (uiCostMs > 100) {
      uiUpdateIntervalMs = Math.min(UI_THROTTLE_MAX_INTERVAL_MS, (long) (uiUpdateIntervalMs * 1.5));
    } else if (uiCostMs < 50) {
      uiUpdateIntervalMs = Math.max(UI_THROTTLE_MIN_INTERVAL_MS, (long) (uiUpdateIntervalMs * 0.7));
    }
  }

  /**
   * Applies a {@link DeltaModelEvent.Type#CHILDREN_CHANGED} event handled by {@link #uiHandleEvent},
   * skipping it while updates are rate-limited.
   */
  private void applyChildrenChangedUi(final Object detail, final boolean coalescedBurst)
  {
    // This path shares the canUpdate flag with DIFF_INFO_CHANGED.
    if (!canUpdate())
    {
      return;
    }

    requestTreeUpdate(detail, coalescedBurst);
  }

  @Override
  protected void onBeginCompare(final Job job)
  {
    super.onBeginCompare(job);
    dView.controller().updateComparisonSummary();
    startCompare = System.currentTimeMillis();
    // This must be false before startUpdateTimer, or the timer stops after its first tick.
    stopTimer = false;
    uiUpdateIntervalMs = 500;
    // A zero timestamp disables the throttle check, so the first redraw of a comparison is never
    // delayed.
    lastUiUpdateTime = 0;
    lastUiCostMs = 0;
    updateTrees();
    startUpdateTimer();
    dView.controller().updateActions();
    App.instance().scriptBoss().fireEvent(ScriptBoss.Event.COMPARE_STARTED, null, dView.getInput());
  }

  @Override
  protected void onEndCompare(final Object resultDetail)
  {
    super.onEndCompare(resultDetail);
    final IDeltaDoc _cmpDoc = dView.getInput();
    LOG.info("[cmp-op] struct-engine-complete dDoc=" + _cmpDoc
        + " historyEntry=" + (_cmpDoc != null ? _cmpDoc.getHistoryEntry() : "no-input")
        + " thread=" + Thread.currentThread().getName());
    final long duration = System.currentTimeMillis() - startCompare;

    if (LOG.isInfoEnabled())
    {
      LOG.info("Comparison duration: " + duration + " ms");
    }

    final StructDeltaView view = deltaView();
    final IDeltaDoc dDoc = view.getInput();
    final String title = DeltaDoc.constructFullTitle(dDoc, true);
    final IStructDeltaModel sdModel = view.deltaModel();
    final String msg = NLS.bind(view.getDoneMessage(), new String[] { title,
        INT_FORMAT.format(sdModel.getAllDeltas().size()), TimeFormatter.formatMilliDelta(duration) });

    StatusLineUtil.setMessage(dView.getStatusLineManager(), msg);

    dView.fireDeltasChanged();
    dView.controller().updateActions();
    updateTrees();

    // partialCompare is set to true at the end of every comparison and reset only by an input,
    // orientation or three-way change. Only the first comparison after such a change expands diffs
    // or chimes.
    if (expandDiffs && !partialCompare)
    {
      dView.controller().getAction(Expand.DIFFS.actionId()).run();
    }

    App.instance().scriptBoss().fireEvent(ScriptBoss.Event.COMPARE_ENDED, null, dView.getInput());

    // The chime plays only for folder documents.
    if (playSound && !partialCompare && dDoc.docType() == DocType.FOLDER)
    {
      (new SoundPlayer(SoundPlayer.Sound.END_COMPARE.toString())).play();
    }
    partialCompare = true;
    stopTimer = true;
  }

  private void showTaskDescription(final Object detail)
  {
    final IStatusLineManager slm = dView.getStatusLineManager();
    IDiffNode node = null;
    if (detail instanceof IDiffNode[])
    {
      // Only the first node of an array detail is used, so the array must be non-empty.
      node = ((IDiffNode[])detail)[0];
    }
    else if (detail instanceof IDiffNode)
    {
      node = (IDiffNode)detail;
    }

    if (node != null)
    {
      // The first role whose element is an IResource puts its URI on the status line, and the task
      // description is skipped.
      for (final Role role : dView.roles())
      {
        final IElement element = node.getElement(role);

        if (element instanceof IResource)
        {
          slm.setMessage(((IResource)element).getUri());
          return;
        }
      }
    }

    final IDeltaDoc dDoc = dView.getInput();

    /* The task description is shown only for a missing or working input. */
    if (dDoc != null && !dDoc.isWorking())
    {
      return;
    }
    slm.setMessage(taskDescription());
  }

  /* Timer to reenable updates. */
  protected void startUpdateTimer()
  {
    final Display display = dView.getControl().getDisplay();
    final int generation = ++timerGeneration;
    final Runnable timer = new Runnable()
    {
      @Override
      public void run()
      {
        // The timer ends for good once the display is disposed or a newer timer has started.
        if (display.isDisposed() || generation != timerGeneration)
        {
          return;
        }

        canUpdate = true;

        // After stopTimer is set, the timer still runs one more tick that re-enables updates, then
        // it stops rescheduling.
        if (!stopTimer)
        {
          display.timerExec(1000, this);
        }
      }
    };
    display.timerExec(1000, timer);
  }

  public String taskDescription()
  {
    return taskMsg;
  }

  @Override
  protected boolean uiHandleEvent(final DeltaModelEvent event)
  {
    if (super.uiHandleEvent(event))
    {
      return true;
    }

    boolean handled = false;
    final DeltaModelEvent.Type eventType = event.getType();
    final StructDeltaView sdView = deltaView();
    final Object detail = event.getDetail();

    switch (eventType)
    {
      case CHILDREN_CHANGED:

        // The sentinel refreshes at once, bypassing the rate limit.
        if (detail == StructDeltaModel.SORT_ORDER_UI_REFRESH)
        {
          updateTrees();
        }
        else
        {
          // A single event here is never treated as a coalesced burst.
          applyChildrenChangedUi(detail, false);
        }
        handled = true;
        break;

      case DIFF_INFO_CHANGED:

        // The size-column sentinel only repaints, in every role's tree. It is not rate-limited.
        if (detail == StructDeltaModel.FOLDER_SIZE_COLUMN_UI_REFRESH)
        {
          /* Redraw not update. */
          for (final Role role : dView.roles())
          {
            sdView.treeView(role).redraw();
          }
        }
        else if (canUpdate())
        {
          // Other diff-info changes are dropped while rate-limited.
          sdView.birdsEye().refresh();
          showTaskDescription(event.getDetail());
        }
        handled = true;
        break;

      case EXPANDED_CHANGED:

        updateTrees();
          handled = true;
          break;

      case SELECTED_CHANGED:

        // A detail that is not a List is logged and still reported as handled.
        if (!(detail instanceof List<?>))
        {
          LOG.error("SELECTED_CHANGED: expected List<IDiffNode> detail, got "
              + (detail == null ? "null" : detail.getClass().getName()));
          handled = true;
          break;
        }
        sdView.treeView(Role.REF).updateSelection((List<IDiffNode>) detail);
          sdView.birdsEye().redraw();
          sdView.reportSelection();
          sdView.fireDeltaSelectionChanged(false);
          sdView.controller().updateActions();
          handled = true;
          break;

      case VIEW_FILTERS_CHANGED:

        updateTrees();
          handled = true;
          break;

      case NO_INCLUSION_FILTERS:

        // The alert is shown only for folder views with a Boolean detail. Otherwise the event is
        // consumed silently.
        if (isFolderView() && detail instanceof Boolean)
        {
          final FolderDeltaController fdCtlr = (FolderDeltaController)sdView.controller();
          fdCtlr.alerts().showNoInclusionFilters((Boolean)detail);
        }
        handled = true;
        break;

      default:
        // An unlisted type returns false when assertions are disabled.
        assert (false);
        break;
    }
    return handled;
  }

  /* Update the trees. */
  private void updateTrees()
  {
    final TreeView treeView = deltaView().treeView(Role.REF);
    treeView.fullUpdate();
  }
}
