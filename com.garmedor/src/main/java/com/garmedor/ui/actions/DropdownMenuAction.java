package com.garmedor.ui.actions;

import com.garmedor.ui.DeltaEditor;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UiUtil;

import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * A tool bar action with a drop-down of other actions ({@link #getMenuActions()}), acting on the
 * comparison view of the window's active editor and following the editor the user activates. The
 * drop-down is a menu that closes on the first choice, or, for a persistent drop-down, a pop-up
 * that stays open while the user ticks its check boxes: it holds the control of
 * {@link #createControl(Composite)}, else a button per action.
 */
public abstract class DropdownMenuAction extends ResourceAction implements IMenuCreator {

	private final IWorkbenchWindow window;
	private final boolean persistent;
	private IWorkbenchPart activePart;
	private Menu menu;
	private Shell popup;

	private final IPartListener onPart = new IPartListener() {
		@Override
		public void partActivated(IWorkbenchPart part) {
			if (part instanceof IEditorPart && part != activePart) {
				IWorkbenchPart oldPart = activePart;
				activePart = part;
				workbenchPartChanged(part, oldPart);
			}
		}

		@Override
		public void partClosed(IWorkbenchPart part) {
			if (part == activePart) {
				activePart = null;
				workbenchPartChanged(null, part);
			}
		}

		@Override
		public void partBroughtToTop(IWorkbenchPart part) {
			// activation is enough
		}

		@Override
		public void partDeactivated(IWorkbenchPart part) {
			// the editor stays the one acted on until another is activated
		}

		@Override
		public void partOpened(IWorkbenchPart part) {
			// activation follows
		}
	};

	/**
	 * @param pluginId the plug-in holding the images the bundle names
	 * @param bundle the bundle of the texts
	 * @param prefix the prefix of the keys
	 * @param window the window whose active editor the action acts on
	 * @param persistent whether the drop-down stays open until the user clicks elsewhere
	 */
	public DropdownMenuAction(String pluginId, ResourceBundle bundle, String prefix, IWorkbenchWindow window,
			boolean persistent) {
		super(pluginId, bundle, prefix, IAction.AS_DROP_DOWN_MENU);
		this.window = window;
		this.persistent = persistent;
		setMenuCreator(this);
		if (window != null) {
			window.getPartService().addPartListener(onPart);
		}
	}

	/**
	 * A drop-down that closes on the first choice; the images are those of the plug-in of the
	 * action's class.
	 */
	public DropdownMenuAction(ResourceBundle bundle, String prefix, IWorkbenchWindow window) {
		this(bundle, prefix, window, false);
	}

	/**
	 * The images are those of the plug-in of the action's class.
	 */
	public DropdownMenuAction(ResourceBundle bundle, String prefix, IWorkbenchWindow window, boolean persistent) {
		this(null, bundle, prefix, window, persistent);
	}

	@Override
	protected String pluginId() {
		String pluginId = super.pluginId();
		return pluginId != null ? pluginId : pluginIdOf(getClass());
	}

	/**
	 * @return the actions of the drop-down, in order; a <code>null</code> entry is a separator
	 */
	protected abstract List<IAction> getMenuActions();

	/**
	 * @return the first checked action of the drop-down, <code>null</code> when none is checked
	 */
	public IAction getCheckedAction() {
		for (IAction action : getMenuActions()) {
			if (action != null && action.isChecked()) {
				return action;
			}
		}
		return null;
	}

	/**
	 * @return whether a click on the button runs an action of its own; by default it shows the
	 *         drop-down
	 */
	public boolean hasPrimaryAction() {
		return false;
	}

	/**
	 * Shows the drop-down; an action with a primary action runs it instead.
	 */
	@Override
	public void runWithEvent(Event event) {
		if (hasPrimaryAction()) {
			if (canRunWithEvent(event)) {
				run();
			}
		} else {
			dropdownMenu(event);
		}
	}

	/**
	 * Decides whether the event runs the action's own job: a click on the arrow of the button
	 * shows the drop-down instead, and nothing runs while no comparison view is active.
	 *
	 * @return whether the caller may run the action's job
	 */
	protected boolean canRunWithEvent(Event event) {
		if (event != null && event.detail == SWT.ARROW) {
			dropdownMenu(event);
			return false;
		}
		return deltaView() != null;
	}

	/**
	 * Shows the drop-down under the tool item, button or menu item of the event, else at the
	 * cursor.
	 */
	public void dropdownMenu(Event event) {
		Display display = window != null ? window.getShell().getDisplay() : Display.getCurrent();
		Widget widget = event != null ? event.widget : null;
		Point location;
		Control parent;
		if (widget instanceof ToolItem && !widget.isDisposed()) {
			ToolItem item = (ToolItem) widget;
			Rectangle bounds = item.getBounds();
			parent = item.getParent();
			location = parent.toDisplay(bounds.x, bounds.y + bounds.height);
		} else if (widget instanceof Control && !widget.isDisposed()) {
			parent = (Control) widget;
			location = parent.toDisplay(0, parent.getSize().y);
		} else {
			parent = display.getFocusControl();
			if (parent == null && window != null) {
				parent = window.getShell();
			}
			location = display.getCursorLocation();
		}
		if (parent == null || (widget instanceof Item && !(widget instanceof ToolItem))) {
			parent = window != null ? window.getShell() : display.getActiveShell();
		}
		if (parent == null) {
			return;
		}
		if (persistent) {
			showPopup(parent.getShell(), location);
		} else {
			Menu dropdown = getMenu(parent);
			dropdown.setLocation(location);
			dropdown.setVisible(true);
		}
	}

	private void showPopup(Shell parentShell, Point location) {
		disposePopup();
		popup = new Shell(parentShell, SWT.ON_TOP | SWT.TOOL | SWT.BORDER);
		GridLayout layout = new GridLayout(1, false);
		popup.setLayout(layout);
		Control control = createControl(popup);
		if (control != null) {
			control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		} else {
			for (IAction action : getMenuActions()) {
				if (action == null) {
					new Label(popup, SWT.SEPARATOR | SWT.HORIZONTAL)
							.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				} else {
					createButton(popup, action);
				}
			}
		}
		Point size = popup.computeSize(defaultWidth(), SWT.DEFAULT);
		popup.setSize(size);
		Rectangle screen = popup.getMonitor().getClientArea();
		int x = Math.max(screen.x, Math.min(location.x, screen.x + screen.width - size.x));
		int y = Math.max(screen.y, Math.min(location.y, screen.y + screen.height - size.y));
		popup.setLocation(x, y);
		final Shell shown = popup;
		final Display display = shown.getDisplay();
		// A click elsewhere, or another window made active, closes the pop-up.
		final Listener onClick = event -> {
			if (!(event.widget instanceof Control) || ((Control) event.widget).getShell() != shown) {
				shown.dispose();
			}
		};
		display.addFilter(SWT.MouseDown, onClick);
		shown.addListener(SWT.Dispose, event -> display.removeFilter(SWT.MouseDown, onClick));
		shown.addListener(SWT.Deactivate, event -> display.asyncExec(() -> {
			if (!shown.isDisposed()) {
				shown.dispose();
			}
		}));
		shown.open();
	}

	private void createButton(Shell parent, final IAction action) {
		int style;
		switch (action.getStyle()) {
		case IAction.AS_CHECK_BOX:
			style = SWT.CHECK;
			break;
		case IAction.AS_RADIO_BUTTON:
			style = SWT.RADIO;
			break;
		default:
			style = SWT.PUSH | SWT.FLAT;
		}
		final Button button = new Button(parent, style);
		button.setText(action.getText() != null ? action.getText() : ""); //$NON-NLS-1$
		button.setToolTipText(action.getToolTipText());
		button.setEnabled(action.isEnabled());
		button.setSelection(action.isChecked());
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button.addListener(SWT.Selection, event -> {
			if (action.getStyle() == IAction.AS_CHECK_BOX || action.getStyle() == IAction.AS_RADIO_BUTTON) {
				action.setChecked(button.getSelection());
			}
			action.runWithEvent(event);
			if (!button.isDisposed()) {
				button.setSelection(action.isChecked());
			}
		});
	}

	/**
	 * Makes the control shown in a persistent drop-down; <code>null</code> (the default) shows a
	 * button per action.
	 */
	protected Control createControl(Composite parent) {
		return null;
	}

	/**
	 * @return the width of a persistent drop-down, <code>SWT.DEFAULT</code> for the width its
	 *         contents need
	 */
	protected int defaultWidth() {
		return SWT.DEFAULT;
	}

	/**
	 * The menu of the drop-down; a persistent drop-down gives none, the action then shows its
	 * pop-up when run.
	 */
	@Override
	public Menu getMenu(Control parent) {
		if (persistent) {
			return null;
		}
		disposeMenu();
		menu = new Menu(parent);
		fillMenu(menu);
		return menu;
	}

	/**
	 * The drop-down as a cascade of a menu; it goes with its parent.
	 */
	@Override
	public Menu getMenu(Menu parent) {
		Menu cascade = new Menu(parent);
		fillMenu(cascade);
		return cascade;
	}

	private void fillMenu(Menu target) {
		for (IAction action : getMenuActions()) {
			if (action == null) {
				new Separator().fill(target, -1);
			} else {
				new ActionContributionItem(action).fill(target, -1);
			}
		}
	}

	/**
	 * @return the comparison view of the window's active editor, <code>null</code> when it shows
	 *         none
	 */
	protected DeltaView deltaView() {
		DeltaView view = deltaView(activePart);
		return view != null ? view : UiUtil.deltaView(window != null ? window : activeWindow());
	}

	private static IWorkbenchWindow activeWindow() {
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
	}

	/**
	 * @return the comparison view of the part, <code>null</code> when it shows none
	 */
	protected DeltaView deltaView(IWorkbenchPart part) {
		return part instanceof DeltaEditor ? ((DeltaEditor) part).deltaView() : null;
	}

	/**
	 * The user activated another editor, or closed the one acted on (new part <code>null</code>);
	 * does nothing by default.
	 */
	protected void workbenchPartChanged(IWorkbenchPart newPart, IWorkbenchPart oldPart) {
		// nothing by default
	}

	/**
	 * Enables the action while there is a comparison view to act on.
	 */
	protected void updateState() {
		setEnabled(deltaView() != null);
	}

	/**
	 * @return the text without its mnemonic markers and accelerator
	 */
	public static String stripMnemonic(String text) {
		if (text == null) {
			return null;
		}
		int tab = text.indexOf('\t');
		return LegacyActionTools.removeMnemonics(tab >= 0 ? text.substring(0, tab) : text);
	}

	private void disposeMenu() {
		if (menu != null && !menu.isDisposed()) {
			menu.dispose();
		}
		menu = null;
	}

	private void disposePopup() {
		if (popup != null && !popup.isDisposed()) {
			popup.dispose();
		}
		popup = null;
	}

	@Override
	public void dispose() {
		if (window != null && window.getPartService() != null) {
			window.getPartService().removePartListener(onPart);
		}
		disposeMenu();
		disposePopup();
		activePart = null;
	}
}
