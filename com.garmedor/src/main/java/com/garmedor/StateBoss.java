package com.garmedor;

import com.garmedor.internal.GarmeDorPlugin;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Keeps the state of the views between runs: the global preferences (which hold the column,
 * layout and display choices) and the core plug-in's dialog settings, in the plug-in's state
 * location.
 */
public class StateBoss {

	private static final Logger LOG = LoggerFactory.getLogger(StateBoss.class);

	/** The file AbstractUIPlugin keeps the dialog settings in. */
	private static final String DIALOG_SETTINGS_FILE = "dialog_settings.xml"; //$NON-NLS-1$

	/**
	 * Writes the state now: the global preferences if they changed, and the dialog settings.
	 * A failure is logged; the state in memory stays as it is.
	 */
	public void saveState() {
		IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
		if (prefs instanceof IPersistentPreferenceStore store && store.needsSaving()) {
			try {
				store.save();
			} catch (IOException e) {
				LOG.error("Cannot save the preferences", e); //$NON-NLS-1$
			}
		}
		GarmeDorPlugin plugin = GarmeDorPlugin.getDefault();
		if (plugin != null) {
			IDialogSettings settings = plugin.getDialogSettings();
			try {
				settings.save(plugin.getStateLocation().append(DIALOG_SETTINGS_FILE).toOSString());
			} catch (IOException | IllegalStateException e) {
				LOG.error("Cannot save the dialog settings", e); //$NON-NLS-1$
			}
		}
	}
}
