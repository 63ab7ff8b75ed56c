package com.garmedor.structure.ui;

import com.garmedor.Role;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.part.DrillDownAdapter;

/**
 * Keeps one DrillDownAdapter per role and routes home, back and into to whichever tree viewer has
 * focus. One set of actions is shared by all viewers.
 */
public class MultiDrillDownAdapter implements ISelectionChangedListener {

	private Action goBackAction;
	/**
	 * Indexed by Role.index(), so every role must map below Role.count().
	 */
	private final DrillDownAdapter[] drillDownAdapters = new DrillDownAdapter[Role.count()];
	private Action goIntoAction;
	private Action goHomeAction;
	private final StructureMergeViewer structViewer;

	public MultiDrillDownAdapter(StructureMergeViewer structViewer) {
		this.structViewer = structViewer;
		for (Role role : Role.values())
			drillDownAdapters[role.index()] = new DrillDownAdapter(
					structViewer.getViewer(role));
	}

	/**
	 * Adds the drill down actions to the given menu manager.
	 * 
	 * @param menuManager
	 *            the menu manager to add the drill down actions to
	 */
	public void addNavigationActions(IMenuManager menuManager) {
		createDrillDownActions();

		menuManager.add(goHomeAction);
		menuManager.add(goBackAction);
		menuManager.add(goIntoAction);

		updateNavigationButtons();
	}

	/**
	 * Adds the drill down actions to the given tool bar manager.
	 * 
	 * @param toolBarManager
	 *            the tool bar manager to add the drill down actions to
	 */
	public void addNavigationActions(IToolBarManager toolBarManager) {
		createDrillDownActions();

		toolBarManager.add(goHomeAction);
		toolBarManager.add(goBackAction);
		toolBarManager.add(goIntoAction);

		updateNavigationButtons();
	}

	/**
	 * where is 0 for home, 1 for into and 2 for back. With no focused viewer or an empty tree
	 * every action is disabled.
	 */
	private boolean canNavigate(int where) {
		TreeViewer viewer = structViewer.getFocusViewer();
		if (viewer == null || viewer.getTree().getItemCount() <= 0)
			return false;
		Role role = structViewer.getViewerRole(viewer);
		switch (where) {
		case 0:
			return drillDownAdapters[role.index()].canGoHome();
		case 1:
			return drillDownAdapters[role.index()].canGoInto();
		case 2:
			return drillDownAdapters[role.index()].canGoBack();
		default:
			throw new IllegalArgumentException("where");
		}
	}

	/**
	 * Returns whether the focused viewer can go back.
	 * @return <code>true</code> if it can go back
	 */
	public boolean canGoBack() {
		return canNavigate(2);
	}

	/**
	 * Returns whether the focused viewer can go home.
	 * @return <code>true</code> if it can go home
	 */
	public boolean canGoHome() {
		return canNavigate(0);
	}

	/**
	 * Returns whether the focused viewer can go into the selected item.
	 * @return <code>true</code> if it can go into the selection
	 */
	public boolean canGoInto() {
		return canNavigate(1);
	}

	/**
	 * Creates the actions.
	 */
	private void createDrillDownActions() {
		// Actions are created once and shared by the menu and the tool bar. The guard also keeps
		// the selection listener from being registered twice.
		if (goHomeAction != null)
			return;
		ISharedImages images = PlatformUI.getWorkbench()
				.getSharedImages();

		goHomeAction = new Action(WorkbenchMessages.GoHome_text) {
			public void run() {
				goHome();
			}
		};
		goHomeAction.setToolTipText(WorkbenchMessages.GoHome_toolTip);
		goHomeAction.setImageDescriptor(images
				.getImageDescriptor(ISharedImages.IMG_ETOOL_HOME_NAV));
		goHomeAction.setDisabledImageDescriptor(images
				.getImageDescriptor(ISharedImages.IMG_ETOOL_HOME_NAV_DISABLED));

		goBackAction = new Action(WorkbenchMessages.GoBack_text) {
			public void run() {
				goBack();
			}
		};
		goBackAction.setToolTipText(WorkbenchMessages.GoBack_toolTip);
		goBackAction.setImageDescriptor(images
				.getImageDescriptor(ISharedImages.IMG_TOOL_BACK));
		goBackAction.setDisabledImageDescriptor(images
				.getImageDescriptor(ISharedImages.IMG_TOOL_BACK_DISABLED));

		goIntoAction = new Action(WorkbenchMessages.GoInto_text) {
			public void run() {
				goInto();
			}
		};
		goIntoAction.setToolTipText(WorkbenchMessages.GoInto_toolTip);
		goIntoAction.setImageDescriptor(images
				.getImageDescriptor(ISharedImages.IMG_TOOL_FORWARD));
		goIntoAction.setDisabledImageDescriptor(images
				.getImageDescriptor(ISharedImages.IMG_TOOL_FORWARD_DISABLED));
		// A selection in any viewer can change what the actions allow, so every viewer refreshes
		// the buttons.
		for (Role role : Role.values())
			structViewer.getViewer(role).addSelectionChangedListener(this);
		updateNavigationButtons();
	}

	/**
	 * Uses the same codes as canNavigate. A missing focus viewer or an empty tree makes this a
	 * no-op.
	 */
	private void navigate(int action) {
		TreeViewer viewer = structViewer.getFocusViewer();
		if (viewer == null || viewer.getTree().getItemCount() <= 0)
			return;
		Role role = structViewer.getViewerRole(viewer);
		switch (action) {
		case 0:
			drillDownAdapters[role.index()].goHome();
			break;
		case 1:
			drillDownAdapters[role.index()].goInto();
			break;
		case 2:
			drillDownAdapters[role.index()].goBack();
			break;
		default:
			throw new IllegalArgumentException("where");
		}
		// Enabled state depends on the new position, so it is refreshed after every move.
		updateNavigationButtons();
	}

	/**
	 * Navigates back in the focused viewer.
	 */
	public void goBack() {
		navigate(2);
	}

	/**
	 * Navigates to the top of the focused viewer.
	 */
	public void goHome() {
		navigate(0);
	}

	/**
	 * Navigates into the selected item of the focused viewer.
	 */
	public void goInto() {
		navigate(1);
	}

	/**
	 * Resets all drill down adapters.
	 */
	public void reset() {
		// Resets the adapter of every role, not only the focused one.
		for (int i = 0; i < drillDownAdapters.length; ++i)
			drillDownAdapters[i].reset();
		updateNavigationButtons();
	}

	/** (non-Javadoc)
	 * Method declared on ISelectionChangedListener.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		updateNavigationButtons();
	}


	/**
	 * Updates the enabled state of the navigation buttons.
	 */
	protected void updateNavigationButtons() {
		// Does nothing until the actions exist. All three are created together, so checking one is
		// enough.
		if (goHomeAction != null) {
			goHomeAction.setEnabled(canGoHome());
			goBackAction.setEnabled(canGoBack());
			goIntoAction.setEnabled(canGoInto());
		}
	}

}
