package com.garmedor;

import com.norvabex.util.OS;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The properties of structure elements, shown as the columns of a structure view. A property with
 * a preference key can be hidden: its visibility is the global preference of that key, so a change
 * reaches every open view through the store's property events.
 */
public enum StructProperty {

	NAME(Msg.StructProperty_name, "Name", null), //$NON-NLS-1$
	SIZE(Msg.StructProperty_size, "Size", PrefKey.D_SHOW_SIZE_COLUMN), //$NON-NLS-1$
	DATE_MODIFIED(Msg.StructProperty_dateModified, "DateModified", PrefKey.D_SHOW_DATE_MODIFIED_COLUMN), //$NON-NLS-1$
	DATE_CREATED(Msg.StructProperty_dateCreated, "DateCreated", PrefKey.D_SHOW_DATE_CREATED_COLUMN), //$NON-NLS-1$
	DATE_OPENED(Msg.StructProperty_dateOpened, "DateOpened", PrefKey.D_SHOW_DATE_OPENED_COLUMN), //$NON-NLS-1$
	OWNER(Msg.StructProperty_owner, "Owner", PrefKey.D_SHOW_OWNER_COLUMN), //$NON-NLS-1$
	GROUP(Msg.StructProperty_group, "Group", PrefKey.D_SHOW_GROUP_COLUMN), //$NON-NLS-1$
	// named as the Display page names it: Attributes on Windows, Permissions elsewhere
	ATTRIBUTES(OS.WIN ? Msg.StructProperty_attributes : Msg.StructProperty_permissions, "Attributes", //$NON-NLS-1$
			PrefKey.D_SHOW_ATTRIBUTES_COLUMN),
	VALUE(Msg.StructProperty_value, "Value", null); //$NON-NLS-1$

	private final String displayName;
	private final String idSuffix;
	private final PrefKey visibilityKey;

	StructProperty(String displayName, String idSuffix, PrefKey visibilityKey) {
		this.displayName = displayName;
		this.idSuffix = idSuffix;
		this.visibilityKey = visibilityKey;
	}

	/**
	 * The column title.
	 */
	public String displayName() {
		return displayName;
	}

	/**
	 * The id of the action that shows or hides the property's column, e.g. "toggleSize".
	 */
	public String actionId() {
		return "toggle" + idSuffix; //$NON-NLS-1$
	}

	/**
	 * Whether the property's column is shown; a property without a preference key always is.
	 */
	public boolean isVisible() {
		return visibilityKey == null || PrefUtil.getGlobalPrefs().getBoolean(visibilityKey.toString());
	}

	/**
	 * Shows or hides the property's column (stored in the global preferences, which tells the
	 * views); nothing for a property without a preference key.
	 */
	public void setVisible(boolean visible) {
		if (visibilityKey != null) {
			IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
			prefs.setValue(visibilityKey.toString(), visible);
		}
	}

	/**
	 * The display name.
	 */
	@Override
	public String toString() {
		return displayName;
	}
}
