package com.garmedor.structure.ui.actions;

import com.garmedor.Capability;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaDocListener;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.Sync2WayOp;
import com.garmedor.structure.internal.StructPlugin;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.actions.DropdownMenuAction;
import com.garmedor.ui.actions.IActionAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Drop-down action to choose the synchronization operation to apply.
 */
@SuppressWarnings("serial")
public class ChooseSyncAction extends DropdownMenuAction {

  /**
   * Filled once, on first use, by getMenuActions and emptied on dispose. The order of the adds
   * there is the menu order.
   */
  final List<IAction> actions = new ArrayList<>(5);

  private IActionAccessor actAccessor;

  /** Current input of DeltaView. */
  private IDeltaDoc dDoc;

  /**
   * Current view to be acted upon i.e. the DeltaView on which the action is
   * invoked.
   */
  private DeltaView dView;

  /** Action listener. */
  private IPropertyChangeListener onAction =
    new IPropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent event) {
        String property = event.getProperty();
        // Only the "checked" property matters here. Other property changes on the sub-actions,
        // such as text or enablement, are ignored.
        if (property.equals("checked")) {
          IAction action = (IAction) event.getSource();
          // In a radio group the item losing its check also fires. Only the newly checked item
          // stores its operation and relabels this action.
          if (action.isChecked()) {
            // Store the chosen sync operation and update the main action label.
            dDoc.setSync2WayOp(Sync2WayOp.fromActionId(action.getId()));
            setText(action.getText());
            setToolTipText(action.getToolTipText());
            // Changing the selected sync operation enables the Sync action.
            IAction syncAction =
                actAccessor.getAction("com.garmedor.structure.sync");
            if (syncAction != null)
              syncAction.setEnabled(true);
          }
        }
      }
    };

  /** DiffDocument listener. */
  private final IDeltaDocListener onDiffDoc = new IDeltaDocListener() {
    @Override
    public void comparing() {
      setEnabled(false);
    }

    @Override
    public void done() {
      // After each comparison, the operation stored on the document is checked again. The checked
      // item is then run so that its preview and alerts reflect the new results; a three-way
      // comparison, which sync does not work on, gets neither.
      Sync2WayOp syncOp = dDoc.getSync2WayOp();
      selectSyncMenuAction(syncOp);
      update(true, toolTipText); // enable action and fix tool tip
      // Invoke the active marked sync mode.
      IAction action = getCheckedAction();
      if (action != null && !dDoc.isThreeWay())
        action.run();
    }

    @Override
    public void threeWayChanged(boolean threeWay) {
      // Sync works only in two-way mode. Switching to three-way disables the action and adds the
      // two-way-only note to the tooltip.
      update(!threeWay, threeWay ? toolTipText + " " + StructMsg.SyncAction_twoWayOnly
                    : "");
    }
  };

  /** View listener. */
  private final IPropertyChangeListener onProp = new IPropertyChangeListener() {

    /**
     * Called on property change we want to identify when a new input is set to
     * the underlying view so we can be notified of the document's events.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
      String property = event.getProperty();
      if ("INPUT".equals(property))
        setDiffDoc(dView.getInput());
    }
  };

  private String toolTipText;

  /**
   * Constructor.
   */
  public ChooseSyncAction(IWorkbenchWindow win, ResourceBundle resources,
      DeltaView dView, IActionAccessor actAccessor) {

    super(StructPlugin.getPluginId(), resources, "ChooseSyncAction.", win,
        false);

    this.dView = dView;
    this.dView.addPropertyListener(onProp);
    this.setDiffDoc(dView.getInput());

    this.setId("com.garmedor.structure.chooseSync");

    this.actAccessor = actAccessor;

    // The base tooltip is captured before update() overwrites it. Every later tooltip is built
    // from this value.
    toolTipText = getToolTipText();

    // Action is initially disabled until the diff engine runs once.
    update(false, toolTipText + " (Run Comparison First)");
  }

  /**
   * Removes the listeners and clears the sync menu actions before disposing
   * the super class.
   */
  @Override
  public void dispose() {
    // The finally block makes super.dispose() run even if removing a listener throws.
    try {
      dView.removePropertyListener(onProp);
      dView = null;
      if (dDoc != null) {
        dDoc.removeDiffDocListener(onDiffDoc);
        dDoc = null;
      }
      for (IAction action : actions)
        action.removePropertyChangeListener(onAction);
      actions.clear();
      actAccessor = null;
    } finally {
      super.dispose();
    }
  }

  /**
   * Returns the drop-down menu actions.
   */
  @Override
  protected List<IAction> getMenuActions() {

    // Returning the cached list keeps onAction from being registered twice on the same sub-action.
    // Ids the accessor does not know are skipped, so the list may hold fewer than five items.
    if (!actions.isEmpty())
      return actions;

    IAction action = actAccessor.getAction("com.garmedor.updateRef");
    if (action != null) {
      action.addPropertyChangeListener(onAction);
      actions.add(action);
    }
    action = actAccessor.getAction("com.garmedor.updateOne");
    if (action != null) {
      action.addPropertyChangeListener(onAction);
      actions.add(action);
    }
    action = actAccessor.getAction("com.garmedor.updateBoth");
    if (action != null) {
      action.addPropertyChangeListener(onAction);
      actions.add(action);
    }
    action = actAccessor.getAction("com.garmedor.mirrorToRef");
    if (action != null) {
      action.addPropertyChangeListener(onAction);
      actions.add(action);
    }
    action = actAccessor.getAction("com.garmedor.mirrorToOne");
    if (action != null) {
      action.addPropertyChangeListener(onAction);
      actions.add(action);
    }

    return actions;
  }

  /**
   * Shows the drop-down menu when the action is run.
   */
  @Override
  public void runWithEvent(Event event) {
    dropdownMenu(event);
  }

  /**
   * Selects the sub-action menu according to the user's selected sync
   * operation.
   */
  public void selectSyncMenuAction(Sync2WayOp syncOp) {

    // This may build the menu first. Checking an item fires onAction, which writes the operation
    // back to the document and enables the Sync action. If no id matches, nothing is checked.
    List<IAction> actions = getMenuActions();
    for (IAction action : actions) {
      if (action.getId().equals(syncOp.actionId()))
        action.setChecked(true);
    }
  }

  /**
   * Resets the listener for a new IDeltaDoc.
   */
  private void setDiffDoc(IDeltaDoc newDDoc) {

    // Returning early for the same document keeps onDiffDoc from being added to it twice.
    if (dDoc == newDDoc)
      return;

    if (dDoc != null)
      dDoc.removeDiffDocListener(onDiffDoc);

    dDoc = newDDoc;
    if (dDoc != null)
      dDoc.addDiffDocListener(onDiffDoc);
  }

  private void update(boolean enabled, String tip) {
    setEnabled(enabled);
    setToolTipText(tip);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // The action stays disabled whenever the FOLDER_SYNC capability is not offered, even after
    // update(true, ...).
    super.setEnabled(enabled && Capability.FOLDER_SYNC.isOffered());
  }
}
