/*
 * Sets up the folder-comparison screen of a structure merge viewer. It registers the
 * folder-specific actions, then places them by ID into the context menu, the column-header menu,
 * the main menu and the toolbar, checking each time whether the trees are empty and which pane has
 * focus. It also supplies the folder merge tree, the comparison summary and its status-line
 * panels, and column tooltips. Copy and move requests go through a CopyHandler: it gathers the
 * selection, asks about replacements, and then runs the work inside an error-reporting dialog. I/O
 * error messages are shown or suppressed based on how many inputs failed and whether each error
 * has a hint URI.
 */
package com.garmedor.structure.ui;

import com.garmedor.AbstractMergeTree;
import com.garmedor.IMergeTree;
import com.garmedor.IMergeTreeNode;
import com.garmedor.IOParams;
import com.garmedor.IStructureElement;
import com.garmedor.InputType;
import com.garmedor.Role;
import com.garmedor.StructureException;
import com.garmedor.interfaces.IReplaceable;
import com.garmedor.resources.IResource;
import com.garmedor.structure.FolderActionIds;
import com.garmedor.structure.StructureMessages;
import com.garmedor.structure.internal.SyncOperation;
import com.garmedor.structure.internal.FolderMergeTree;
import com.garmedor.structure.internal.ui.ConfirmReplaceDialog.Choice;
import com.garmedor.structure.internal.ui.CopyHandler;
import com.garmedor.structure.internal.ui.CopyListener;
import com.garmedor.structure.internal.ui.CopyState;
import com.garmedor.structure.internal.ui.FolderComparisonSummary;
import com.garmedor.structure.internal.ui.FolderSummaryStatusLineGroup;
import com.garmedor.structure.internal.ui.dialogs.OperationErrorDialog;
import com.garmedor.structure.ui.actions.ChooseSyncAction;
import com.garmedor.structure.ui.actions.ChooseSyncMenuAction;
import com.garmedor.structure.ui.actions.CompareSelectedAction;
import com.garmedor.structure.ui.actions.CompareToAction;
import com.garmedor.structure.ui.actions.CopySelectedAction;
import com.garmedor.structure.ui.actions.CopySelectedPathsAction;
import com.garmedor.structure.ui.actions.DeleteSelectedAction;
import com.garmedor.structure.ui.actions.ExcludeAction;
import com.garmedor.structure.ui.actions.FolderFiltersAction;
import com.garmedor.structure.ui.actions.FolderPreferencesAction;
import com.garmedor.structure.ui.actions.OpenSelectedAction;
import com.garmedor.structure.ui.actions.SetAsRootFolderAction;
import com.garmedor.structure.ui.actions.SetDateModifiedAction;
import com.garmedor.structure.ui.actions.ShowDateTimeAction;
import com.garmedor.structure.ui.actions.ShowInExplorerAction;
import com.garmedor.structure.ui.actions.ShowSizeAction;
import com.garmedor.structure.ui.actions.SyncAction;
import com.garmedor.ui.ComparisonSummaryStatusLineGroup;
import com.garmedor.ui.IComparisonSummary;
import com.garmedor.ui.UIMessages;

import java.util.ResourceBundle;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.texteditor.IUpdate;

public class FolderMergeController extends StructureMergeController {
	

	public FolderMergeController(Viewer viewer) {
		super(viewer);
	}
	
	/**
	 * Each exclude action is refreshed through IUpdate before its enabled state is read, so the
	 * check uses the current selection; disabled ones are left out, but the trailing separator is
	 * always added.
	 */
	protected void addExcludeActions(IContributionManager mgr) {
		String[] actionIds = new String[] {
				"com.garmedor.structure.excludeByName",
				"com.garmedor.structure.excludeByExtension"
		};
			
		for (String actionId : actionIds) {
			IAction action = getAction(actionId);
			((IUpdate) action).update();

			if (action.isEnabled())
				mgr.add(action);
		}
		
		mgr.add(new Separator());
	}
	
	@Override
	protected boolean canShowIOErrorMessage(IOParams[] errorParams) {
		// Returns false when there are no errors or the first input is a preview. Otherwise it
		// returns true if any error lacks a hint URI. When every error has one, the message is
		// shown only while fewer errors exist than inputs: in two-way mode, 1 error gives true and
		// 2 give false; in three-way mode the cut-off is 3.
		int errorParamCount = errorParams.length;
		if (errorParamCount > 0 && getSubInput(Role.FIRST).getType() != InputType.PREVIEW) {
			// An error without a hint URI is always shown
			for (int i = 0; i < errorParamCount; ++i) {
				if (!errorParams[i].hasHintUri())
					return true;
			}

			boolean showError = getViewer().isThreeWay()
					? errorParamCount < 3
					: errorParamCount < 2;

			return showError;
		}
		
		return false;
	}
	
	@Override
	public void copyFrom(Role fromRole, Role toRole, boolean isMove, IReplaceable replaceHandler){
		// The listener lets the handler reach the viewer's control, and it is attached only while
		// the selection is collected and replacements are confirmed. The one-element confirm array
		// is an out-parameter that starts as DONT_REPLACE, and confirmReplace may overwrite it
		// with CANCEL or another choice.
		final StructureMergeViewer viewer = getViewer();

		final CopyHandler handler = new CopyHandler(viewer.getMergeTree());
		// This can be null if the viewer's control is missing or disposed.
		IStructuredSelection selection = getCurrentSelection(viewer);
		CopyListener listener = new CopyListener(handler) {
			@Override
			public Control getControl() {
				return viewer.getControl();
			}
		};
		
		handler.addListener(listener);
		CopyState state = new CopyState(handler);

		handler.collectSelection(selection, fromRole, toRole, state);
		final SyncOperation operation = isMove ? SyncOperation.MOVE : SyncOperation.COPY;

		Choice[] confirm = new Choice[] { Choice.DONT_REPLACE };
		handler.confirmReplace(SyncOperation.COPY, state,
				fromRole, toRole, confirm, replaceHandler);
		
		handler.removeListener(listener);
		// The operation later runs on this clone, taken after the replace decisions were recorded.
		final CopyState stateCopy = state.clone();
		
		if (confirm[0] == Choice.CANCEL)
			return;
		
		// A cancelled confirmation or an empty selection ends the method before any dialog is
		// built, so nothing runs.
		final long itemCount = handler.countItems(state.items, fromRole);
		if (itemCount == 0)
			return;
		
		// The dialog calls run() to perform the operation on the cloned state. Each error becomes
		// a two-element row: the failing element's text, or "" when the exception has none,
		// followed by the exception's localized message.
		OperationErrorDialog dialog = new OperationErrorDialog(viewer.getControl().getShell()) {

			@Override
			public String getErrorLabel() {
				return SyncOperation.COPY.getLabel();
			}

			@Override
			protected void run() {
				handler.executeOperation(operation, fromRole, toRole, stateCopy, itemCount);
			}

			@Override
			protected String[] getErrorMessage(StructureException ex) {
				IStructureElement element = ex.getStructureElement();
				
				if (element == null)
					return new String[] {"", ex.getLocalizedMessage()};  //$NON-NLS-1$
				
				return new String[] {element.toString(), ex.getLocalizedMessage()};
			}
		};
		
		// The handler gets the dialog before open() is called, so it is already set when run()
		// starts.
		dialog.setTitle(CopySelectedAction.constructActionLabel(fromRole, toRole, isMove));
		handler.setDialog(dialog);
		dialog.open();
	}
	
	@Override
	public IComparisonSummary createComparisonSummary(boolean wait) {
		StructureMergeViewer viewer = getViewer();
		return new FolderComparisonSummary(viewer.getMergeTree(), wait);
	}

	@Override
	protected ComparisonSummaryStatusLineGroup createComparisonSummaryPanels() {
		return new FolderSummaryStatusLineGroup(window.getShell(), getActionBars());
	}
	
	@Override
	public IMergeTree createMergeTree() {
		return new FolderMergeTree(this);
	}
	
	@Override
	protected void disconnectIndividualGlobalActions(IActionBars actionBars) {
		// The delete handler is unhooked along with the inherited global actions.
		super.disconnectIndividualGlobalActions(actionBars);
		
		actionBars.setGlobalActionHandler(FolderActionIds.DELETE_SELECTED, null);
	}

	@Override
	protected void fillContextMenu(final IMenuManager manager) {
		StructureMergeViewer viewer = getViewer();
		TreeViewer focusViewer = viewer.getFocusViewer();
		// Without a focused tree there is nothing to act on, so the menu stays empty. When every
		// tree is empty, only the exclude actions and preferences are added; the open/compare,
		// select/expand and copy/delete groups are skipped.
		boolean allEmpty = viewer.areAllTreesEmpty();
		
		if (focusViewer == null)
			return;
		
        if (!allEmpty) {
        	manager.add(new Separator());
        	manager.add(getAction("com.garmedor.structure.openSelected"));
        	manager.add(getAction("com.garmedor.structure.compareSelected"));
        	manager.add(getAction("com.garmedor.structure.compareTo"));
        	manager.add(new Separator());
        	manager.add(getAction("showInExplorer"));
    		manager.add(new Separator());
        }
		
		addExcludeActions(manager);
		
        if (!allEmpty) {
			addSelectActions(manager);
			manager.add(new Separator());
			addExpandActions(manager, false);
        }

        if (!allEmpty) {
			addCopySelectedActions(manager);
			// SetAsRootFolder is refreshed first and added only if it reports it can go in the
			// context menu. Copy-paths and set-date are refreshed and then always added, whether
			// or not they are enabled.
			IAction action = getAction("com.garmedor.structure.setAsRootFolder");
			((IUpdate) action).update();
			if (((SetAsRootFolderAction) action).canAddToContextMenu())
				manager.add(action);
			action = getAction("com.garmedor.structure.copySelectedPaths");
			((IUpdate) action).update();
			manager.add(action);
			action = getAction("com.garmedor.structure.setDateModified");
			((IUpdate) action).update();
			manager.add(action);
			manager.add(getAction(FolderActionIds.DELETE_SELECTED));
        }
		
		manager.add(new Separator());
		manager.add(getAction("contextPreferences"));
	}

	private void addCopySelectedActions(IMenuManager manager) {
		StructureMergeViewer viewer = getViewer();
		Role focusRole = viewer.getFocusRole();
		
		// The first destination is bound to the "One" action IDs, and every later destination to
		// the "Two" IDs. Each action is pointed at focus role → destination and refreshed before
		// it is added. All copy entries come first, then all move entries, then a separator.
		Role[] destinations = CopySelectedAction.getPossibleDestinations(focusRole, viewer);
		
		for (int i = 0; i < destinations.length; ++i) {
			String actionId = (i == 0)
					? "com.garmedor.structure.copySelectedOneAction"
			        : "com.garmedor.structure.copySelectedTwoAction";
					
		    CopySelectedAction action = (CopySelectedAction) actions.get(actionId);
		    action.setRoles(focusRole, destinations[i]);
		    action.update();
			manager.add(action);
		}
		
		for (int i = 0; i < destinations.length; ++i) {
			String actionId = (i == 0)
					? "com.garmedor.structure.moveSelectedOneAction"
			        : "com.garmedor.structure.moveSelectedTwoAction";
					
		    CopySelectedAction action = (CopySelectedAction) actions.get(actionId);
		    action.setRoles(focusRole, destinations[i]);
		    action.update();
		    manager.add(action);
		}
		
		manager.add(new Separator());
	}

	@Override
	protected void fillHeaderContextMenu(IContributionManager manager) {
		manager.add(new Separator());
		manager.add(getAction("com.garmedor.structure.toggleDateTime"));
		manager.add(getAction("com.garmedor.structure.toggleSizeAction"));
	}
	
	@Override
	protected void fillMenuBar(IMenuManager mainMenu) {
		super.fillMenuBar(mainMenu);
		addShowActions(mainMenu);
		addSelectActions(mainMenu);
		addExpandActions(mainMenu, true);
		mainMenu.add(getAction(FolderActionIds.DELETE_SELECTED));
		mainMenu.add(new Separator());
		mainMenu.add(getAction("contextPreferences"));
	}
	
	@Override
	protected void fillToolBar(IToolBarManager toolBarManager) {
		ActionContributionItem item = new ActionContributionItem(getAction("expandNodes"));
		// MODE_FORCE_TEXT makes each toolbar item show its text label. The inherited toolbar items
		// are added after these entries.
		item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		toolBarManager.add(item);
		toolBarManager.add(new Separator());
		
		item = new ActionContributionItem(getAction("showNodes"));
		item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		toolBarManager.add(item);
		toolBarManager.add(new Separator());
		
		item = new ActionContributionItem(getAction("selectNodes"));
		item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		toolBarManager.add(item);
		toolBarManager.add(new Separator());
		
		item = new ActionContributionItem(getAction("com.garmedor.structure.structureFilter"));
		item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		toolBarManager.add(item);
		
		item = new ActionContributionItem(getAction("com.garmedor.structure.chooseSync"));
		item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		toolBarManager.add(item);
		
		item = new ActionContributionItem(getAction("com.garmedor.structure.sync"));
		item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		toolBarManager.add(item);
		
		toolBarManager.add(new Separator());
		
		super.fillToolBar(toolBarManager);
	}

	@Override
	public FolderAlerts alerts() {
		// Built on first use and stored in the inherited field. The cast relies on that field
		// holding a FolderAlerts.
		if (alerts == null)
			alerts = new FolderAlerts(this);
		
		return (FolderAlerts) alerts;
	}
	
	@Override
	public String getColumnToolTip(IMergeTreeNode node, Role role, int columnIndex) {
		// Only the first column of a present element shows its display URI, which relies on folder
		// elements being IResource. Missing elements and other columns fall back to the inherited
		// tooltip.
		if (columnIndex == 0) {
			IStructureElement element = node.getElement(role);
			if (!AbstractMergeTree.isMissing(element)) {
				IResource resource = (IResource) element;
				return resource.getDisplayUri();
			}
		}
		
		return super.getColumnToolTip(node, role, columnIndex);
	}
	
	@Override
	protected String getIntroMessageText() {
		return StructureMessages.FolderMergeViewer_introductoryMessage;
	}
	
	@Override
	protected String getResourceTypeDisplayName() {
		return StructureMessages.FolderMergeController_ioError_folderType;
	}
	
	@Override
	protected String getSearchToolTipText() {
		return StructureMessages.FolderMergeController_searchToolTip;
	}
	
	private IStructuredSelection getCurrentSelection(final StructureMergeViewer viewer) {
		Control control = viewer.getControl();
		// Returns null if the control is gone. When the caller is not on the display's UI thread,
		// syncExec blocks until the UI thread has read the selection, and the one-element array
		// carries that value out of the Runnable.
		ISelection selection = null;
			
		if (control == null || control.isDisposed())
			return (IStructuredSelection) selection;
			
		Display display = control.getDisplay();
			
		if (!display.getThread().equals(Thread.currentThread())) {
			final ISelection[] res = new ISelection[1];
				
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					res[0] = viewer.getSelection();
				}
			});
			
			selection = res[0];
		}
		else
			selection = viewer.getSelection();
		
		return (IStructuredSelection) selection;
	}
	
	@Override
	protected void makeActions() {
		// Inherited actions are created first. The fill methods look up every action by the ID
		// registered here, so this must run before any menu or toolbar is filled.
		super.makeActions();
		
		ResourceBundle bundle = StructureMessages.getBundleForConstructedKeys();
		StructureMergeViewer viewer = getViewer();
		
		addAction(new ChooseSyncMenuAction(bundle, viewer, "com.garmedor.structure.updateFirst"));
		addAction(new ChooseSyncMenuAction(bundle, viewer, "com.garmedor.structure.updateSecond"));
		addAction(new ChooseSyncMenuAction(bundle, viewer, "com.garmedor.structure.updateBoth"));
		addAction(new ChooseSyncMenuAction(bundle, viewer, "com.garmedor.structure.mirrorToFirst"));
		addAction(new ChooseSyncMenuAction(bundle, viewer, "com.garmedor.structure.mirrorToSecond"));
		addAction(new ChooseSyncAction(viewer.getSite().getWorkbenchWindow(), bundle, viewer, this));
		addAction(new SyncAction(bundle, viewer, this));
		
		addAction(new CompareSelectedAction(viewer, bundle));
		addAction(new CompareToAction(viewer, bundle));
		addAction(new OpenSelectedAction(viewer, bundle));
		// This action uses the UI message bundle; the others use the structure bundle.
		addAction(new ShowInExplorerAction(viewer, UIMessages.getBundleForConstructedKeys()));
		
		addAction(new ShowDateTimeAction(viewer, bundle));
		addAction(new ShowSizeAction(viewer, bundle));
		
		// The four copy/move variants differ only by their two flags. They are stored under the
		// copySelected/moveSelected One/Two IDs that addCopySelectedActions retrieves.
		addAction(new CopySelectedAction(viewer, bundle, true, false));
		addAction(new CopySelectedAction(viewer, bundle, false, false));
		addAction(new CopySelectedAction(viewer, bundle, true, true));
		addAction(new CopySelectedAction(viewer, bundle, false, true));
		addAction(new CopySelectedPathsAction(viewer, bundle));

		addAction(new DeleteSelectedAction(viewer, bundle));
		addAction(new FolderPreferencesAction(viewer));
		addAction(new SetDateModifiedAction(viewer, bundle));
		
		addAction(new ExcludeAction(viewer, bundle, "com.garmedor.structure.excludeByName"));
		addAction(new ExcludeAction(viewer, bundle, "com.garmedor.structure.excludeByExtension"));
		addAction(new FolderFiltersAction(viewer.getSite().getWorkbenchWindow(), bundle));
		addAction(new SetAsRootFolderAction(viewer, bundle));
	}
}
