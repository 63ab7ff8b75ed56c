package com.garmedor.ui.actions;

import com.garmedor.Msg;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.DeltaView;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * Opens a side of a comparison view: a button whose drop-down offers a local and a remote opener
 * (in that order, {@link #getMenuActions()}); the button repeats the one the user chose last, the
 * local one at first, and its tool tip tells which. The texts come from the core's bundle prefix
 * <code>OpenDropDownMenuAction.</code>.
 */
public abstract class OpenDropDownMenuAction extends ResourceAction implements IMenuCreator {

	/** The openers, made on first use by {@link #getMenuActions()}. */
	protected IAction[] actions;
	/** The view whose sides are opened. */
	protected final DeltaView view;

	private boolean showLocal = true;
	private Menu menu;

	public OpenDropDownMenuAction(DeltaView view) {
		super(GarmeDorPlugin.getPluginId(), Msg.constructedKeyBundle(), "OpenDropDownMenuAction.", //$NON-NLS-1$
				IAction.AS_DROP_DOWN_MENU);
		this.view = view;
		setMenuCreator(this);
	}

	/**
	 * @return the openers: the local one first, the remote one second
	 */
	protected abstract IAction[] getMenuActions();

	/**
	 * Makes the button repeat the local opener (true) or the remote one (false).
	 */
	public void setShowLocalAction(boolean showLocal) {
		this.showLocal = showLocal;
		IAction[] openers = getMenuActions();
		int ix = showLocal ? 0 : 1;
		if (openers != null && ix < openers.length && openers[ix] != null) {
			setToolTipText(openers[ix].getToolTipText());
		}
	}

	/**
	 * @return whether the button repeats the local opener rather than the remote one
	 */
	public boolean shouldShowLocalAction() {
		return showLocal;
	}

	@Override
	public void run() {
		IAction[] openers = getMenuActions();
		openers[showLocal ? 0 : 1].run();
	}

	@Override
	public Menu getMenu(Control parent) {
		disposeMenu();
		menu = new Menu(parent);
		fill(menu);
		return menu;
	}

	@Override
	public Menu getMenu(Menu parent) {
		Menu cascade = new Menu(parent);
		fill(cascade);
		return cascade;
	}

	private void fill(Menu target) {
		for (IAction action : getMenuActions()) {
			if (action != null) {
				new ActionContributionItem(action).fill(target, -1);
			}
		}
	}

	private void disposeMenu() {
		if (menu != null && !menu.isDisposed()) {
			menu.dispose();
		}
		menu = null;
	}

	@Override
	public void dispose() {
		disposeMenu();
	}
}
