/*
 * Checks that the Show drop-down filters comparison rows by kind. same.txt has equal times on both
 * sides, newer.txt is later on the ONE side and older.txt earlier, and each side has one file of
 * its own. Unticking a kind must remove just its rows. Since the ticks carry over to the next
 * comparison, a second view is opened to check it starts filtered, and the after-each hook reticks
 * every kind.
 */
package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.structure.internal.ui.FolderDeltaView;

/**
 * Show or hide the same, added, deleted, newer and older items from the Show drop-down.
 */
class ShowTest {

	/**
	 * Ids of the five per-kind actions the hook restores; all must be ticked for every row to
	 * show.
	 */
	private static final String[] SHOW = { "showSame", "showAdded", "showDeleted", "showNewer", "showOlder" };

	/**
	 * Held in a field so the after-each hook can reach the controller of the view the test opened.
	 */
	private FolderDeltaView view;

	/** Shows every kind again: the choice is kept in the settings the other tests start with. */
	@AfterEach
	void close() {
		TestSupport.run(() -> {
			for (String id : SHOW) {
				IAction action = view.controller().getAction(id);
				// Only unticked actions are changed; run follows setChecked so the action applies
				// the new state.
				if (!action.isChecked()) {
					action.setChecked(true);
					action.run();
				}
			}
		});
		TestSupport.closeAll();
	}

	/** Ticks or unticks the kind in the Show drop-down as the user does. */
	private void toggle(String actionId) {
		TestSupport.run(() -> {
			// Running showNodes with an event opens the drop-down. Its entry is then found as a
			// check button whose text equals the action's text.
			view.controller().getAction("showNodes").runWithEvent(new Event());
			IAction action = view.controller().getAction(actionId);
			Button button = null;
			for (Shell shell : TestSupport.display().getShells()) {
				for (Control control : shell.getChildren()) {
					// Only the direct children of each shell are searched, and a later match
					// replaces an earlier one.
					if (control instanceof Button b && !b.isDisposed() && b.getText().equals(action.getText())) {
						button = b;
					}
				}
			}
			assertTrue(button != null && (button.getStyle() & SWT.CHECK) != 0, actionId);
			// setSelection sends no event, so the Selection event is sent by hand. Disposing the
			// shell closes the drop-down, so the next toggle opens a fresh one.
			button.setSelection(!button.getSelection());
			button.notifyListeners(SWT.Selection, new Event());
			button.getShell().dispose();
		});
	}

	@Test
	void showsOnlyTheChosenKinds() throws Exception {
		Path ref = TestSupport.tree("same.txt=s", "newer.txt=aa", "older.txt=aa", "onlyleft.txt=x");
		Path one = TestSupport.tree("same.txt=s", "newer.txt=bbb", "older.txt=bbb", "onlyright.txt=y");
		FileTime early = FileTime.fromMillis(1_600_000_000_000L);
		FileTime late = FileTime.fromMillis(1_700_000_000_000L);
		for (Path root : new Path[] { ref, one }) {
			Files.setLastModifiedTime(root.resolve("same.txt"), early);
			// On the ONE side newer.txt gets the later time and older.txt the earlier one;
			// same.txt is early on both sides.
			Files.setLastModifiedTime(root.resolve("newer.txt"), root == ref ? early : late);
			Files.setLastModifiedTime(root.resolve("older.txt"), root == ref ? late : early);
		}
		view = TestSupport.open(ref, one);
		Probe.rowsAre(view, List.of("newer.txt", "older.txt", "onlyleft.txt", "onlyright.txt", "same.txt"));
		toggle("showNewer");
		Probe.rowsAre(view, List.of("older.txt", "onlyleft.txt", "onlyright.txt", "same.txt"));
		toggle("showOlder");
		Probe.rowsAre(view, List.of("onlyleft.txt", "onlyright.txt", "same.txt"));
		toggle("showNewer");
		// Newer and older are ticked again before same.txt is hidden, so only same.txt leaves.
		toggle("showOlder");
		toggle("showSame");
		Probe.rowsAre(view, List.of("newer.txt", "older.txt", "onlyleft.txt", "onlyright.txt"));
		toggle("showAdded");
		Probe.rowsAre(view, List.of("newer.txt", "older.txt", "onlyleft.txt"));
		toggle("showDeleted");
		Probe.rowsAre(view, List.of("newer.txt", "older.txt"));
		// The choice is kept: the next comparison starts with it, and the drop-down acts on it.
		FolderDeltaView next = TestSupport.open(ref, one);
		Probe.rowsAre(next, List.of("newer.txt", "older.txt"));
		toggle("showSame");
		Probe.rowsAre(next, List.of("newer.txt", "older.txt", "same.txt"));
		Probe.rowsAre(view, List.of("newer.txt", "older.txt"));
	}
}
