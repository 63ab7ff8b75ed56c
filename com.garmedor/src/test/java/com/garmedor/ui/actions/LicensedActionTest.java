package com.garmedor.ui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.junit.jupiter.api.Test;

import com.garmedor.Addon;
import com.garmedor.Capability;

/**
 * The texts of a LicensedAction in the unlicensed program: the bundle's label and tool tip carry
 * the suffix naming the editions that include the action; an unrestricted action has none.
 */
class LicensedActionTest {

	private static final ResourceBundle BUNDLE = new ListResourceBundle() {
		@Override
		protected Object[][] getContents() {
			return new Object[][] { { "Copy.label", "&Copy" }, { "Copy.tooltip", "Copies the selection" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	};

	@Test
	void theLabelNamesTheEditionsThatIncludeTheAction() {
		LicensedAction fileOps = new LicensedAction("p", BUNDLE, "Copy.", IAction.AS_PUSH_BUTTON, Capability.FOLDER_FILE_OPS);
		assertEquals("&Copy (Standard and Professional editions)", fileOps.getText());
		LicensedAction pro = new LicensedAction("p", BUNDLE, "Copy.", IAction.AS_PUSH_BUTTON,
				EnumSet.of(Addon.Edition.PROFESSIONAL));
		assertEquals("&Copy (Professional edition)", pro.getText());
		assertEquals("Copies the selection (Professional edition)", pro.getToolTipText());
		LicensedAction free = new LicensedAction("p", BUNDLE, "Copy.", IAction.AS_PUSH_BUTTON);
		assertEquals("&Copy", free.getText());
		assertEquals("Copies the selection", free.getToolTipText());
	}
}
