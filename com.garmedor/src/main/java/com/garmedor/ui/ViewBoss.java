package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IViewBoss;
import com.garmedor.script.Role;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Opens comparisons: makes the document of a triad of locations and shows it in a comparison
 * editor.
 */
public class ViewBoss implements IViewBoss {

	private static final Logger LOG = LoggerFactory.getLogger(ViewBoss.class);

	public ViewBoss() {
	}

	/**
	 * Makes the document of the sides and opens an editor on it; the comparison starts when the
	 * editor shows it. Runs on the UI thread (the calling thread waits).
	 * @param page the page to open the editor in, <code>null</code> for the active window's
	 * @param activate whether the editor becomes the active part
	 * @param compare whether the comparison runs at once; the view compares what it shows, so it
	 *        always does
	 * @return the document
	 */
	@Override
	public IDeltaDoc createDocView(final Map<Role, UriInfo> uriInfos, final IPreferenceStore prefs,
			final String filtersId, final boolean threeWay, final IWorkbenchPage page, final boolean activate,
			boolean compare) {
		final IDeltaDoc dDoc = App.instance().docBoss().createDoc(uriInfos, prefs, filtersId, threeWay);
		Display display = UiUtil.display();
		if (Display.getCurrent() == display)
			openEditor(dDoc, page, activate);
		else
			display.syncExec(() -> openEditor(dDoc, page, activate));
		return dDoc;
	}

	private void openEditor(IDeltaDoc dDoc, IWorkbenchPage page, boolean activate) {
		IWorkbenchPage target = page;
		if (target == null) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0)
				window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			target = window != null ? window.getActivePage() : null;
		}
		if (target == null) {
			LOG.error("No workbench page to show " + dDoc); //$NON-NLS-1$
			return;
		}
		try {
			target.openEditor(new DeltaEditorInput(dDoc), DeltaEditor.ID, activate);
		} catch (PartInitException e) {
			LOG.error("Cannot open " + dDoc, e); //$NON-NLS-1$
			UiUtil.showError(e.getLocalizedMessage());
		}
	}
}
