/*
 * Keeps one updater per StructDiffView and re-runs update on every action registered for that view
 * when its selection or its cancelable-job property changes. staticRegister finds or creates the
 * updater for an action's view in a static list, and staticUnregister removes the updater once its
 * last action leaves. An updater also detaches itself when the view's control is disposed.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.structure.ui.StructDiffView;
import com.garmedor.ui.DiffView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public final class StructActionUpdater {

  /**
   * Lookups in this shared list compare views by identity, so staticRegister never creates a
   * second updater for the same view.
   */
  private final static List<StructActionUpdater> instances = new ArrayList<StructActionUpdater>();
  private final List<StructAction> actions = new ArrayList<StructAction>();
  private final InternalListener listener = new InternalListener();
  private final StructDiffView structViewer;

  /**
   * updateRunnable is a single shared object, so it reads the current action from this field;
   * update sets it for each action and clears it afterwards.
   */
  private StructAction action;

  private StructActionUpdater(StructDiffView structViewer) {
    this.structViewer = structViewer;
    // The dispose listener lets the updater clean up when the view's control goes away, even if
    // its actions never unregister.
    structViewer.getControl().addListener(SWT.Dispose, listener);
    structViewer.addPropertyChangeListener(listener);
    structViewer.addSelectionChangedListener(listener);
  }

  public void dispose() {
    instances.remove(this);
    // SWT widgets reject calls once disposed, so the dispose listener is removed only while the
    // control is still alive.
    if(!structViewer.getControl().isDisposed()) {
      structViewer.getControl().removeListener(SWT.Dispose, listener);
    }
    structViewer.removePropertyChangeListener(listener);
    structViewer.removeSelectionChangedListener(listener);
  }

  protected void propertyChange(PropertyChangeEvent event) {
    // Only the cancelable-job property triggers a refresh; other property changes are ignored.
    if(DiffView.CANCELABLE_JOB.equals(event.getProperty())) {
      update();
    }
  }
  
  public void register(StructAction action) {
    assert action != null;
    // Duplicate registrations are ignored, so each action is updated once per event.
    if(!actions.contains(action)) {
      actions.add(action);
    }
  }

  public void unregister(StructAction action) {
    actions.remove(action);
  }

  protected void update() {
    for (StructAction action : actions) {
      this.action = action;
      // SafeRunner hands any exception from one action's update to handleException, which discards
      // it, and the loop goes on to the next action.
      SafeRunner.run(updateRunnable);
    }
    this.action = null;
  }

  // Internal classes ------------------------------------------------------------------------------
  private class InternalListener implements IPropertyChangeListener, ISelectionChangedListener, Listener{

    @Override
    public void handleEvent(Event event) {
      assert event.type == SWT.Dispose;
      dispose();
    }

    public void propertyChange(PropertyChangeEvent event) {
      StructActionUpdater.this.propertyChange(event);
    }

    public void selectionChanged(SelectionChangedEvent event) {
      update();
    }
  }
  
  private final ISafeRunnable updateRunnable = new ISafeRunnable() {

    public void handleException(Throwable exception) {}

    public void run() throws Exception {
      action.update();
    }
  };
  
  public static void staticRegister(StructAction action) {
    StructDiffView struturtDiffViewer = action.structView();
    StructActionUpdater updater = null;
    for (StructActionUpdater actionUpdater : instances) {
      if(actionUpdater.structViewer == struturtDiffViewer ) {
        updater = actionUpdater;
        break;
      }
    }
    if(updater == null) {
      updater = new StructActionUpdater(struturtDiffViewer);
      instances.add(updater);
    }
    updater.register(action);
  }

  public static void staticUnregister(StructAction action) {
    StructDiffView structViewer = action.structView();
    StructActionUpdater updater = null;
    for (StructActionUpdater actionUpdater : instances) {
      if(actionUpdater.structViewer == structViewer) {
        updater = actionUpdater;
        break;
      }
    }
    if(updater != null) {
      updater.unregister(action);
      // When the last action leaves, the updater is dropped from the list and its listeners
      // detached, so a later staticRegister for the view builds a fresh one.
      if(updater.actions.size() == 0) {
        instances.remove(updater);
        updater.dispose();
      }
    }
  }

}
