package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.script.Role;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.TextDeltaView;

/**
 * Compare with: the first pick starts the mode, a click on a second item of the same type
 * opens their comparison in a new view; Escape ends the mode, and an item of another type is not
 * taken.
 */
class CompareWithTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	@Test
	void comparesTwoPickedFilesInANewView() throws Exception {
		Path left = TestSupport.tree("a.txt=one\ntwo\n", "b.txt=one\n2\n", "sub/");
		FolderDeltaView view = TestSupport.open(left, TestSupport.tree());

		// Escape ends the mode: the second click opens nothing
		pick(view, "a.txt", "b.txt", true);
		assertSame(view, OpenSelectedTest.newest());
		// a folder is not compared with a file
		pick(view, "a.txt", "sub", false);
		assertSame(view, OpenSelectedTest.newest());
		TestSupport.run(() -> view.treeView(Role.REF).tree().notifyListeners(SWT.KeyDown, escape()));

		pick(view, "a.txt", "b.txt", false);
		DeltaView text = OpenSelectedTest.newest();
		assertEquals(TextDeltaView.class, text.getClass());
		assertEquals(left.resolve("a.txt").toString(), text.getInput().uriInfo(Role.REF).uri());
		assertEquals(left.resolve("b.txt").toString(), text.getInput().uriInfo(Role.ONE).uri());
		assertEquals("one\n2\n", TestSupport.ui(() -> ((StyledText) text.contentArea(Role.ONE).scrollable()).getText()));
	}

	/**
	 * While the second item is picked, a right-click shows the pick menu, not the comparison's
	 * context menu; its "Compare with" opens the comparison, and the tree has its own menu again.
	 */
	@Test
	void pickModeHasItsOwnContextMenu() throws Exception {
		FolderDeltaView view = TestSupport.open(TestSupport.tree("a.txt=1", "b.txt=2"), TestSupport.tree());
		Canvas tree = TestSupport.ui(() -> view.treeView(Role.REF).tree());
		Menu[] shown = new Menu[1];
		Listener onShow = e -> shown[0] = (Menu) e.widget;
		TestSupport.run(() -> {
			TestSupport.node(view, "a.txt").setSelected(true, false);
			view.controller().getAction("com.garmedor.structure.compareTo").run();
			TestSupport.display().addFilter(SWT.Show, onShow);
			tree.notifyListeners(SWT.MenuDetect, new Event());
		});
		TestSupport.sleep(500);
		TestSupport.run(() -> TestSupport.display().removeFilter(SWT.Show, onShow));
		assertNull(shown[0]);

		TestSupport.run(() -> TestSupport.node(view, "b.txt").setSelected(true, false));
		Menu pick = TestSupport.ui(tree::getMenu);
		Menu menu = Widgets.menuShownBy(() -> pick.setVisible(true));
		TestSupport.run(() -> {
			MenuItem compare = Widgets.item(menu, "Compare with \"a.txt\"");
			menu.setVisible(false);
			Widgets.click(compare);
		});
		assertEquals(TestSupport.ui(() -> view.getInput().uriInfo(Role.REF).uri()) + "/b.txt",
				OpenSelectedTest.newest().getInput().uriInfo(Role.ONE).uri());
		assertNull(TestSupport.ui(tree::getMenu));
	}

	/**
	 * Runs "compare with" on the first node, then selects the second and clicks below the rows of
	 * the tree (a click on no row keeps the selection), optionally pressing Escape in between.
	 */
	private static void pick(FolderDeltaView view, String first, String second, boolean escape) {
		TestSupport.run(() -> {
			TestSupport.node(view, first).setSelected(true, false);
			view.controller().getAction("com.garmedor.structure.compareTo").run();
			Canvas tree = view.treeView(Role.REF).tree();
			if (escape) {
				tree.notifyListeners(SWT.KeyDown, escape());
			}
			TestSupport.node(view, second).setSelected(true, false);
			Event click = new Event();
			click.button = 1;
			click.count = 1;
			click.y = tree.getClientArea().height - 1;
			tree.notifyListeners(SWT.MouseDown, click);
		});
	}

	private static Event escape() {
		Event event = new Event();
		event.character = SWT.ESC;
		event.keyCode = SWT.ESC;
		return event;
	}
}
