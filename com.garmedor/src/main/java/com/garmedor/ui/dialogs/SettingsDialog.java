package com.garmedor.ui.dialogs;

import com.garmedor.Msg;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UiUtil;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * The settings dialog: the preference pages registered with the workbench
 * (<code>org.eclipse.ui.preferencePages</code>), opened on a given page. Opened for a comparison,
 * the pages that can edit one comparison's preferences ({@link PrefProviderPage}) edit those of
 * that comparison.
 */
public class SettingsDialog extends PreferenceDialog {

	/** The comparison whose settings the session pages edit, or <code>null</code>. */
	private final IDeltaDoc doc;

	private SettingsDialog(Shell parentShell, PreferenceManager manager, IDeltaDoc doc) {
		super(parentShell, manager);
		this.doc = doc;
	}

	/**
	 * Opens the dialog and waits until it is closed.
	 *
	 * @param tab what the dialog edits
	 * @param pageId the id of the page shown first, <code>null</code> for the first page
	 * @param view the view of the comparison whose settings are edited, may be <code>null</code>
	 * @return the code the dialog closed with (<code>Window.OK</code> or <code>Window.CANCEL</code>)
	 */
	public static int open(SettingsTab tab, String pageId, DeltaView view) {
		Shell shell = view != null && !view.isDisposed() ? view.getShell() : UiUtil.getActiveWindowShell();
		IDeltaDoc doc = tab == SettingsTab.COMPARISON && view != null ? view.getInput() : null;
		SettingsDialog dialog = new SettingsDialog(shell, PlatformUI.getWorkbench().getPreferenceManager(), doc);
		if (pageId != null) {
			dialog.setSelectedNode(pageId);
		}
		return dialog.open();
	}

	/**
	 * Gives each page that can edit a comparison's preferences the comparison before its controls
	 * are made.
	 */
	@Override
	protected void createPage(IPreferenceNode node) {
		super.createPage(node);
		IPreferencePage page = node.getPage();
		if (page instanceof PrefProviderPage) {
			((PrefProviderPage) page).setSessionDoc(doc);
		}
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(doc != null ? Msg.SettingsDialog_comparisonTitle : Msg.SettingsDialog_title);
	}
}
