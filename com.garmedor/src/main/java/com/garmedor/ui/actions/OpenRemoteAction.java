package com.garmedor.ui.actions;

import com.garmedor.Msg;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UriChooser;
import com.norvabex.io.FileType;
import com.norvabex.io.VfsUtil;

import java.util.ResourceBundle;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

/**
 * Chooses a remote folder (sftp, ftp ... an address Commons VFS can open) for the focused side of
 * a comparison view (the first side when none has the focus): the user types its address, which
 * goes into that side's location and compares the view anew. A subclass may offer addresses to
 * pick from in a menu ({@link #getMenuActions()}).
 */
public class OpenRemoteAction extends ResourceAction {

	/** The view whose sides the action chooses. */
	protected final DeltaView view;

	public OpenRemoteAction(String pluginId, ResourceBundle bundle, String prefix, DeltaView view) {
		super(pluginId, bundle, prefix, IAction.AS_PUSH_BUTTON);
		this.view = view;
	}

	/**
	 * @return the actions offered in the menu of {@link #run(boolean)}, <code>null</code> (the
	 *         default) for none
	 */
	protected IAction[] getMenuActions() {
		return null;
	}

	@Override
	public void run() {
		run(false);
	}

	/**
	 * @param showMenu whether to offer the actions of {@link #getMenuActions()} in a menu at the
	 *            cursor; without actions, or when false, the user types the address
	 */
	public void run(boolean showMenu) {
		IAction[] actions = showMenu ? getMenuActions() : null;
		if (actions != null && actions.length > 0) {
			Menu menu = new Menu(view.getShell(), SWT.POP_UP);
			for (IAction action : actions) {
				new ActionContributionItem(action).fill(menu, -1);
			}
			menu.setLocation(Display.getCurrent().getCursorLocation());
			menu.setVisible(true);
			return;
		}
		Role role = OpenLocalAction.targetRole(view);
		UriChooser uriChooser = view.uriChooserBoss().uriChooser(role);
		String current = uriChooser.getText();
		InputDialog dlg = new InputDialog(view.getShell(), DropdownMenuAction.stripMnemonic(getText()),
				Msg.OpenRemoteAction_message, VfsUtil.hasVfsScheme(current) ? current : "sftp://", //$NON-NLS-1$
				new IInputValidator() {
					@Override
					public String isValid(String text) {
						return isRemoteUri(text.trim()) ? null : Msg.OpenRemoteAction_invalidUri;
					}
				});
		if (dlg.open() == Window.OK) {
			uriChooser.updateUriInfo(new UriInfo(dlg.getValue().trim(), FileType.FOLDER), false, false, false);
		}
	}

	/**
	 * @return whether the text is the address of a remote folder: a scheme Commons VFS serves,
	 *         then "://" and a host
	 */
	static boolean isRemoteUri(String text) {
		int sep = text.indexOf("://"); //$NON-NLS-1$
		return sep > 0 && text.length() > sep + 3 && text.charAt(sep + 3) != '/' && VfsUtil.hasVfsScheme(text);
	}
}
