/*
 * Checks the preference stores. A session store from PrefUtil.createSessionPrefs keeps session
 * keys, such as the ignore options, to itself and fires its own change events. Other keys, such as
 * the chime, pass through to the global store, and a session can be seeded from another session.
 * Further tests check that comparison method sets round-trip through an int of bits and are pruned
 * to the attribute group or the content group, depending on D_COMP_BY_CONTENT. A last test checks
 * how the tooltip names the differing methods and the time between the files.
 */
package com.garmedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.script.Comparison.Method;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Preference keys, the session store of a comparison over the global store, and the comparison
 * method sets stored in them.
 */
class PrefsTest {

	/**
	 * The store is global, so every test in this class writes to the same instance.
	 */
	private final IPreferenceStore global = PrefUtil.getGlobalPrefs();

	/**
	 * Resetting every key to its default after each test keeps a value set in one test from
	 * changing the outcome of the next.
	 */
	@AfterEach
	void resetGlobal() {
		for (PrefKey key : PrefKey.values()) {
			global.setToDefault(key.toString());
		}
	}

	@Test
	void sessionKeysStayInTheSessionOtherKeysGoGlobal() {
		String ws = PrefKey.C_IGNORE_WHITESPACE.toString();
		String caseKey = PrefKey.C_IGNORE_CHAR_CASE.toString();
		String chime = PrefKey.D_CHIME_ON_END.toString();
		// A null source gives a session with no values of its own; further down, one opened from
		// the global store behaves the same.
		IPreferenceStore session = PrefUtil.createSessionPrefs(null);
		List<PropertyChangeEvent> heard = new ArrayList<>();
		List<PropertyChangeEvent> heardGlobal = new ArrayList<>();
		IPropertyChangeListener globalListener = heardGlobal::add;
		session.addPropertyChangeListener(heard::add);
		global.addPropertyChangeListener(globalListener);
		try {
			session.setValue(ws, true);
			assertTrue(session.getBoolean(ws));
			assertFalse(global.getBoolean(ws));
			// Exactly one event reaches the session listener: the old and new values are Booleans,
			// and the session is the source. None reaches the global listener, so the change
			// stayed in the session.
			assertEquals(1, heard.size());
			assertEquals(Boolean.FALSE, heard.get(0).getOldValue());
			assertEquals(Boolean.TRUE, heard.get(0).getNewValue());
			assertSame(session, heard.get(0).getSource());
			assertTrue(heardGlobal.isEmpty());

			// a session key not set in the session reads the global value as it is now
			global.setValue(caseKey, true);
			// The session holds no value for this key, so it reads through to the global value set
			// just before.
			assertTrue(session.getBoolean(caseKey));
			// a global key set through the session lands in the global store
			session.setValue(chime, true);
			assertTrue(global.getBoolean(chime));
			// Still one event: writing a global key through the session fires nothing on the
			// session listener.
			assertEquals(1, heard.size());

			// a session opened from this one starts with its values; from the global store, with none
			IPreferenceStore copy = PrefUtil.createSessionPrefs(session);
			assertTrue(copy.getBoolean(ws));
			// Changing the copy leaves the original session at true, so the copy holds its own
			// values rather than sharing them.
			copy.setValue(ws, false);
			assertTrue(session.getBoolean(ws));
			assertFalse(PrefUtil.createSessionPrefs(global).getBoolean(ws));

			// the default is held in the session, whatever the global value
			global.setValue(ws, true);
			// setToDefault stores the default in the session, so it reads false and counts as
			// default even though the global value is true.
			session.setToDefault(ws);
			assertFalse(session.getBoolean(ws));
			assertTrue(session.isDefault(ws));
			session.setValue(PrefKey.D_COMP_DATE_THRESHOLD.toString(), 5000L);
			assertEquals(5000L, session.getLong(PrefKey.D_COMP_DATE_THRESHOLD.toString()));
			// The global store keeps its default of 2000 while the session holds 5000.
			assertEquals(2000L, global.getLong(PrefKey.D_COMP_DATE_THRESHOLD.toString()));
		} finally {
			global.removePropertyChangeListener(globalListener);
		}
	}

	@Test
	void methodSetsStoredAsBitsAndPrunedToOneGroup() {
		// Every value from 0 to 31 survives fromInt followed by toInt.
		for (int n = 0; n < 32; n++) {
			assertEquals(n, DiffMethodUtil.toInt(DiffMethodUtil.fromInt(n)));
		}
		assertEquals(EnumSet.of(Method.SIZE, Method.DATE_MODIFIED, Method.AS_TEXT),
				DiffMethodUtil.fromInt(DiffMethodUtil.DEFAULT_METHOD));
		// Adding 64 to the bits 2 and 8 still gives only attributes and byte by byte.
		assertEquals(EnumSet.of(Method.ATTRIBUTES, Method.BYTE_BY_BYTE), DiffMethodUtil.fromInt(2 | 8 | 64));

		IPreferenceStore session = PrefUtil.createSessionPrefs(null);
		Set<Method> all = EnumSet.allOf(Method.class);
		// With content comparison off, pruning the full set keeps size, attributes and date
		// modified. With it on, only byte by byte and as text remain.
		assertEquals(EnumSet.of(Method.SIZE, Method.ATTRIBUTES, Method.DATE_MODIFIED), DiffMethodUtil.prune(all, session));
		assertFalse(DiffMethodUtil.isTextCompare(session));
		session.setValue(PrefKey.D_COMP_BY_CONTENT.toString(), true);
		assertEquals(EnumSet.of(Method.BYTE_BY_BYTE, Method.AS_TEXT), DiffMethodUtil.prune(all, session));
		// Size alone, pruned while content comparison is on, becomes as text rather than an empty
		// set.
		assertEquals(EnumSet.of(Method.AS_TEXT), DiffMethodUtil.prune(EnumSet.of(Method.SIZE), session));
		assertTrue(DiffMethodUtil.isTextCompare(session));
		session.setValue(PrefKey.D_COMP_METHOD.toString(), DiffMethodUtil.toInt(EnumSet.of(Method.BYTE_BY_BYTE)));
		// A stored method set of byte by byte alone turns text comparison off, even with content
		// comparison on.
		assertFalse(DiffMethodUtil.isTextCompare(session));
		// The method set written to the session did not reach the global store.
		assertEquals(DiffMethodUtil.DEFAULT_METHOD, global.getInt(PrefKey.D_COMP_METHOD.toString()));
	}

	@Test
	void toolTipNamesTheDifferingMethodsAndHowFarApart() {
		// No methods gives the bare word, and the time is shown only when date modified is among
		// the methods. -3,725,000 ms is 3725 s, shown as 1:02:05 with the sign dropped. Below a
		// second, the time is shown in ms.
		assertEquals("Different", DiffMethodUtil.formatForToolTip(EnumSet.noneOf(Method.class), 0));
		assertEquals("Different size", DiffMethodUtil.formatForToolTip(EnumSet.of(Method.SIZE), 5000));
		assertEquals("Different size, attributes and date modified (1:02:05 apart)",
				DiffMethodUtil.formatForToolTip(EnumSet.of(Method.DATE_MODIFIED, Method.SIZE, Method.ATTRIBUTES), -3_725_000));
		assertEquals("Different date modified (500 ms apart)",
				DiffMethodUtil.formatForToolTip(EnumSet.of(Method.DATE_MODIFIED), 500));
	}
}
