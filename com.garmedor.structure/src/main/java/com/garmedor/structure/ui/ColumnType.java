/*
 * Lists the kinds of tree column, each linking a StructProperty, the preference key that toggles
 * it, a SortBy, a sample extent string and an integer. The title is the property's display name,
 * or the given message for DIFFS, the one constant without a property. Static maps filled when the
 * class loads give reverse lookup from a preference key, sort key, property or title, and return
 * null when the key matches nothing. Column visibility is kept on the StructProperty, not on the
 * constant.
 */
package com.garmedor.structure.ui;

import com.garmedor.PrefKey;
import com.garmedor.StructProperty;
import com.garmedor.script.SortBy;
import com.garmedor.structure.StructMsg;

import java.util.HashMap;
import java.util.Map;

public enum ColumnType {

	@SuppressWarnings("javadoc")
	ATTRIBUTES(StructProperty.ATTRIBUTES, PrefKey.D_SHOW_ATTRIBUTES_COLUMN, null, SortBy.ATTRIBUTES, "drwxrwxrwx@", 3),

	@SuppressWarnings("javadoc")
	DATE_CREATED(StructProperty.DATE_CREATED, PrefKey.D_SHOW_DATE_CREATED_COLUMN, null, null, "00/00/00 00:00:00", 5),

	@SuppressWarnings("javadoc")
	DATE_MODIFIED(StructProperty.DATE_MODIFIED, PrefKey.D_SHOW_DATE_MODIFIED_COLUMN, null, SortBy.MODIFIED_TIME,
			"00/00/00 00:00:00", 6),

	@SuppressWarnings("javadoc")
	DATE_OPENED(StructProperty.DATE_OPENED, PrefKey.D_SHOW_DATE_OPENED_COLUMN, null, null, "00/00/00 00:00:00", 4),

	@SuppressWarnings("javadoc")
	DIFFS(null, null, StructMsg.ColumnType_diffs, null, "P/D/S", 7),

	@SuppressWarnings("javadoc")
	EXPAND(StructProperty.NAME, null, null, SortBy.NAME, "0123456789", 0),

	@SuppressWarnings("javadoc")
	GROUP(StructProperty.GROUP, PrefKey.D_SHOW_GROUP_COLUMN, null, SortBy.GROUP, "abcdefgh", 1),

	@SuppressWarnings("javadoc")
	OWNER(StructProperty.OWNER, PrefKey.D_SHOW_OWNER_COLUMN, null, SortBy.OWNER, "abcdefghij", 2),

	@SuppressWarnings("javadoc")
	SIZE(StructProperty.SIZE, PrefKey.D_SHOW_SIZE_COLUMN, null, SortBy.SIZE, "999.99 MB", 7),

	@SuppressWarnings("javadoc")
	VALUE(StructProperty.VALUE, null, null, null, "", 1);

	/**
	 * These maps are filled once in the static block and only read afterwards.
	 */
	private static final Map<PrefKey, ColumnType> prefKey2Enum = new HashMap<PrefKey, ColumnType>();
	private static final Map<StructProperty, ColumnType> prop2Enum = new HashMap<StructProperty, ColumnType>();
	private static final Map<SortBy, ColumnType> sortBy2Enum = new HashMap<SortBy, ColumnType>();

	private static final Map<String, ColumnType> title2Enum = new HashMap<String, ColumnType>();

	static {
		// Constants that share a value, including null, overwrite each other, and the last in
		// declaration order wins; for example, the null prefKey of DIFFS, EXPAND and VALUE maps to
		// VALUE.
		for (ColumnType colType : ColumnType.values()) {
			title2Enum.put(colType.title, colType);
			prefKey2Enum.put(colType.prefKey, colType);
			prop2Enum.put(colType.structProp, colType);
			sortBy2Enum.put(colType.sortBy, colType);
		}
	}

	/**
	 * @return ColumnType or <code>null</code>
	 */
	@SuppressWarnings("javadoc")
	public static ColumnType fromPrefKey(PrefKey prefKey) {
		return prefKey2Enum.get(prefKey);
	}

	@SuppressWarnings("javadoc")
	public static ColumnType fromSortBy(SortBy sortBy) {
		return sortBy2Enum.get(sortBy);
	}

	@SuppressWarnings("javadoc")
	public static ColumnType fromStructProperty(StructProperty prop) {
		return prop2Enum.get(prop);
	}

	@SuppressWarnings("javadoc")
	public static ColumnType fromTitle(StructProperty property) {
		// Compares property.toString() with each constant's title and returns null when no title
		// is equal.
		return title2Enum.get(property.toString());
	}

	private final String extent;
	private final int intVal;
	private final PrefKey prefKey;
	private final SortBy sortBy;
	private final StructProperty structProp;
	private final String title;

	private ColumnType(StructProperty structProp, PrefKey prefKey, String title, SortBy sortBy, String extent,
			int intVal) {
		this.prefKey = prefKey;
		this.structProp = structProp;
		// Any title passed in is ignored when a property is given.
		if (structProp != null) {
			this.title = structProp.displayName();
		} else {
			this.title = title;
		}
		this.sortBy = sortBy;
		this.extent = extent;
		this.intVal = intVal;
	}

	@SuppressWarnings("javadoc")
	public boolean isExtendedAttribute() {
		// GROUP, OWNER, DATE_CREATED and DATE_OPENED count as extended; setColumnVisibility uses
		// this to decide whether to show the alert about collecting extended info.
		if (this == ColumnType.GROUP || this == ColumnType.OWNER || this == ColumnType.DATE_CREATED
				|| this == ColumnType.DATE_OPENED) {
			return true;
		}
		return false;
	}

	/**
	 * Only valid for file and structure columns
	 * 
	 * @return true if structProperty is null
	 */
	public boolean isVisible() {
		// DIFFS has no property, so it is always reported as visible.
		if (structProp != null) {
			return structProp.isVisible();
		}
		return true;
	}

	/**
	 * Only valid for file and structure columns
	 */
	public void setVisible(boolean visible) {
		// Changes the shared StructProperty, so every reader of that property sees the change; for
		// DIFFS it does nothing.
		if (structProp != null) {
			structProp.setVisible(visible);
		}
	}

	@SuppressWarnings("javadoc")
	public StructProperty structProperty() {
		return structProp;
	}

	@SuppressWarnings("javadoc")
	public String textForExtent() {
		return extent;
	}

	/**
	 * @return column title
	 */
	@SuppressWarnings("javadoc")
	public String title() {
		return title;
	}

	/**
	 * @return numeric value assigned
	 */
	@SuppressWarnings("javadoc")
	public int toInt() {
		// The values are not unique (DIFFS and SIZE are both 7, GROUP and VALUE both 1), so a
		// value cannot be mapped back to a single constant.
		return intVal;
	}
}
