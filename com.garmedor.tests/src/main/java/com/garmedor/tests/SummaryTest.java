package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.script.Role;
import com.garmedor.structure.internal.ui.FolderDeltaView;

/**
 * The comparison summary from the tree's context menu: the count of each kind of
 * difference, then for each kind the files (count and size) and folders of each side.
 */
class SummaryTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	@Test
	void showsTheCountsOfTheComparison() throws Exception {
		Path left = TestSupport.tree("a.txt=a", "b.txt=bb", "c.txt=c", "d/e.txt=eee", "g/");
		Path right = TestSupport.tree("a.txt=a", "c.txt=cc", "f.txt=ffff", "h/");
		FolderDeltaView view = TestSupport.open(left, right);
		Menu menu = Widgets.menuShownBy(() -> view.treeView(Role.REF).tree().notifyListeners(SWT.MenuDetect, new Event()));
		TestSupport.run(() -> {
			MenuItem item = Widgets.item(menu, "Comparison Summary");
			// clicked before the hidden menu is disposed
			Widgets.clickLater(item);
			menu.setVisible(false);
		});
		Shell dialog = Widgets.waitForShell("Folder Summary");
		List<List<String>> tables = TestSupport.ui(() -> {
			List<List<String>> texts = new ArrayList<>();
			for (Table table : Widgets.all(dialog, Table.class, t -> true)) {
				texts.add(rows(table));
			}
			return texts;
		});

		assertEquals(List.of(List.of(" | Deleted | Added | Changed | Conflicts", "Files | 2 | 1 | 1 | 0"),
				kind(side("Left", 2, "5 B", 2)),
				kind(side("Right", 1, "4 B", 1)),
				kind(side("Left", 1, "1 B", 0), side("Right", 1, "2 B", 0))), tables);
		// each kind's table is named; a side or a kind with nothing in it has no rows
		for (String kind : new String[] { "Deleted", "Added", "Changed" }) {
			assertTrue(TestSupport.ui(() -> Gui.showsText(dialog, kind)), kind);
		}
		Gui.press(dialog, "Close");
	}

	/** The table of a kind: its header, then the rows of each side. */
	@SafeVarargs
	private static List<String> kind(List<String>... sides) {
		List<String> rows = new ArrayList<>(List.of(" | Files | Folders")); //$NON-NLS-1$
		for (List<String> side : sides) {
			rows.addAll(side);
		}
		return rows;
	}

	/** The row of a side, "files (size)" and folders, with its count and size rows under it. */
	private static List<String> side(String name, int files, String size, int folders) {
		return List.of(name + " | " + files + " (" + size + ") | " + folders, //$NON-NLS-1$ //$NON-NLS-2$
				"    Count | " + files + " | " + folders, //$NON-NLS-1$ //$NON-NLS-2$
				"    Size | " + size + " | "); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The header and the rows of the table, their cells joined by " | ". */
	private static List<String> rows(Table table) {
		List<String> rows = new ArrayList<>();
		List<String> header = new ArrayList<>();
		for (TableColumn column : table.getColumns()) {
			header.add(column.getText());
		}
		rows.add(String.join(" | ", header)); //$NON-NLS-1$
		for (TableItem item : table.getItems()) {
			List<String> cells = new ArrayList<>();
			for (int colIx = 0; colIx < table.getColumnCount(); colIx++) {
				cells.add(item.getText(colIx));
			}
			rows.add(String.join(" | ", cells)); //$NON-NLS-1$
		}
		return rows;
	}
}
