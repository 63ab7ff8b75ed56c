/*
 * Keeps a structure diff view in step with a running comparison and with changes to the view's
 * settings. Preference and input listeners update the expand and chime flags and recompute which
 * roles are shown. Between onBeginCompare and onEndCompare, a one-second UI timer re-arms a
 * one-shot token so that frequent model events redraw the trees at most once per tick.
 * uiHandleEvent handles model events only after the superclass declines them, and onEndCompare
 * writes a summary to the status line, then may expand differences and play a chime.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.App;
import com.garmedor.DiffDoc;
import com.garmedor.DiffDocAdapter;
import com.garmedor.DiffModelEvent;
import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.ScriptBoss;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDiffDocListener;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IElement;
import com.garmedor.interfaces.IStructDiffModel;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.sound.SoundPlayer;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.garmedor.structure.ui.StructDiffView;
import com.garmedor.structure.ui.actions.Expand;
import com.garmedor.ui.DiffModelListener;
import com.norvabex.eclipse.util.TimeFormatter;
import com.norvabex.jface.util.StatusLineUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.text.NumberFormat;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

public class StructDiffModelListener extends DiffModelListener
{
   private static final NumberFormat INT_FORMAT = NumberFormat
      .getIntegerInstance();
   private static final Logger LOG = LoggerFactory
      .getLogger(StructDiffModelListener.class);


   private final String taskMsg;

   private boolean threeWay;

   private long startCompare;

   private boolean canUpdate = true;

   private Role[] effectiveRoles;

   private boolean expandDiffs, playSound;

   private boolean stopTimer = false;
   /**
    * Each startUpdateTimer call increments this value, so runnables from earlier calls see a
    * mismatch and stop. Only the newest timer chain keeps running.
    */
   private int timerGeneration;

   /**
    * Set true after each comparison ends and reset by input, orientation or three-way changes. The
    * expand and chime steps therefore run only for the first comparison after such a change.
    */
   private boolean partialCompare;

   // Input document.
   private final IDiffDocListener onDiffDoc = new DiffDocAdapter()
   {
      @Override
      public void threeWayChanged(boolean threeWay)
      {
         // The role set depends on threeWay, so the field must be assigned before the roles are
         // recomputed.
         StructDiffModelListener.this.threeWay = threeWay;
         computeEffectiveRoles();
         partialCompare = false;
      }
   };

   // Preferences.
   private final IPropertyChangeListener onPropChange =
      new IPropertyChangeListener()
   {
      @Override
      public void propertyChange(PropertyChangeEvent event)
      {
         String property = event.getProperty();

         if("INPUT".equals(property))
         {
            IPreferenceStore prefs = dView.preferences();
            // These two flags are loaded only here, so they stay false until the first INPUT
            // property event.
            expandDiffs = prefs.getBoolean(
               PrefKey.D_EXPAND_FOLDERS_ON_END.toString());
            playSound = prefs.getBoolean(
               PrefKey.D_CHIME_ON_END.toString());
            partialCompare = false;
         }
         else if ("ORIENTATION".equals(property))
         {
            computeEffectiveRoles();
            partialCompare = false;
         }
      }
   };

   public StructDiffModelListener(StructDiffView structView)
   {
      super(structView);

      // threeWay is read by computeEffectiveRoles, so it must be set before that call.
      threeWay = structView.isThreeWay();
      taskMsg = isFolderView() ?
         StructMsg.StructDiffModelListener_diffFolders :
         StructMsg.StructDiffModelListener_diffXml;

      computeEffectiveRoles();

      structView.addPropertyListener(onPropChange);
   }

   /**
    * Acts as a one-shot token: it returns true once, then false until the timer sets the field
    * again. This lets at most one throttled update through per second.
    */
   protected boolean canUpdate()
   {
      if (canUpdate)
      {
         canUpdate = false;
         return true;
      }
      else
         return false;
   }

   private void computeEffectiveRoles()
   {
      int orientation = dView.getOrientation();

      // Cases: an orientation of exactly 512 gives REF only. The 512 bit together with other bits
      // gives REF, ONE when three-way and REF otherwise. Without the bit, three-way gives ONE,
      // REF, TWO, and two-way gives REF, ONE.
      if (512 == (orientation & 512))
      {
         if (512 == orientation || !threeWay)
            effectiveRoles = new Role[] { Role.REF };
         else
            effectiveRoles = new Role[] { Role.REF, Role.ONE };
      }
      else
      {
         if (threeWay)
            effectiveRoles = new Role[] { Role.ONE, Role.REF, Role.TWO };
         else
            effectiveRoles = new Role[] { Role.REF, Role.ONE };
      }
   }

   @Override
   protected StructDiffView deltaView()
   {
      return (StructDiffView)dView;
   }

   public Role[] getEffectiveRoles()
   {
      return effectiveRoles;
   }

   public void dispose()
   {
      // This keeps a pending timer runnable from rescheduling itself.
      stopTimer = true;
      if (dView != null)
         dView.removePropertyListener(onPropChange);
   }

   /**
    * Call with false while the same input is still set, so the listener is removed from the
    * document it was added to.
    */
   public void installInputListeners(boolean install)
   {
      if (install)
         dView.getInput().addDiffDocListener(onDiffDoc);
      else
         dView.getInput().removeDiffDocListener(onDiffDoc);
   }

   private boolean isFolderView()
   {
      return dView instanceof FolderDiffView; 
   }

   @Override
   protected void onBeginCompare(Job job)
   {
      super.onBeginCompare(job);

      dView.controller().updateComparisonSummary();
      // The start time feeds the duration in onEndCompare. stopTimer is cleared before the timer
      // starts so that the new chain keeps rescheduling.
      startCompare = System.currentTimeMillis();
      stopTimer = false;
      updateTrees();
      startUpdateTimer();
      dView.controller().updateActions();
      App.instance().scriptBoss().fireEvent(
         ScriptBoss.Event.COMPARE_STARTED, null, dView.getInput());
   }

   @Override
   protected void onEndCompare()
   {
      super.onEndCompare();

      long duration = System.currentTimeMillis() - startCompare;
      if (LOG.isInfoEnabled())
         LOG.info("Comparison duration: " + duration + " ms");

      StructDiffView view = deltaView();
      IDiffDoc dDoc = view.getInput();
      String title = DiffDoc.constructFullTitle(dDoc, true);
      IStructDiffModel sdModel = view.deltaModel();

      // NLS.bind fills {0} with the title, {1} with the delta count and {2} with the formatted
      // duration. The count uses the default-locale integer format, so 1234 deltas may show as
      // 1,234.
      String msg = NLS.bind(view.getDoneMessage(),
         new String[]
         {
            title, INT_FORMAT.format(sdModel.getAllDeltas().size()),
            TimeFormatter.formatMilliDelta(duration)
         });
      StatusLineUtil.setMessage(dView.getStatusLineManager(), msg);

      dView.fireDeltasChanged();
      dView.controller().updateActions();
      // A full tree update here covers any CHILDREN_CHANGED events that were skipped by throttling
      // during the comparison.
      updateTrees();

      if (expandDiffs && !partialCompare)
         dView.controller().getAction(Expand.DIFFS.actionId()).run();

      App.instance().scriptBoss().fireEvent(ScriptBoss.Event.COMPARE_ENDED,
         null, dView.getInput());

      // The chime plays only for folder documents.
      if (playSound && !partialCompare && dDoc.docType() == DocType.FOLDER)
         new SoundPlayer(SoundPlayer.Sound.END_COMPARE.toString()).play();

      // Any later end events count as partial until a setting or input change clears this flag.
      // Stopping the timer ends the refresh ticks.
      partialCompare = true;
      stopTimer = true;
   }

   private void showTaskDescription(Object detail)
   {
      IStatusLineManager slm = dView.getStatusLineManager();

      // Guess which details are important.
      IDiffNode node = null;
      if (detail instanceof IDiffNode[])
      {
         // For an array, only the first node is used, so the array is expected to be non-empty.
         IDiffNode[] nodes = (IDiffNode[])detail;
         node = nodes[0];
      }
      else if (detail instanceof IDiffNode)
         node = (IDiffNode)detail;

      if (node != null)
      {
         // The first role, in the view's order, whose element is an IResource supplies the URI. If
         // no role matches, the generic task message is shown.
         for (Role role: dView.roles())
         {
            IElement element = node.getElement(role);
            if (element instanceof IResource)
            {
               slm.setMessage(((IResource)element).getUri());
               return;
            }
         }
      }

      slm.setMessage(taskDescription());
   }

   protected void startUpdateTimer()
   {
      final Display display = dView.getControl().getDisplay();
      // The generation is captured so each runnable can tell whether a newer timer has replaced
      // it.
      final int generation = ++timerGeneration;
      Runnable timer = new Runnable()
      {
         public void run()
         {
            if (display.isDisposed() || generation != timerGeneration)
               return;

            canUpdate = true;

            // The timer re-arms every 1000 ms until stopTimer is set. The tick that sees stopTimer
            // still sets canUpdate before it quits.
            if (!stopTimer)
               display.timerExec(1000, this);
         }
      };

      display.timerExec(1000, timer);
   }

   public String taskDescription()
   {
      return taskMsg;
   }

   @Override
   protected boolean uiHandleEvent(DiffModelEvent event)
   {
      // The superclass gets the first chance at every event; only events it declines reach the
      // switch.
      if (super.uiHandleEvent(event))
         return true;

      boolean handled = false;
      DiffModelEvent.Type eventType = event.getType();
      StructDiffView sdView = deltaView();

      Object detail = event.getDetail();

      switch (eventType)
      {
         case CHILDREN_CHANGED:
            // Throttled: a single-node detail redraws just that node in the REF tree, and any
            // other detail forces a full update.
            if (canUpdate())
            {
               showTaskDescription(detail);

               if (detail instanceof IDiffNode)
                  sdView.treeView(Role.REF).redrawNow((IDiffNode)detail);
               else
                  updateTrees();
            }
            // The event is reported as handled even when throttling skipped it, which drops that
            // update.
            handled = true;
            break;

         case DIFF_INFO_CHANGED:
            if (canUpdate())
            {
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
            // Selection changes are not throttled. Detail may be a single node or a list of nodes.
            if (detail instanceof IDiffNode)
               sdView.treeView(Role.REF).updateSelection((IDiffNode)detail);
            else if (detail instanceof List)
               sdView.treeView(Role.REF).updateSelection(
                  (List<IDiffNode>)detail);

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

         // Other event types are unexpected here. With assertions disabled, the method returns
         // false for them.
         default:
            assert false;
            break;
      }

      return handled;
   }

   /**
    * Fully refreshes the REF-role tree. It runs at compare start and end, on expansion and filter
    * changes, and for non-node child changes.
    */
   private void updateTrees()
   {
      TreeView treeView = deltaView().treeView(Role.REF);
      treeView.fullUpdate();
   }
}
