package com.garmedor.ui;

import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.actions.IActionAccessor;

import java.util.Locale;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Helpers for the user interface of the workbench.
 */
public final class UiUtil {

	/**
	 * Where help is asked for.
	 */
	public enum HelpContext {
		DIALOG, PREF_PAGE
	}

	private static final String HELP_PATH = "/help/"; //$NON-NLS-1$

	private UiUtil() {
	}

	/**
	 * @return the display of the workbench, else the default display
	 */
	public static Display display() {
		if (PlatformUI.isWorkbenchRunning())
			return PlatformUI.getWorkbench().getDisplay();
		return Display.getDefault();
	}

	/**
	 * @return the actions of the comparison view that is making its controls on the calling
	 *         thread, else of the active window's view; the view is looked up when an action is
	 *         asked for
	 */
	public static IActionAccessor actionAccessor() {
		return new IActionAccessor() {
			@Override
			public IAction getAction(String actionId) {
				DeltaView dView = DeltaView.creating();
				if (dView == null)
					dView = activeDeltaView();
				return dView != null && dView.controller() != null ? dView.controller().getAction(actionId) : null;
			}
		};
	}

	/**
	 * @return the comparison view of the active window's active editor, or <code>null</code>
	 */
	public static DeltaView activeDeltaView() {
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
			if (windows.length == 0)
				return null;
			window = windows[0];
		}
		return deltaView(window);
	}

	/**
	 * @return the comparison view of the window's active editor, or <code>null</code>
	 */
	public static DeltaView deltaView(IWorkbenchWindow window) {
		IWorkbenchPage page = window != null ? window.getActivePage() : null;
		IEditorPart editor = page != null ? page.getActiveEditor() : null;
		return editor instanceof DeltaEditor ? ((DeltaEditor)editor).deltaView() : null;
	}

	/**
	 * @return the shell of the active workbench window, else the active shell of the display
	 */
	public static Shell getActiveWindowShell() {
		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null)
				return window.getShell();
			IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
			if (windows.length > 0)
				return windows[0].getShell();
		}
		return display().getActiveShell();
	}

	/**
	 * Shows an error message over the active window.
	 */
	public static void showError(String message) {
		MessageDialog.openError(getActiveWindowShell(), UIMsg.UiUtil_errorTitle, message);
	}

	/**
	 * Puts the text on the clipboard.
	 */
	public static void copyTextToClipboard(String text) {
		Clipboard clipboard = new Clipboard(display());
		try {
			clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		} finally {
			clipboard.dispose();
		}
	}

	/**
	 * Keeps the dialog from being made smaller than the size its contents need, and enlarges it to
	 * that size.
	 */
	public static void enforceMinDialogSize(Shell shell) {
		Point min = shell.computeSize(-1, -1, true);
		shell.setMinimumSize(min);
		Point size = shell.getSize();
		if (size.x < min.x || size.y < min.y)
			shell.setSize(Math.max(size.x, min.x), Math.max(size.y, min.y));
	}

	/**
	 * Ties the help context to the control, so F1 over it shows that help.
	 */
	public static void setHelpContextId(Control control, String contextId) {
		if (PlatformUI.isWorkbenchRunning() && control != null && !control.isDisposed())
			PlatformUI.getWorkbench().getHelpSystem().setHelp(control, contextId);
	}

	/**
	 * Shows the help page of the topic.
	 * @param topic the name of the page
	 * @param context where the help is asked for
	 */
	public static void showHelp(String topic, HelpContext context) {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		String href = "/" + GarmeDorPlugin.getPluginId() + HELP_PATH //$NON-NLS-1$
				+ context.name().toLowerCase(Locale.ROOT) + "/" + topic + ".html"; //$NON-NLS-1$ //$NON-NLS-2$
		PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(href);
	}
}
