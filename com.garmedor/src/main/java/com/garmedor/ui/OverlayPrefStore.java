/*
 * Keeps a private in-memory copy of the listed keys: every getter and setter first asks covers,
 * then reads or writes the copy for a listed key, while unlisted keys are read from the parent and
 * their writes are dropped. The copy starts empty, so load must run before covered keys read the
 * parent's values; propagate is the only path back. The parent listener added by start feeds
 * parentChanged, which refreshes the copy through the same copy routine that load uses. Listeners
 * added here hear only the copy's events, never the parent's.
 */
package com.garmedor.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * A preference store over a parent store for a preference page: the listed keys are read from the
 * parent ({@link #load()}), changed here, and written back to the parent only by
 * {@link #propagate()}. While started, changes of the parent are taken over.
 */
public class OverlayPrefStore implements IPreferenceStore {

	/**
	 * The type a key is stored with.
	 */
	public enum TypeDescriptor {
		BOOLEAN, DOUBLE, FLOAT, INT, LONG, STRING
	}

	/**
	 * Aliases of the enum constants, so a key list can be written as new
	 * OverlayKey(OverlayPrefStore.INT, name).
	 */
	public static final TypeDescriptor BOOLEAN = TypeDescriptor.BOOLEAN;
	public static final TypeDescriptor DOUBLE = TypeDescriptor.DOUBLE;
	public static final TypeDescriptor FLOAT = TypeDescriptor.FLOAT;
	public static final TypeDescriptor INT = TypeDescriptor.INT;
	public static final TypeDescriptor LONG = TypeDescriptor.LONG;
	public static final TypeDescriptor STRING = TypeDescriptor.STRING;

	/**
	 * A key of the overlay and its type.
	 */
	public static class OverlayKey {
		final TypeDescriptor type;
		final String key;

		public OverlayKey(TypeDescriptor type, String key) {
			this.type = type;
			this.key = key;
		}
	}

	private final IPreferenceStore parent;
	/**
	 * Working copy; it gets values only through load, parentChanged and the covered setters.
	 */
	private final IPreferenceStore store = new PreferenceStore();
	/**
	 * Scanned one by one by findKey on every covered call; if a name is listed twice, the first
	 * entry's type is used.
	 */
	private final OverlayKey[] keys;
	/**
	 * Kept in a field so that stop removes the very listener object start added; a second
	 * evaluation of the method reference would be a different object.
	 */
	private final IPropertyChangeListener onParent = this::parentChanged;

	public OverlayPrefStore(IPreferenceStore parent, OverlayKey[] keys) {
		this.parent = parent;
		this.keys = keys;
	}

	private OverlayKey findKey(String key) {
		for (OverlayKey overlayKey : keys)
			if (overlayKey.key.equals(key))
				return overlayKey;
		return null;
	}

	private boolean covers(String key) {
		return findKey(key) != null;
	}

	/**
	 * Called on the parent's events; only listed keys are refreshed, with propagate false, so an
	 * edit of that key not yet propagated is overwritten by the parent's value.
	 */
	private void parentChanged(PropertyChangeEvent event) {
		OverlayKey key = findKey(event.getProperty());
		if (key != null)
			copy(key, parent, store, false);
	}

	/**
	 * Copies the value (and the default) of the key from one store to another.
	 */
	private static void copy(OverlayKey key, IPreferenceStore from, IPreferenceStore to, boolean propagate) {
		String name = key.key;
		// On load the default is copied first, so the setToDefault below lands on the parent's
		// default; on propagate the parent's defaults are left as they are.
		if (!propagate) {
			switch (key.type) {
			case BOOLEAN:
				to.setDefault(name, from.getDefaultBoolean(name));
				break;
			case DOUBLE:
				to.setDefault(name, from.getDefaultDouble(name));
				break;
			case FLOAT:
				to.setDefault(name, from.getDefaultFloat(name));
				break;
			case INT:
				to.setDefault(name, from.getDefaultInt(name));
				break;
			case LONG:
				to.setDefault(name, from.getDefaultLong(name));
				break;
			case STRING:
				to.setDefault(name, from.getDefaultString(name));
				break;
			}
		}
		// A parent value at its default is mirrored as a default, not as an explicit value.
		// Example: INT key with parent default 4 and no value gives default 4 here, then
		// setToDefault, so getInt is 4 and isDefault is true.
		if (from.isDefault(name) && !propagate) {
			to.setToDefault(name);
			return;
		}
		switch (key.type) {
		case BOOLEAN:
			// When propagating, a value is written only if it differs from the parent's, so
			// untouched keys are not set there; a copy at its default is written as a plain value
			// and the parent's key is not reset to default.
			if (!propagate || to.getBoolean(name) != from.getBoolean(name))
				to.setValue(name, from.getBoolean(name));
			break;
		case DOUBLE:
			if (!propagate || to.getDouble(name) != from.getDouble(name))
				to.setValue(name, from.getDouble(name));
			break;
		case FLOAT:
			if (!propagate || to.getFloat(name) != from.getFloat(name))
				to.setValue(name, from.getFloat(name));
			break;
		case INT:
			if (!propagate || to.getInt(name) != from.getInt(name))
				to.setValue(name, from.getInt(name));
			break;
		case LONG:
			if (!propagate || to.getLong(name) != from.getLong(name))
				to.setValue(name, from.getLong(name));
			break;
		case STRING:
			if (!propagate || !to.getString(name).equals(from.getString(name)))
				to.setValue(name, from.getString(name));
			break;
		}
	}

	/**
	 * Reads the values of the keys from the parent store.
	 */
	public void load() {
		// Until this runs, covered keys read the copy's built-in defaults rather than the parent's
		// values.
		for (OverlayKey key : keys)
			copy(key, parent, store, false);
	}

	/**
	 * Sets every key to its default.
	 */
	public void loadDefaults() {
		// The defaults are those load copied from the parent; the parent is untouched until
		// propagate.
		for (OverlayKey key : keys)
			store.setToDefault(key.key);
	}

	/**
	 * Writes the values of the keys to the parent store.
	 */
	public void propagate() {
		// Runs copy with propagate true: values that differ are written, defaults are not touched.
		for (OverlayKey key : keys)
			copy(key, store, parent, true);
	}

	/**
	 * Starts taking over changes of the parent store.
	 */
	public void start() {
		// Pair with stop: until then the parent holds onParent and through it this store.
		parent.addPropertyChangeListener(onParent);
	}

	/**
	 * Stops taking over changes of the parent store.
	 */
	public void stop() {
		parent.removePropertyChangeListener(onParent);
	}

	@Override
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		store.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		store.removePropertyChangeListener(listener);
	}

	@Override
	public void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
		store.firePropertyChangeEvent(name, oldValue, newValue);
	}

	@Override
	public boolean contains(String name) {
		// Unlike the getters this is not routed by covers, so a key known only to the parent
		// reports false.
		return store.contains(name);
	}

	@Override
	public boolean getBoolean(String name) {
		return covers(name) ? store.getBoolean(name) : parent.getBoolean(name);
	}

	@Override
	public boolean getDefaultBoolean(String name) {
		return covers(name) ? store.getDefaultBoolean(name) : parent.getDefaultBoolean(name);
	}

	@Override
	public double getDefaultDouble(String name) {
		return covers(name) ? store.getDefaultDouble(name) : parent.getDefaultDouble(name);
	}

	@Override
	public float getDefaultFloat(String name) {
		return covers(name) ? store.getDefaultFloat(name) : parent.getDefaultFloat(name);
	}

	@Override
	public int getDefaultInt(String name) {
		return covers(name) ? store.getDefaultInt(name) : parent.getDefaultInt(name);
	}

	@Override
	public long getDefaultLong(String name) {
		return covers(name) ? store.getDefaultLong(name) : parent.getDefaultLong(name);
	}

	@Override
	public String getDefaultString(String name) {
		return covers(name) ? store.getDefaultString(name) : parent.getDefaultString(name);
	}

	@Override
	public double getDouble(String name) {
		return covers(name) ? store.getDouble(name) : parent.getDouble(name);
	}

	@Override
	public float getFloat(String name) {
		return covers(name) ? store.getFloat(name) : parent.getFloat(name);
	}

	@Override
	public int getInt(String name) {
		return covers(name) ? store.getInt(name) : parent.getInt(name);
	}

	@Override
	public long getLong(String name) {
		return covers(name) ? store.getLong(name) : parent.getLong(name);
	}

	@Override
	public String getString(String name) {
		return covers(name) ? store.getString(name) : parent.getString(name);
	}

	@Override
	public boolean isDefault(String name) {
		return covers(name) ? store.isDefault(name) : parent.isDefault(name);
	}

	@Override
	public boolean needsSaving() {
		return store.needsSaving();
	}

	@Override
	public void putValue(String name, String value) {
		// As with every setter here, an unlisted key is ignored and never passed on to the parent.
		if (covers(name))
			store.putValue(name, value);
	}

	@Override
	public void setDefault(String name, double value) {
		if (covers(name))
			store.setDefault(name, value);
	}

	@Override
	public void setDefault(String name, float value) {
		if (covers(name))
			store.setDefault(name, value);
	}

	@Override
	public void setDefault(String name, int value) {
		if (covers(name))
			store.setDefault(name, value);
	}

	@Override
	public void setDefault(String name, long value) {
		if (covers(name))
			store.setDefault(name, value);
	}

	@Override
	public void setDefault(String name, String defaultObject) {
		if (covers(name))
			store.setDefault(name, defaultObject);
	}

	@Override
	public void setDefault(String name, boolean value) {
		if (covers(name))
			store.setDefault(name, value);
	}

	@Override
	public void setToDefault(String name) {
		// Not filtered by covers: an unlisted name is reset in the copy only, and reads of it
		// still come from the parent.
		store.setToDefault(name);
	}

	@Override
	public void setValue(String name, double value) {
		if (covers(name))
			store.setValue(name, value);
	}

	@Override
	public void setValue(String name, float value) {
		if (covers(name))
			store.setValue(name, value);
	}

	@Override
	public void setValue(String name, int value) {
		if (covers(name))
			store.setValue(name, value);
	}

	@Override
	public void setValue(String name, long value) {
		if (covers(name))
			store.setValue(name, value);
	}

	@Override
	public void setValue(String name, String value) {
		if (covers(name))
			store.setValue(name, value);
	}

	@Override
	public void setValue(String name, boolean value) {
		if (covers(name))
			store.setValue(name, value);
	}
}
