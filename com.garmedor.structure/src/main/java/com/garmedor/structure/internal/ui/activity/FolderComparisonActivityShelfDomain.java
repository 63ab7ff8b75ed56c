package com.garmedor.structure.internal.ui.activity;

import com.garmedor.structure.internal.sync.ISyncOperation;
import com.garmedor.structure.internal.sync.SyncOrchestrator;
import com.garmedor.ui.DeltaView;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Lazy shared {@link ActivityShelfModel} for folder comparison.
 */
public final class FolderComparisonActivityShelfDomain
{
  /**
   * Guarded by the class monitor through the synchronized sharedModel method.
   */
  private static ActivityShelfModel sharedModel;

  private FolderComparisonActivityShelfDomain()
  {
  }

  public static synchronized ActivityShelfModel sharedModel(final Display display)
  {
    if (sharedModel == null)
    {
      // The display from the first call is captured for good. Displays passed in later calls are
      // ignored.
      sharedModel = new ActivityShelfModel(
          SyncOrchestrator.INSTANCE.registry(),
          FolderComparisonActivityShelfDomain::acceptsOperation,
          r -> {
            // Once the display is disposed, runnables are dropped silently and the tracked map
            // stops changing.
            if (display != null && !display.isDisposed())
            {
              display.asyncExec(r);
            }
          });
      // Attached once for the process. Nothing in this class disposes it.
      sharedModel.attach();
    }
    return sharedModel;
  }

  /**
   * Mount the shelf into {@code workflowParent}; {@code null} if the parent is missing or disposed.
   */
  public static ActivityShelf mount(final Composite workflowParent, final DeltaView view)
  {
    if (workflowParent == null || workflowParent.isDisposed())
    {
      return null;
    }
    final GridLayout gl = new GridLayout(1, false);
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    // Replaces any layout already set on the parent.
    workflowParent.setLayout(gl);
    final ActivityShelfModel model = sharedModel(workflowParent.getDisplay());
    final ActivityShelf shelf = new ActivityShelf(workflowParent, model);
    shelf.setLayoutRefreshCallback(() -> refreshCompareLayout(view));
    return shelf;
  }

  /**
   * Shared shelf is background-global.  All ops flow to a single
   * process-wide shelf regardless of which compare session launched them.
   *
   * @param op  candidate op
   * @return    {@code true} for any non-null op
   */
  static boolean acceptsOperation(final ISyncOperation op)
  {
    return op != null;
  }

  private static void refreshCompareLayout(final DeltaView view)
  {
    if (view == null)
    {
      return;
    }
    final Composite root = view.getControl();
    if (root == null || root.isDisposed())
    {
      return;
    }
    // Relayouts the whole subtree, flushing cached sizes, before the dashboard is laid out.
    root.layout(true, true);
    view.layoutDashboard();
  }
}
