package com.garmedor.ui;

import com.garmedor.Delta;
import com.garmedor.DeltaModel;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.ui.actions.CompareSummaryAction;
import com.garmedor.ui.actions.IActionAccessor;
import com.garmedor.ui.printing.IPrintable;
import com.garmedor.ui.printing.IPrinter;
import com.norvabex.util.IDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.jface.action.Separator;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * The controller of a comparison view: makes its actions and fills its menus, tool bar and status
 * line through hooks the plug-ins override, keeps the actions up to date and shows the view's
 * alerts.
 */
public abstract class DeltaActionController extends ActionController implements IActionAccessor {

	private static final String IO_ERROR = "IO_ERROR"; //$NON-NLS-1$

	/** The alerts of the view, made on first use by {@link #alerts()}. */
	protected Alerts alerts;

	private DeltaView view;
	private SummaryStatusLineGroup summaryPanels;
	private boolean active;

	/** Keeps actions that depend on the differences (go to next, previous ...) up to date. */
	private final IDeltaListener onDeltas = new IDeltaListener() {
		@Override
		public void deltasChanged() {
			updateActions();
		}

		@Override
		public void selectionChanged(boolean reveal) {
			updateActions();
		}
	};

	/**
	 * The window's Select All (Ctrl+A) while the part is active: in a focused text field (a side's
	 * path, the search box) it selects the field's text, elsewhere it runs the action of that id.
	 */
	private final IAction selectAll = new Action() {
		{
			setActionDefinitionId(IWorkbenchCommandConstants.EDIT_SELECT_ALL);
		}

		@Override
		public void runWithEvent(Event event) {
			if (view.getDisplay().getFocusControl() instanceof Text text)
				text.selectAll();
			else
				getAction(ActionFactory.SELECT_ALL.getId()).runWithEvent(event);
		}
	};

	/**
	 * Ties the controller to its view; the view calls it before it creates its controls.
	 */
	void init(DeltaView view) {
		this.view = view;
	}

	/**
	 * Makes the actions and fills the tool bar, the menu and the context menus; the view calls it
	 * once its controls exist.
	 */
	void connect(IToolBarManager toolBar, IMenuManager menuBar) {
		makeActions();
		summaryPanels = createSummaryPanels();
		fillToolBar(toolBar);
		toolBar.update(true);
		fillMenuBar(menuBar);
		addMenu(menuBar, ActionFactory.PRINT.getId());
		installContextMenu();
	}

	public DeltaView view() {
		return view;
	}

	/**
	 * @return the window of the view's part
	 */
	public IWorkbenchWindow window() {
		IWorkbenchPartSite site = view.getSite();
		return site != null ? site.getWorkbenchWindow() : null;
	}

	/**
	 * @return the action bars of the view's part, <code>null</code> when it has none
	 */
	public IActionBars getActionBars() {
		IWorkbenchPartSite site = view != null ? view.getSite() : null;
		if (site instanceof IEditorSite)
			return ((IEditorSite)site).getActionBars();
		if (site instanceof IViewSite)
			return ((IViewSite)site).getActionBars();
		return null;
	}

	/**
	 * @return the alerts of the view
	 */
	public Alerts alerts() {
		if (alerts == null)
			alerts = new Alerts(this);
		return alerts;
	}

	/**
	 * @return the document of a side of the view's input
	 */
	public IDoc getSubInput(Role role) {
		Map<Role, IDoc> docs = view.getInputs();
		return docs != null ? docs.get(role) : null;
	}

	/**
	 * Makes the actions of the view; overriders call this first. Every view gets the summary of its
	 * comparison; a view that can print gets the print action, the handler of the window's Print
	 * (Ctrl+P) while the view is active.
	 */
	protected void makeActions() {
		makeOpenSaveActions();
		addAction(new CompareSummaryAction(view));
		if (view instanceof IPrintable) {
			IAction print = new Action(UIMsg.DeltaActionController_print) {
				@Override
				public void run() {
					IPrinter printer = IPrinter.choose(view.getShell(), view.getSite().getPart().getTitle());
					if (printer != null)
						((IPrintable)view).print(printer, new NullProgressMonitor());
				}
			};
			print.setId(ActionFactory.PRINT.getId());
			print.setActionDefinitionId(IWorkbenchCommandConstants.FILE_PRINT);
			addAction(print);
		}
	}

	/**
	 * Makes the actions that open sides; does nothing by default.
	 */
	protected void makeOpenSaveActions() {
	}

	/**
	 * Keeps the actions that depend on the differences or their selection up to date; called once
	 * the navigation actions are made.
	 */
	protected void initializeGotoDiffButtons() {
		view.removeDeltaListener(onDeltas);
		view.addDeltaListener(onDeltas);
	}

	/**
	 * Installs the context menus on the view's controls; does nothing by default.
	 */
	public void installContextMenu() {
	}

	/**
	 * Fills a context menu; does nothing by default.
	 */
	protected void fillContextMenu(IMenuManager manager) {
	}

	/**
	 * Fills a context menu made of SWT items; does nothing by default.
	 */
	protected void fillContextMenuSwt(Control control, Menu menu) {
	}

	/**
	 * Fills the view's menu, shown from the end of its tool bar; does nothing by default.
	 */
	protected void fillMenuBar(IMenuManager manager) {
	}

	/**
	 * Fills the view's tool bar with the buttons that go to the previous or next difference, and in
	 * a three-way view conflict; overriders call this last.
	 */
	protected void fillToolBar(IToolBarManager manager) {
		List<IAction> strip = new ArrayList<>();
		strip.add(getAction("gotoPreviousDelta")); //$NON-NLS-1$
		strip.add(getAction("gotoNextDelta")); //$NON-NLS-1$
		// The view gets its input once its tool bar is made: the part's document tells the sides.
		IWorkbenchPart part = view.getSite() != null ? view.getSite().getPart() : null;
		if (view.isThreeWay() || (part instanceof DeltaEditor && ((DeltaEditor)part).deltaDoc().isThreeWay())) {
			strip.add(getAction("gotoPreviousConflict")); //$NON-NLS-1$
			strip.add(getAction("gotoNextConflict")); //$NON-NLS-1$
		}
		manager.add(new Separator());
		manager.add(new ActionStripContribution(strip));
	}

	/**
	 * @return the status line panels that count the differences
	 */
	protected SummaryStatusLineGroup createSummaryPanels() {
		IWorkbenchWindow window = window();
		return new SummaryStatusLineGroup(window != null ? window.getShell() : null, getActionBars(),
				statusLineContributionSuffix());
	}

	/**
	 * @return what makes the ids of this view's status line panels unique
	 */
	protected String statusLineContributionSuffix() {
		return "." + System.identityHashCode(view); //$NON-NLS-1$
	}

	/**
	 * @return the invitation shown while no side is chosen, <code>null</code> for none
	 */
	protected String getIntroMessageText() {
		return null;
	}

	/**
	 * @return the name of what the sides of the view are, e.g. "folder"
	 */
	protected String getResourceTypeDisplayName() {
		return UIMsg.DeltaActionController_resource;
	}

	/**
	 * @param invalidUris the sides that could not be read
	 * @return whether to tell the user that they could not be read
	 */
	protected boolean canShowIOErrorMessage(UriInfo[] invalidUris) {
		return invalidUris.length > 0;
	}

	/**
	 * Shows which sides of the input could not be read, or removes that message.
	 */
	void showIOErrors() {
		Map<Role, IDoc> docs = view.getInputs();
		List<UriInfo> invalid = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		if (docs != null) {
			for (Role role : view.roles()) {
				IDoc doc = docs.get(role);
				UriInfo uriInfo = doc != null ? doc.uriInfo() : null;
				Throwable error = uriInfo != null ? uriInfo.error() : null;
				if (error == null)
					continue;
				invalid.add(uriInfo);
				String message = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.toString();
				text.append("\n- ").append(NLS.bind(UIMsg.DeltaActionController_ioErrorSide, //$NON-NLS-1$
						role.getDisplayName(view.isThreeWay()), message));
			}
		}
		UriInfo[] invalidUris = invalid.toArray(new UriInfo[invalid.size()]);
		if (canShowIOErrorMessage(invalidUris))
			alerts().showError(IO_ERROR, NLS.bind(UIMsg.DeltaActionController_ioError, getResourceTypeDisplayName()) + text);
		else
			alerts().showError(IO_ERROR, null);
	}

	/**
	 * Adds the action of the id to the menu; an unknown id adds nothing.
	 */
	protected void addMenu(IContributionManager manager, String actionId) {
		IAction action = getAction(actionId);
		if (action == null)
			return;
		if (action instanceof IUpdate)
			((IUpdate)action).update();
		manager.add(action);
	}

	/**
	 * Adds an item for the action of the id to the SWT menu; a <code>null</code> or empty id adds a
	 * separator, an unknown id adds nothing.
	 */
	protected void addMenuItem(Menu menu, String actionId) {
		addMenuItem(menu, actionId, false);
	}

	/**
	 * Adds an item for the action of the id to the SWT menu; a <code>null</code> or empty id adds a
	 * separator, an unknown id adds nothing.
	 * @param onlyIfEnabled whether to leave out the action while it is disabled
	 */
	protected void addMenuItem(Menu menu, String actionId, boolean onlyIfEnabled) {
		if (actionId == null || actionId.isEmpty()) {
			int count = menu.getItemCount();
			// No separator first, and none twice in a row.
			if (count > 0 && (menu.getItem(count - 1).getStyle() & SWT.SEPARATOR) == 0)
				new MenuItem(menu, SWT.SEPARATOR);
			return;
		}
		final IAction action = getAction(actionId);
		if (action == null)
			return;
		if (action instanceof IUpdate)
			((IUpdate)action).update();
		if (onlyIfEnabled && !action.isEnabled())
			return;
		int style;
		switch (action.getStyle()) {
		case IAction.AS_CHECK_BOX:
			style = SWT.CHECK;
			break;
		case IAction.AS_RADIO_BUTTON:
			style = SWT.RADIO;
			break;
		case IAction.AS_DROP_DOWN_MENU:
			style = action.getMenuCreator() != null ? SWT.CASCADE : SWT.PUSH;
			break;
		default:
			style = SWT.PUSH;
		}
		MenuItem item = new MenuItem(menu, style);
		String text = action.getText() != null ? action.getText() : action.getId();
		if (action.getAccelerator() != 0)
			text += '\t' + LegacyActionTools.convertAccelerator(action.getAccelerator());
		item.setText(text);
		item.setEnabled(action.isEnabled());
		if (style == SWT.CHECK || style == SWT.RADIO)
			item.setSelection(action.isChecked());
		if (style == SWT.CASCADE) {
			IMenuCreator creator = action.getMenuCreator();
			item.setMenu(creator.getMenu(menu));
			return;
		}
		item.addListener(SWT.Selection, event -> {
			if (action.getStyle() == IAction.AS_CHECK_BOX || action.getStyle() == IAction.AS_RADIO_BUTTON)
				action.setChecked(item.getSelection());
			action.runWithEvent(event);
		});
	}

	/**
	 * Clears the global action handlers this controller set; overriders call this first.
	 */
	protected void disconnectIndividualGlobalActions(IActionBars actionBars) {
		for (IAction action : actions.values())
			if (action.getId() != null && (actionBars.getGlobalActionHandler(action.getId()) == action
					|| actionBars.getGlobalActionHandler(action.getId()) == selectAll))
				actionBars.setGlobalActionHandler(action.getId(), null);
	}

	/**
	 * The view's part was activated or deactivated: the controller's actions become the handlers of
	 * the window's global actions of the same ids, and its panels show in the status line.
	 */
	void activate(boolean activate) {
		if (activate == active)
			return;
		active = activate;
		IActionBars actionBars = getActionBars();
		if (actionBars != null) {
			if (activate) {
				for (IAction action : actions.values())
					if (action.getId() != null)
						actionBars.setGlobalActionHandler(action.getId(),
								action.getId().equals(ActionFactory.SELECT_ALL.getId()) ? selectAll : action);
			} else
				disconnectIndividualGlobalActions(actionBars);
			actionBars.updateActionBars();
		}
		if (summaryPanels != null) {
			summaryPanels.connect(activate);
			if (activate)
				updateComparisonSummary();
		}
	}

	/**
	 * Shows the counts of the current comparison in the status line panels.
	 */
	public void updateComparisonSummary() {
		if (summaryPanels == null)
			return;
		final IDeltaModel dModel = view.deltaModel();
		final int[] counts = new int[4];
		if (dModel instanceof IStructDeltaModel) {
			for (IDiffNode node : ((IStructDeltaModel)dModel).getAllDeltas()) {
				Delta delta = (Delta)node;
				// Folders count only as a whole, when they are missing on a side.
				if (delta.isSame() || (node.isStructure()
						&& view.roles().stream().noneMatch(role -> DeltaModel.isNullElement(node.getElement(role)))))
					continue;
				if (delta.isConflict())
					counts[3]++;
				else if (delta.isDeleted())
					counts[0]++;
				else if (delta.isAdded())
					counts[1]++;
				else
					counts[2]++;
			}
		}
		summaryPanels.update(new IDeltaSummaryProvider() {
			@Override
			public IDeltaSummary getSummary() {
				return dModel instanceof DeltaModel ? ((DeltaModel)dModel).summary() : null;
			}

			@Override
			public int deletedCount() {
				return counts[0];
			}

			@Override
			public int addedCount() {
				return counts[1];
			}

			@Override
			public int changedCount() {
				return counts[2];
			}

			@Override
			public int conflictCount() {
				return counts[3];
			}
		}, view.isThreeWay());
	}

	/**
	 * Lets go of the actions, the global action handlers and the status line panels.
	 */
	public void dispose() {
		if (view != null)
			view.removeDeltaListener(onDeltas);
		IActionBars actionBars = getActionBars();
		if (actionBars != null) {
			disconnectIndividualGlobalActions(actionBars);
			actionBars.updateActionBars();
		}
		if (summaryPanels != null) {
			summaryPanels.connect(false);
			summaryPanels = null;
		}
		for (IAction action : actions.values())
			if (action instanceof IDisposable)
				((IDisposable)action).dispose();
		actions.clear();
	}
}
