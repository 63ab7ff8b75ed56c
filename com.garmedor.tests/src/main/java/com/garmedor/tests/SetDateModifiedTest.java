/*
 * Drives the set-date action on a comparison where a.txt is on both sides with different times and
 * solo.txt is only on the left. The action must first show as disabled with the capability's
 * message. The test still opens its dialog by running it and picks three options in turn, waiting
 * each time for the left file's time and then for the comparison. The steps share one left tree
 * and one action, so their order matters: the last-used option depends on the date chosen in the
 * step before it.
 */
package com.garmedor.tests;

import static com.garmedor.tests.TestSupport.model;
import static com.garmedor.tests.TestSupport.node;
import static com.garmedor.tests.TestSupport.run;
import static com.garmedor.tests.TestSupport.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.Capability;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.structure.ui.actions.SetDateModifiedAction;

/**
 * Set the date modified. Unlicensed, the action is refused; behind the check, its dialog
 * copies the date from the other side, sets a chosen date and time, then sets the last used one,
 * and the node is recompared each time.
 */
class SetDateModifiedTest {

	/**
	 * Fixed time for the right a.txt, while the left copy keeps its creation time. The pair
	 * therefore starts as not the same, and the copy option has a known value to wait for.
	 */
	private static final long RIGHT_TIME = 1_500_000_000_000L;

	@AfterEach
	void closeAll() {
		TestSupport.closeAll();
	}

	@Test
	void setDateModified() throws Exception {
		Path left = TestSupport.tree("a.txt=same", "solo.txt=one-sided");
		Path right = TestSupport.tree("a.txt=same");
		Files.setLastModifiedTime(right.resolve("a.txt"), FileTime.fromMillis(RIGHT_TIME));
		FolderDeltaView view = TestSupport.open(left, right);
		SetDateModifiedAction setDate = ui(() -> (SetDateModifiedAction) view.controller().getAction("com.garmedor.structure.setDateModified"));
		run(() -> {
			model(view).select(List.of(node(view, "a.txt")), false);
			setDate.update();
		});
		// The node stays unequal because the refused action changed nothing.
		assertFalse(setDate.isEnabled());
		assertEquals(Capability.FOLDER_FILE_OPS.unavailableMessage(), setDate.getToolTipText());
		assertFalse(ui(() -> node(view, "a.txt").isSame()));

		// behind the check: copy the date from the other side
		Shell dialog = open(setDate);
		Gui.choose(dialog, StructMsg.SetDateModifiedAction_copyLastModifiedFrom);
		Gui.press(dialog, "OK");
		// The file time is polled rather than read once. The comparison wait comes next because
		// isSame is only right once the node is recompared.
		TestSupport.waitUntil("the date copied", () -> modified(left) == RIGHT_TIME);
		TestSupport.waitForComparison(view);
		assertTrue(ui(() -> node(view, "a.txt").isSame()));

		// a chosen date and time
		LocalDateTime chosen = LocalDateTime.of(2001, 2, 3, 4, 5, 6);
		// The chosen moment is converted in the system zone, since the dialog's fields hold local
		// date and time; the file should get these epoch millis.
		long chosenMillis = chosen.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		dialog = open(setDate);
		Gui.choose(dialog, StructMsg.SetDateModifiedAction_setLastModifiedTo);
		Gui.choose(dialog, StructMsg.SetDateModifiedAction_selDateTime);
		Shell shell = dialog;
		run(() -> {
			DateTime date = Gui.find(shell, DateTime.class, SWT.DATE);
			DateTime time = Gui.find(shell, DateTime.class, SWT.TIME);
			// SWT months are zero-based, so 1 is February, matching the LocalDateTime above.
			// setDate and setTime send no event, so the Selection event tells the dialog the
			// values changed.
			date.setDate(2001, 1, 3);
			time.setTime(4, 5, 6);
			date.notifyListeners(SWT.Selection, new Event());
		});
		Gui.press(dialog, "OK");
		// Compared in whole seconds, since a file system may store times more coarsely than
		// milliseconds.
		TestSupport.waitUntil("the chosen date", () -> modified(left) / 1000 == chosenMillis / 1000);
		TestSupport.waitForComparison(view);
		// The left time now differs from RIGHT_TIME, so the node is no longer the same.
		assertFalse(ui(() -> node(view, "a.txt").isSame()));

		// the last used date, after the file's date changed elsewhere
		Files.setLastModifiedTime(left.resolve("a.txt"), FileTime.fromMillis(RIGHT_TIME));
		dialog = open(setDate);
		Gui.choose(dialog, StructMsg.SetDateModifiedAction_lastLastModified);
		Gui.press(dialog, "OK");
		TestSupport.waitUntil("the last used date", () -> modified(left) / 1000 == chosenMillis / 1000);

		// an item on the focused side only has no date to copy: the dialog offers setting one
		run(() -> model(view).select(List.of(node(view, "solo.txt")), false));
		// Expected: the copy option is disabled and unselected, and the set-to option is selected.
		Shell solo = open(setDate);
		assertEquals(List.of(false, false, true), ui(() -> {
			Button copy = Gui.button(solo, StructMsg.SetDateModifiedAction_copyLastModifiedFrom);
			Button setTo = Gui.button(solo, StructMsg.SetDateModifiedAction_setLastModifiedTo);
			return List.of(copy.isEnabled(), copy.getSelection(), setTo.getSelection());
		}));
		Gui.press(solo, "Cancel");
	}

	private static Shell open(SetDateModifiedAction setDate) {
		// Queued with Gui.later rather than run in place, so the test thread can go on to find the
		// dialog by its title and drive it.
		Gui.later(setDate::run);
		return Gui.shell(StructMsg.SetDateModifiedAction_shellText);
	}

	/**
	 * Reads the left a.txt time. The checked IOException is wrapped so the method can be called
	 * from waitUntil's lambdas.
	 */
	private static long modified(Path folder) {
		try {
			return Files.getLastModifiedTime(folder.resolve("a.txt")).toMillis();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
