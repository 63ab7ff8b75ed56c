/*
 * Static helpers that treat a plain array as a map from Role to value, indexing each slot by
 * role.toInt() and using null to mean absent. Each method locks the array object itself, so
 * callers that also synchronize on the same array see each helper's work as one atomic step. ROLES
 * inverts toInt() so getAllAsMap can turn a slot index back into its Role.
 */
package com.garmedor.structure;

import com.garmedor.DeltaModel;
import com.garmedor.script.Role;
import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Role-indexed array helpers.
 *
 * <p>Every method guards the supplied array with
 * {@code synchronized (array)}.
 */
final class RoleArray {
	private static final Logger LOG = LoggerFactory.getLogger(RoleArray.class);

	/**
	 * Lookup from toInt() value to Role; filled so that ROLES[r.toInt()] == r for every constant.
	 */
	private static final Role[] ROLES;
	static {
		Role[] values = Role.values();
		ROLES = new Role[values.length];
		for (Role role : values) {
			// Relies on toInt() giving each constant a distinct value below values().length; a
			// larger value throws ArrayIndexOutOfBoundsException during class initialisation.
			ROLES[role.toInt()] = role;
		}
	}

	private RoleArray() {
	}

	/**
	 * Returns the pre-clear contents when andClone is true, otherwise null; the clone is taken
	 * inside the lock before the slots are nulled, so it is an exact snapshot.
	 */
	static final <T> T[] clearAll(T[] array, boolean andClone) {
		synchronized (array) {
			T[] result = null;
			if (andClone) {
				@SuppressWarnings("unchecked")
				T[] clone = (T[]) array.clone();
				result = clone;
			}
			for (int i = 0; i < array.length; i++) {
				array[i] = null;
			}
			return result;
		}
	}

	static final <T> Collection<T> getAll(T[] array) {
		synchronized (array) {
			var nodes = new ArrayList<T>(array.length);
			for (int i = 0; i < array.length; i++) {
				T element = array[i];
				if (element != null) {
					nodes.add(element);
				}
			}
			return nodes;
		}
	}

	static final <T> Map<Role, T> getAllAsMap(T[] array, boolean makeUnmodifiable) {
		Map<Role, T> map;
		synchronized (array) {
			// Capacity array.length with load factor 1 means the map never rehashes, even when
			// every slot is filled.
			map = new HashMap<>(array.length, 1);
			for (int i = 0; i < array.length; i++) {
				T element = array[i];
				if (element != null) {
					map.put(ROLES[i], element);
				}
			}
		}
		// Wrapping happens outside the lock because the map is local to this call.
		return (makeUnmodifiable ? Collections.unmodifiableMap(map) : map);
	}

	static final <T> T getObject(T[] array, Role role) {
		int roleNum = role.toInt();
		synchronized (array) {
			// An out-of-range role is logged with a stack trace and read as absent instead of
			// throwing.
			if (roleNum >= array.length) {
				LOG.warn("Invalid role: " + role
						+ " (" + roleNum + ")", new RuntimeException("Stack is:"));
				return null;
			}
			return array[roleNum];
		}
	}

	static final <T> int getValidElementCount(T[] array) {
		int result = 0;
		synchronized (array) {
			for (T element : array) {
				// Counts with DeltaModel.isNullElement rather than a plain null test, unlike
				// getAll.
				if (!DeltaModel.isNullElement(element)) {
					result++;
				}
			}
		}
		return result;
	}

	static final <T> void removeObject(T[] array, Role role) {
		setObject(array, role, null);
	}

	/**
	 * Matches by identity, not equals, and clears only the first matching slot.
	 */
	static final <T> boolean removeObjectRef(T[] array, T object) {
		Checker.notNull(object, "object");
		synchronized (array) {
			for (int i = 0; i < array.length; i++) {
				T curObject = array[i];
				if (curObject == object) {
					array[i] = null;
					return true;
				}
			}
			return false;
		}
	}

	static final <T> void setObject(T[] array, Role role, T object) {
		int roleNum = role.toInt();
		synchronized (array) {
			// Storing null at an out-of-range role is only logged, so removeObject never throws
			// here; storing a non-null value there throws.
			if (roleNum >= array.length) {
				if (object != null) {
					throw new IllegalArgumentException("Invalid role: "
							+ role + " (" + roleNum + ")");
				}
				LOG.warn("Invalid role: " + role
						+ " (" + roleNum + ")", new RuntimeException("Stack is:"));
				return;
			}
			array[roleNum] = object;
		}
	}
}
