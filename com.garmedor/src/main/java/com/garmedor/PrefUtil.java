package com.garmedor;

import com.garmedor.internal.GarmeDorPlugin;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * The preference stores: the global store (the core plug-in's store, with the defaults of every
 * {@link PrefKey}) and the session stores, one per comparison, which hold the session keys'
 * values of that comparison and read everything else through to the global store.
 */
public final class PrefUtil {

	private static IPreferenceStore globalPrefs;

	private PrefUtil() {
		// no instances
	}

	/**
	 * The core plug-in's preference store, persisted in the instance scope. Outside a running
	 * platform (plain unit tests) it is an in-memory store. The defaults of all keys are set on
	 * first use.
	 *
	 * @return the global preference store
	 */
	public static synchronized IPreferenceStore getGlobalPrefs() {
		if (globalPrefs == null) {
			GarmeDorPlugin plugin = GarmeDorPlugin.getDefault();
			IPreferenceStore prefs = plugin != null ? plugin.getPreferenceStore() : new PreferenceStore();
			setDefaults(prefs);
			globalPrefs = prefs;
		}
		return globalPrefs;
	}

	private static void setDefaults(IPreferenceStore prefs) {
		for (PrefKey key : PrefKey.values()) {
			String name = key.toString();
			Object value = key.defaultValue();
			if (value instanceof Boolean b) {
				prefs.setDefault(name, b.booleanValue());
			} else if (value instanceof Integer i) {
				prefs.setDefault(name, i.intValue());
			} else if (value instanceof Long l) {
				prefs.setDefault(name, l.longValue());
			} else {
				prefs.setDefault(name, (String) value);
			}
		}
	}

	/**
	 * Creates the session store of a comparison. Session keys ({@link PrefKey#isSession()}) set
	 * through it stay in it; until set, and for every other key, it reads and writes the global
	 * store. A session store passes on to the new one a copy of the values it holds, so a
	 * comparison opened from another starts with its settings; any other store passes nothing.
	 * The store fires events only for the values it holds; global changes are heard on the
	 * global store.
	 *
	 * @param from the store to copy session values from, or {@code null}
	 * @return a new session store
	 */
	public static IPreferenceStore createSessionPrefs(IPreferenceStore from) {
		SessionPrefs prefs = new SessionPrefs(getGlobalPrefs());
		if (from instanceof SessionPrefs parent) {
			prefs.values.putAll(parent.values);
		}
		return prefs;
	}

	/**
	 * A comparison's store: session values in a map, the rest in the global store.
	 */
	private static final class SessionPrefs implements IPreferenceStore {

		private final IPreferenceStore global;
		private final Map<String, String> values = new ConcurrentHashMap<>();
		private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<>();

		SessionPrefs(IPreferenceStore global) {
			this.global = global;
		}

		private static boolean isSession(String name) {
			PrefKey key = PrefKey.fromString(name);
			return key != null && key.isSession();
		}

		private String held(String name) {
			return isSession(name) ? values.get(name) : null;
		}

		/**
		 * Holds a session value and tells the listeners, with the old and new values typed as the
		 * caller gave them.
		 */
		private void set(String name, String value, Object oldValue, Object newValue) {
			values.put(name, value);
			firePropertyChangeEvent(name, oldValue, newValue);
		}

		@Override
		public void addPropertyChangeListener(IPropertyChangeListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removePropertyChangeListener(IPropertyChangeListener listener) {
			listeners.remove(listener);
		}

		@Override
		public void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
			if (!listeners.isEmpty() && !Objects.equals(oldValue, newValue)) {
				PropertyChangeEvent event = new PropertyChangeEvent(this, name, oldValue, newValue);
				for (IPropertyChangeListener listener : listeners) {
					listener.propertyChange(event);
				}
			}
		}

		@Override
		public boolean contains(String name) {
			return held(name) != null || global.contains(name);
		}

		@Override
		public boolean getBoolean(String name) {
			String value = held(name);
			return value != null ? Boolean.parseBoolean(value) : global.getBoolean(name);
		}

		@Override
		public double getDouble(String name) {
			String value = held(name);
			if (value == null) {
				return global.getDouble(name);
			}
			try {
				return Double.parseDouble(value);
			} catch (NumberFormatException e) {
				return DOUBLE_DEFAULT_DEFAULT;
			}
		}

		@Override
		public float getFloat(String name) {
			String value = held(name);
			if (value == null) {
				return global.getFloat(name);
			}
			try {
				return Float.parseFloat(value);
			} catch (NumberFormatException e) {
				return FLOAT_DEFAULT_DEFAULT;
			}
		}

		@Override
		public int getInt(String name) {
			String value = held(name);
			if (value == null) {
				return global.getInt(name);
			}
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return INT_DEFAULT_DEFAULT;
			}
		}

		@Override
		public long getLong(String name) {
			String value = held(name);
			if (value == null) {
				return global.getLong(name);
			}
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException e) {
				return LONG_DEFAULT_DEFAULT;
			}
		}

		@Override
		public String getString(String name) {
			String value = held(name);
			return value != null ? value : global.getString(name);
		}

		@Override
		public boolean getDefaultBoolean(String name) {
			return global.getDefaultBoolean(name);
		}

		@Override
		public double getDefaultDouble(String name) {
			return global.getDefaultDouble(name);
		}

		@Override
		public float getDefaultFloat(String name) {
			return global.getDefaultFloat(name);
		}

		@Override
		public int getDefaultInt(String name) {
			return global.getDefaultInt(name);
		}

		@Override
		public long getDefaultLong(String name) {
			return global.getDefaultLong(name);
		}

		@Override
		public String getDefaultString(String name) {
			return global.getDefaultString(name);
		}

		@Override
		public boolean isDefault(String name) {
			String value = held(name);
			return value != null ? value.equals(global.getDefaultString(name)) : global.isDefault(name);
		}

		/**
		 * Session values are never saved.
		 */
		@Override
		public boolean needsSaving() {
			return false;
		}

		@Override
		public void putValue(String name, String value) {
			if (isSession(name)) {
				values.put(name, value);
			} else {
				global.putValue(name, value);
			}
		}

		@Override
		public void setDefault(String name, double value) {
			global.setDefault(name, value);
		}

		@Override
		public void setDefault(String name, float value) {
			global.setDefault(name, value);
		}

		@Override
		public void setDefault(String name, int value) {
			global.setDefault(name, value);
		}

		@Override
		public void setDefault(String name, long value) {
			global.setDefault(name, value);
		}

		@Override
		public void setDefault(String name, String defaultObject) {
			global.setDefault(name, defaultObject);
		}

		@Override
		public void setDefault(String name, boolean value) {
			global.setDefault(name, value);
		}

		/**
		 * A session key gets the default value in this session; any other key is reset in the
		 * global store.
		 */
		@Override
		public void setToDefault(String name) {
			if (isSession(name)) {
				String value = global.getDefaultString(name);
				set(name, value, getString(name), value);
			} else {
				global.setToDefault(name);
			}
		}

		@Override
		public void setValue(String name, double value) {
			if (isSession(name)) {
				set(name, String.valueOf(value), Double.valueOf(getDouble(name)), Double.valueOf(value));
			} else {
				global.setValue(name, value);
			}
		}

		@Override
		public void setValue(String name, float value) {
			if (isSession(name)) {
				set(name, String.valueOf(value), Float.valueOf(getFloat(name)), Float.valueOf(value));
			} else {
				global.setValue(name, value);
			}
		}

		@Override
		public void setValue(String name, int value) {
			if (isSession(name)) {
				set(name, String.valueOf(value), Integer.valueOf(getInt(name)), Integer.valueOf(value));
			} else {
				global.setValue(name, value);
			}
		}

		@Override
		public void setValue(String name, long value) {
			if (isSession(name)) {
				set(name, String.valueOf(value), Long.valueOf(getLong(name)), Long.valueOf(value));
			} else {
				global.setValue(name, value);
			}
		}

		@Override
		public void setValue(String name, String value) {
			if (isSession(name)) {
				set(name, value, getString(name), value);
			} else {
				global.setValue(name, value);
			}
		}

		@Override
		public void setValue(String name, boolean value) {
			if (isSession(name)) {
				set(name, String.valueOf(value), Boolean.valueOf(getBoolean(name)), Boolean.valueOf(value));
			} else {
				global.setValue(name, value);
			}
		}
	}
}
