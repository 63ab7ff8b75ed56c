/*
 * Tests the copy-paths action of a folder comparison view. Widgets are driven on the UI thread
 * through TestSupport.run, and the result is read back from the system clipboard. The first test
 * uses two trees in which sub/b.txt exists only on the left. It moves focus between the sides and
 * checks that the enabled state follows the focused side, and that the label turns singular or
 * plural with the size of the selection. The second test presses just past the right tree's
 * columns and checks that the copied path still comes from the right side.
 */
package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.LineEndingUtil;
import com.garmedor.script.Role;
import com.garmedor.structure.internal.ui.FolderDeltaView;

/**
 * Copy the selected paths: the paths of the focused side's items of the selection go to
 * the clipboard, each followed by the preferred line ending; items missing on that side are left out.
 */
class CopyPathsTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	@Test
	void selectedPathsOfTheFocusedSideAreCopied() throws Exception {
		Path left = TestSupport.tree("a.txt=1", "sub/b.txt=2");
		Path right = TestSupport.tree("a.txt=1", "sub/");
		FolderDeltaView view = TestSupport.open(left, right);
		// The action is looked up once and reused, but its enabled state and text change only on
		// updateActions, so each change of focus below is followed by that call.
		IAction copyPaths = view.controller().getAction("com.garmedor.structure.copySelectedPaths"); //$NON-NLS-1$
		String eol = LineEndingUtil.fromPreferences();
		TestSupport.run(() -> {
			// Expanding sub shows b.txt as a row before it is selected.
			TestSupport.node(view, "sub").setExpanded(true); //$NON-NLS-1$
			TestSupport.node(view, "sub/b.txt").setSelected(true, false); //$NON-NLS-1$
		});
		TestSupport.focus(view, Role.ONE);
		TestSupport.run(() -> {
			view.controller().updateActions();
			assertFalse(copyPaths.isEnabled()); // b.txt is not on the right side
		});
		TestSupport.focus(view, Role.REF);
		TestSupport.run(() -> {
			view.controller().updateActions();
			assertTrue(copyPaths.isEnabled());
			assertEquals("Copy Path", copyPaths.getText()); //$NON-NLS-1$
			copyPaths.run();
			// One path, then one line ending, for example the left root's sub/b.txt followed by
			// eol.
			assertEquals(left.resolve("sub/b.txt") + eol, clipboard());

			// The second argument true adds a.txt to the selection and keeps sub/b.txt, so the
			// label turns plural. The right side has no b.txt, so only the right a.txt path is
			// copied.
			TestSupport.node(view, "a.txt").setSelected(true, true); //$NON-NLS-1$
		});
		TestSupport.focus(view, Role.ONE);
		TestSupport.run(() -> {
			view.controller().updateActions();
			assertEquals("Copy Paths", copyPaths.getText()); //$NON-NLS-1$
			copyPaths.run();
			assertEquals(right.resolve("a.txt") + eol, clipboard());
		});
	}

	@Test
	void aPressPastTheColumnsKeepsItsSideFocused() throws Exception {
		Path left = TestSupport.tree("a.txt=1"); //$NON-NLS-1$
		Path right = TestSupport.tree("a.txt=2"); //$NON-NLS-1$
		FolderDeltaView view = TestSupport.open(left, right);
		IAction copyPaths = view.controller().getAction("com.garmedor.structure.copySelectedPaths"); //$NON-NLS-1$
		TestSupport.run(() -> TestSupport.node(view, "a.txt").setSelected(true, false)); //$NON-NLS-1$
		TestSupport.focus(view, Role.ONE);
		TestSupport.run(() -> {
			Control tree = view.treeView(Role.ONE).tree();
			Event press = new Event();
			press.button = 1;
			// x is one pixel past the tree's width and y one pixel above its bottom, so the press
			// lands beside the columns rather than on a row.
			press.x = tree.getSize().x + 1;
			press.y = tree.getSize().y - 1;
			tree.notifyListeners(SWT.MouseDown, press);
			tree.notifyListeners(SWT.MouseUp, press);
			view.controller().updateActions();
			copyPaths.run();
			assertEquals(right.resolve("a.txt") + LineEndingUtil.fromPreferences(), clipboard()); //$NON-NLS-1$
		});
	}

	/**
	 * A new Clipboard is opened on the test display for each read and disposed in finally, so no
	 * native clipboard handle outlives the call.
	 */
	private static String clipboard() {
		Clipboard clipboard = new Clipboard(TestSupport.display());
		try {
			return (String) clipboard.getContents(TextTransfer.getInstance());
		} finally {
			clipboard.dispose();
		}
	}
}
