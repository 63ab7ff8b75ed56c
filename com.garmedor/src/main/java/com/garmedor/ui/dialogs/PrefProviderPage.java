package com.garmedor.ui.dialogs;

import com.garmedor.PrefUtil;
import com.garmedor.interfaces.IDeltaDoc;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;

/**
 * A preference page that edits the global preferences or, opened for a comparison by the
 * settings dialog and when it can, the preferences of that comparison (a session page).
 */
public abstract class PrefProviderPage extends PreferencePage {

	/** The comparison whose preferences the page edits, <code>null</code> for the global ones. */
	private IDeltaDoc sessionDoc;

	/**
	 * @return whether the page can edit the preferences of one comparison; false by default
	 */
	protected boolean canBeSessionPage() {
		return false;
	}

	/**
	 * @return whether the page edits the preferences of one comparison
	 */
	public boolean isSessionPage() {
		return sessionDoc != null;
	}

	/**
	 * Makes the page edit the preferences of the comparison, if it can be a session page; called
	 * before its controls are made.
	 */
	void setSessionDoc(IDeltaDoc doc) {
		sessionDoc = canBeSessionPage() && doc != null ? doc : null;
	}

	/**
	 * @return the comparison whose preferences the page edits, <code>null</code> for the global
	 *         preferences
	 */
	IDeltaDoc sessionDoc() {
		return sessionDoc;
	}

	/**
	 * The store of the comparison for a session page, else the global store.
	 */
	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		return sessionDoc != null ? sessionDoc.preferences() : PrefUtil.getGlobalPrefs();
	}
}
