/*
 * Drives the comparison view's navigation actions through its DeltaActionController on the UI
 * thread and checks which nodes each step selects. The go helper refreshes enablement, asserts
 * that the action is enabled, runs it with an empty event and returns the names of the selection.
 * The two-way test pads both trees with 40 equal files, collapses the root and steps through
 * differences, including one step made through the workbench's Next command. The three-way test
 * compares two sides against a common base tree and steps between conflicts.
 */
package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.script.Role;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.ui.DeltaActionController;

/**
 * Next and previous difference (tool bar buttons and the Next/Previous keys' commands), next
 * and previous conflict in a three-way comparison.
 */
class NavigateTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	/**
	 * updateActions must run first, since enablement depends on the current selection; the action
	 * id doubles as the assertion message when an action is disabled.
	 */
	private static List<String> go(FolderDeltaView view, String actionId) {
		return TestSupport.ui(() -> {
			view.controller().updateActions();
			IAction action = view.controller().getAction(actionId);
			assertTrue(action.isEnabled(), actionId);
			action.runWithEvent(new Event());
			return Probe.names(view.deltaModel().getSelected());
		});
	}

	@Test
	void goesToTheNextAndPreviousDifference() throws Exception {
		// Builds s100.txt to s139.txt, identical on both sides, so they add 40 rows without adding
		// any difference.
		String[] many = IntStream.range(0, 40).mapToObj(i -> "s" + (100 + i) + ".txt=s").toArray(String[]::new);
		FolderDeltaView view = TestSupport.open(
				TestSupport.tree(Stream.concat(Stream.of("same.txt=s", "changed.txt=one", "onlyleft.txt=x", "sub/a.txt=s",
						"sub/deep/x.txt=x", "zz.txt=1"), Stream.of(many)).toArray(String[]::new)),
				TestSupport.tree(Stream.concat(Stream.of("same.txt=s", "changed.txt=two2", "onlyright.txt=y", "sub/a.txt=tt",
						"sub/new.txt=u", "sub/deep/x.txt=x", "zz.txt=22"), Stream.of(many)).toArray(String[]::new)));
		DeltaActionController controller = view.controller();
		// the shared scroll bar reaches the last row, below the folders the comparison expanded
		TestSupport.run(() -> {
			ScrollBar bar = view.commonScrollBar();
			// Setting the selection alone sends no event, so a Selection is sent by hand for the
			// view to scroll its trees to the bottom.
			bar.setSelection(bar.getMaximum());
			bar.notifyListeners(SWT.Selection, new Event());
			assertTrue(view.treeView(Role.REF).isNodeVisible(TestSupport.node(view, "zz.txt"), false));
		});
		TestSupport.run(() -> {
			assertNotNull(Probe.toolItem(view, controller.getAction("gotoNextDelta")));
			assertNotNull(Probe.toolItem(view, controller.getAction("gotoPreviousDelta")));
			// A two-way comparison has no conflicts, so the next-conflict button is absent from
			// the tool bar.
			assertNull(Probe.toolItem(view, controller.getAction("gotoNextConflict")));
			StructDeltaModel.setExpanded(view.deltaModel().getRoot(), false);
		});
		// Same files and folders are passed over; collapsed folders open on the way.
		assertEquals(List.of("a.txt"), go(view, "gotoNextDelta"));
		assertTrue(TestSupport.ui(() -> TestSupport.node(view, "sub").isExpanded()));
		assertEquals(List.of("new.txt"), go(view, "gotoNextDelta"));
		assertEquals(List.of("a.txt"), go(view, "gotoPreviousDelta"));
		TestSupport.run(() -> {
			// The Next key's command is run through the handler service and lands on the same
			// step; its checked exception is rethrown unchecked because the lambda can't throw it.
			IHandlerService handlers = TestSupport.page().getWorkbenchWindow().getService(IHandlerService.class);
			try {
				handlers.executeCommand("org.eclipse.ui.navigate.next", null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			assertEquals(List.of("new.txt"), Probe.names(view.deltaModel().getSelected()));
		});
		assertEquals(List.of("changed.txt"), go(view, "gotoNextDelta"));
		assertEquals(List.of("onlyleft.txt"), go(view, "gotoNextDelta"));
		assertEquals(List.of("onlyright.txt"), go(view, "gotoNextDelta"));
		// A difference below the rows in view is scrolled into view.
		assertEquals(List.of("zz.txt"), go(view, "gotoNextDelta"));
		assertTrue(TestSupport.ui(() -> view.treeView(Role.REF).isNodeVisible(TestSupport.node(view, "zz.txt"), false)));
		// zz.txt is the last difference, so next is disabled there.
		TestSupport.run(() -> {
			controller.updateActions();
			assertFalse(controller.getAction("gotoNextDelta").isEnabled());
		});
	}

	@Test
	void goesToTheNextAndPreviousConflict() throws Exception {
		// The third tree is the base: both.txt and z.txt changed on both sides (conflicts),
		// one.txt changed only in the first and sub/c.txt only in the second, and a.txt is equal
		// everywhere.
		FolderDeltaView view = TestSupport.open(
				TestSupport.tree("a.txt=1", "both.txt=base1", "one.txt=base11", "sub/c.txt=base", "z.txt=base22"),
				TestSupport.tree("a.txt=1", "both.txt=base222", "one.txt=base", "sub/c.txt=bas", "z.txt=base333"),
				TestSupport.tree("a.txt=1", "both.txt=base", "one.txt=base", "sub/c.txt=base", "z.txt=base"));
		DeltaActionController controller = view.controller();
		TestSupport.run(() -> assertNotNull(Probe.toolItem(view, controller.getAction("gotoNextConflict"))));
		assertEquals(List.of("both.txt"), go(view, "gotoNextConflict"));
		assertEquals(List.of("z.txt"), go(view, "gotoNextConflict"));
		TestSupport.run(() -> {
			controller.updateActions();
			assertFalse(controller.getAction("gotoNextConflict").isEnabled());
		});
		// From both.txt, next difference stops at one.txt, a change on one side only, which
		// conflict navigation passed over.
		assertEquals(List.of("both.txt"), go(view, "gotoPreviousConflict"));
		assertEquals(List.of("one.txt"), go(view, "gotoNextDelta"));
	}
}
