package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.ui.DeltaActionController;

/**
 * Expand and collapse all, differences and in the selection, from the tool bar's Expand
 * button and its drop-down.
 */
class ExpandTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	/** Which of sub, sub/deep, sub/deep/inner and other are expanded. */
	private static String expanded(FolderDeltaView view) {
		StringBuilder state = new StringBuilder();
		for (String path : new String[] { "sub", "sub/deep", "sub/deep/inner", "other" }) {
			state.append(TestSupport.node(view, path).isExpanded() ? '+' : '-');
		}
		return state.toString();
	}

	/** Chooses the item of the Expand drop-down as the user does. */
	private static void choose(FolderDeltaView view, int itemIx, String actionId) {
		Menu menu = view.controller().getAction("expandNodes").getMenuCreator().getMenu(view);
		MenuItem item = menu.getItem(itemIx);
		assertEquals(actionId, ((ActionContributionItem) item.getData()).getAction().getId());
		item.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void expandsAndCollapses() throws Exception {
		FolderDeltaView view = TestSupport.open(
				TestSupport.tree("sub/a.txt=s", "sub/deep/inner/x.txt=x", "other/b.txt=b", "top.txt=1"),
				TestSupport.tree("sub/a.txt=tt", "sub/deep/inner/x.txt=x", "other/b.txt=bb", "top.txt=1"));
		DeltaActionController controller = view.controller();
		TestSupport.run(() -> {
			Menu menu = controller.getAction("expandNodes").getMenuCreator().getMenu(view);
			assertEquals(4, menu.getItemCount());
			assertEquals(SWT.SEPARATOR, menu.getItem(2).getStyle() & SWT.SEPARATOR);
			choose(view, 3, "com.garmedor.structure.collapseAll");
			assertEquals("----", expanded(view));
		});
		Probe.rowsAre(view, List.of("other", "sub", "top.txt"));
		TestSupport.run(() -> {
			choose(view, 1, "com.garmedor.structure.expandAll");
			assertEquals("++++", expanded(view));
		});
		Probe.rowsAre(view, List.of("other", "b.txt", "sub", "deep", "inner", "x.txt", "a.txt", "top.txt"));
		TestSupport.run(() -> {
			// The button itself expands the differences only: the same folders stay closed.
			controller.getAction("expandNodes").runWithEvent(new Event());
			assertEquals("+--+", expanded(view));
			// In the selection: below the selected folder only.
			view.deltaModel().select(TestSupport.node(view, "sub"), true, false, true);
			run(controller, "com.garmedor.structure.collapseAllInSel");
			assertEquals("---+", expanded(view));
			run(controller, "com.garmedor.structure.expandDiffsInSel");
			assertEquals("+--+", expanded(view));
			// All in the selection opens the same folders below it too.
			run(controller, "com.garmedor.structure.expandAllInSel");
			assertEquals("++++", expanded(view));
		});
	}

	private static void run(DeltaActionController controller, String actionId) {
		controller.updateActions();
		IAction action = controller.getAction(actionId);
		assertEquals(true, action.isEnabled(), actionId);
		action.runWithEvent(new Event());
	}
}
