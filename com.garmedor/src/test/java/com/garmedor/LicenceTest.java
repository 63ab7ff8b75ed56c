/*
 * Checks the program when the edition reads as unlicensed. Each capability is presented but not
 * offered, and both of its checks throw with the text that unavailableMessage returns: one as
 * UnsupportedOperationException, one as IOException. A second test checks which edition sets count
 * as available and the suffix built for a set. It also checks that a LicensedAction tied to a
 * capability or to an edition set stays disabled even after setEnabled(true), while one with no
 * restriction is enabled.
 */
package com.garmedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.Addon.Edition;
import com.garmedor.ui.actions.LicensedAction;

import java.io.IOException;
import java.util.EnumSet;

import org.eclipse.jface.action.IAction;
import org.junit.jupiter.api.Test;

/**
 * The program runs unlicensed: every capability is presented but refused with its message, and
 * the actions behind one stay disabled.
 */
class LicenceTest {

	@Test
	void everyCapabilityIsRefusedWithItsMessage() {
		// Checked first, so a failure here names the edition rather than the first capability
		// whose assertions break.
		assertEquals(Edition.UNLICENSED, AddonInfoUtil.edition());
		for (Capability capability : Capability.values()) {
			assertFalse(capability.isOffered(), capability.toString());
			assertTrue(capability.isPresented());
			String message = capability.unavailableMessage();
			// assertThrows returns the thrown exception, so its message can be compared with the
			// text the capability reports.
			assertEquals(message, assertThrows(UnsupportedOperationException.class, capability::checkExecutable).getMessage());
			assertEquals(message, assertThrows(IOException.class, capability::checkExecutableIO).getMessage());
		}
		// The exact texts fix the wording for a capability with two editions joined by "and" and
		// for one with a single edition.
		assertEquals("This edition does not include file operations in folder comparisons,"
				+ " which comes with the Standard and Professional editions.",
				Capability.FOLDER_FILE_OPS.unavailableMessage());
		assertEquals("This edition does not include folder synchronization, which comes with the Professional edition.",
				Capability.FOLDER_SYNC.unavailableMessage());
	}

	@Test
	void onlyUnrestrictedFeaturesAreAvailable() {
		// Both an empty set and the set of every edition count as available, while Standard plus
		// Professional does not.
		assertTrue(AddonInfoUtil.isAvailable(EnumSet.noneOf(Edition.class)));
		assertTrue(AddonInfoUtil.isAvailable(EnumSet.allOf(Edition.class)));
		assertFalse(AddonInfoUtil.isAvailable(EnumSet.of(Edition.STANDARD, Edition.PROFESSIONAL)));
		assertEquals(" (Professional edition)", AddonInfoUtil.constructSuffix(EnumSet.of(Edition.PROFESSIONAL)));
		// An empty set gives an empty suffix rather than empty parentheses.
		assertEquals("", AddonInfoUtil.constructSuffix(EnumSet.noneOf(Edition.class)));

		LicensedAction sync = new LicensedAction("com.garmedor", null, "X.", IAction.AS_PUSH_BUTTON, Capability.FOLDER_SYNC);
		assertFalse(sync.isEnabled());
		// The refusal outlasts an explicit enable: the action still reads as disabled.
		sync.setEnabled(true);
		assertFalse(sync.isEnabled());
		// The refused action carries the capability's message as its tooltip.
		assertEquals(Capability.FOLDER_SYNC.unavailableMessage(), sync.getToolTipText());
		LicensedAction pro = new LicensedAction("com.garmedor", null, "X.", IAction.AS_PUSH_BUTTON, EnumSet.of(Edition.PROFESSIONAL));
		assertFalse(pro.isEnabled());
		LicensedAction plain = new LicensedAction("com.garmedor", null, "X.", IAction.AS_PUSH_BUTTON);
		assertTrue(plain.isEnabled());
	}
}
