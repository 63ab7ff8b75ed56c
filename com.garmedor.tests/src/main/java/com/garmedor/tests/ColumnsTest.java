package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeColumn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.StructProperty;
import com.garmedor.script.Role;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.structure.internal.ui.FolderPrefsExpandable;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.garmedor.structure.ui.ColumnType;

/**
 * The columns: a header click sorts (a second click reverses, a new comparison keeps the
 * sort, a folder sorts by its size), folders come first or not (also in a new comparison in the
 * view), and the header menu shows and hides columns, with the alert that extended information is
 * not collected.
 */
class ColumnsTest {

	private static final List<PrefKey> KEYS = List.of(PrefKey.D_SORT_COLUMN, PrefKey.D_SORT_UP,
			PrefKey.D_LIST_FOLDERS_FIRST, PrefKey.D_SHOW_OWNER_COLUMN);

	@AfterEach
	void close() {
		TestSupport.closeAll();
		IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
		KEYS.forEach(key -> prefs.setToDefault(key.toString()));
	}

	/** The REF names of the rows shown, top to bottom. */
	private static List<String> names(FolderDeltaView view) {
		return TestSupport.model(view).getViewableSnapshot().stream().map(n -> n.getElement(Role.REF).getName()).toList();
	}

	/** Waits until the rows are shown in the order of the names. */
	private static void assertNames(FolderDeltaView view, String... expected) {
		try {
			TestSupport.waitUntil("the order", () -> List.of(expected).equals(names(view)));
		} catch (AssertionError e) {
			assertEquals(List.of(expected), names(view));
		}
	}

	/** Clicks the header of the REF column of the type, as the user does. */
	private static void click(FolderDeltaView view, ColumnType type) {
		TestSupport.sleep(400); // the header takes a second click on the column within 300 ms for the same one
		TestSupport.run(() -> view.columnBoss(Role.REF).getColumn(Role.REF, type).notifyListeners(SWT.Selection, new Event()));
	}

	private static void foldersFirst(boolean first) {
		TestSupport.run(() -> PrefUtil.getGlobalPrefs().setValue(PrefKey.D_LIST_FOLDERS_FIRST.toString(), first));
	}

	@Test
	void headerSortsFoldersFirstAndShowsColumns() throws Exception {
		String[] files = { "a.txt=333", "b/x.txt=4444", "c.txt=1", "d.txt=22" };
		Path left = TestSupport.tree(files);
		Path right = TestSupport.tree(files);
		FolderDeltaView view = TestSupport.open(left, right);
		assertNames(view, "b", "a.txt", "c.txt", "d.txt");
		click(view, ColumnType.EXPAND);
		assertNames(view, "b", "d.txt", "c.txt", "a.txt");
		click(view, ColumnType.EXPAND);
		assertNames(view, "b", "a.txt", "c.txt", "d.txt");
		foldersFirst(false); // the folder among the files, the sort direction kept
		assertNames(view, "a.txt", "b", "c.txt", "d.txt");
		// so in a new comparison in the view: Content in the dashboard's Settings
		StructDeltaModel model = TestSupport.model(view);
		TestSupport.run(() -> Widgets.click(Widgets.button(Widgets.one(view, FolderPrefsExpandable.class, e -> true), "Content")));
		TestSupport.waitUntil("the new comparison", () -> TestSupport.model(view) != model);
		TestSupport.waitForComparison(view);
		assertNames(view, "a.txt", "b", "c.txt", "d.txt");
		foldersFirst(true);
		assertNames(view, "b", "a.txt", "c.txt", "d.txt");
		click(view, ColumnType.SIZE);
		TestSupport.waitUntil("the sort by size", () -> names(view).get(2).equals("d.txt")); // 2 bytes, between 1 and 3
		foldersFirst(false); // the folder by its size (4 bytes), known once it is compared
		assertNames(view, "b", "a.txt", "d.txt", "c.txt");
		List<String> bySize = names(view);

		FolderDeltaView again = TestSupport.open(left, right);
		assertEquals(bySize, names(again));
		TreeView tree = again.treeView(Role.REF);
		TestSupport.run(() -> assertEquals(ColumnType.SIZE,
				again.columnBoss(Role.REF).getColumnType(tree.header().indexOf(tree.getSortColumn()))));


		TestSupport.run(() -> {
			assertNull(again.controller().alerts().service().getAlert("COLLECT_INFO_EX"));
			Menu menu = tree.header().getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			MenuItem owner = Stream.of(menu.getItems())
					.filter(i -> i.getText().contains(StructProperty.OWNER.displayName())).findFirst().orElseThrow();
			owner.setSelection(true);
			owner.notifyListeners(SWT.Selection, new Event());
			menu.notifyListeners(SWT.Hide, new Event());
			for (Role role : again.roles()) {
				TreeColumn column = again.columnBoss(role).getColumn(role, ColumnType.OWNER);
				assertTrue(column.getWidth() > 0, role.toString());
			}
			assertNotNull(again.controller().alerts().service().getAlert("COLLECT_INFO_EX"));
		});
	}
}
