/*
 * Shows the general folder-comparison preferences by hosting a FolderPrefPageComposite on an
 * overlay copy of the preference store. The overlay covers only the keys in OVERLAY_KEYS. It is
 * loaded and started when the contents are created and stopped when the page is disposed.
 * Defaults, OK and help requests are passed on to the composite or to the help system.
 */
package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.PrefKey;
import com.garmedor.structure.internal.ui.dialogs.FolderPrefPageComposite.Host;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.OverlayPrefStore.OverlayKey;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.PrefProviderPage;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class FolderPrefPage extends PrefProviderPage implements IWorkbenchPreferencePage {
	
	/**
	 * Each key is paired with its value type (INT, BOOLEAN or LONG) so the overlay can copy and
	 * store it correctly; a preference missing here is not covered by the overlay.
	 */
	private static final OverlayKey [] OVERLAY_KEYS = new OverlayKey [] {
		new OverlayKey(OverlayPrefStore.INT,
				PrefKey.D_COMP_METHOD.toString()),
		new OverlayKey(OverlayPrefStore.BOOLEAN,
				PrefKey.D_COMP_BY_CONTENT.toString()),
		new OverlayKey(OverlayPrefStore.BOOLEAN,
				PrefKey.D_COMP_BBB_THRESHOLD_ON.toString()),
		new OverlayKey(OverlayPrefStore.INT,
				PrefKey.D_COMP_BBB_THRESHOLD.toString()),
		new OverlayKey(OverlayPrefStore.BOOLEAN,
				PrefKey.D_EXPAND_FOLDERS_ON_END.toString()),
		new OverlayKey(OverlayPrefStore.BOOLEAN,
				PrefKey.D_LIST_FOLDERS_FIRST.toString()),
		new OverlayKey(OverlayPrefStore.LONG,
			    PrefKey.D_COMP_DATE_THRESHOLD.toString()),
		new OverlayKey(OverlayPrefStore.BOOLEAN,
				PrefKey.D_COMP_DATE_THRESHOLD_ON.toString()),
		new OverlayKey(OverlayPrefStore.BOOLEAN,
				PrefKey.D_COMP_IGNORE_DAYLIGHT_DIFFS.toString()),
		new OverlayKey(OverlayPrefStore.BOOLEAN,
				PrefKey.D_COMP_IGNORE_TIMEZONE_DIFFS.toString()),
		new OverlayKey(OverlayPrefStore.BOOLEAN,
				PrefKey.D_COLLECT_INFO_EX.toString())};
	
	private FolderPrefPageComposite cmpPage;
	List<Control> contentCtls = new LinkedList<Control>();
	private OverlayPrefStore overlayPrefs;
	
	protected Control createContents(Composite parent) {
	    // The overlay must be loaded and started before the composite is built on it.
	    overlayPrefs = new OverlayPrefStore(getPreferenceStore(), OVERLAY_KEYS);
		overlayPrefs.load();
		overlayPrefs.start();
	    
	    // The host kind depends on whether this page is open as a session page or as the default
	    // preferences page.
	    cmpPage = new FolderPrefPageComposite(parent, SWT.NONE, overlayPrefs,
	    		isSessionPage() ? Host.PREF_PAGE : Host.DEFAULT_PREF_PAGE);
	    
	    /* adjust the layout a bit */
        GridLayout layout = (GridLayout) cmpPage.getLayout();
        // The right margin is set from the old marginWidth before that width is cleared. For
        // example, a marginWidth of 5 gives a right margin of 10 and left and right margins of 0.
        layout.marginRight = 2 * layout.marginWidth;
        layout.marginWidth = 0;
	    
	    return cmpPage;
	}

	@Override
	public void dispose() {
		// The finally block makes super.dispose run even if stopping the overlay throws.
		try {
			overlayPrefs.stop();
		}
		finally {
			super.dispose();
		}
	}

	public void init(IWorkbench workbench) {
	}

	protected boolean canBeSessionPage() {
		return true;
	}

	/**
	 * The base defaults run first, then the composite resets its own controls.
	 */
	@Override
	protected void performDefaults() {
		super.performDefaults();
		cmpPage.performDefaults();
	}

	public void performHelp() {
	    UiUtil.showHelp("folder-comparisons", UiUtil.HelpContext.PREF_PAGE);
	}

	/**
	 * The composite decides whether the page may close and stores its values.
	 */
	public boolean performOk() {
		return cmpPage.performOk();
	}
}
