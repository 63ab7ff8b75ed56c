package com.garmedor.tests;

import static com.garmedor.tests.TestSupport.run;
import static com.garmedor.tests.TestSupport.ui;
import static com.garmedor.tests.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.garmedor.App;
import com.garmedor.Capability;
import com.garmedor.DocType;
import com.garmedor.IStructElement;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.IFolderFilter;
import com.garmedor.script.Role;
import com.garmedor.structure.AlignFilter;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.ui.FolderDeltaView;

/**
 * Folder filters: the defaults registered at start, the filter table drop-down, the
 * exclude actions of the context menu, and the filters preference page with its editors.
 */
class FolderFiltersTest {

	private final List<IFilter> saved = new ArrayList<>();
	private final Map<IFilter, Boolean> savedOn = new IdentityHashMap<>();

	/** The default folder filters, which every comparison of the program shares. */
	static IFilters defaults() {
		return App.instance().filterBoss().getDefaultFilters(DocType.FOLDER);
	}

	@BeforeEach
	void saveFilters() {
		saved.addAll(defaults().getAllAsList());
		saved.forEach(filter -> savedOn.put(filter, filter.isEnabled()));
	}

	@AfterEach
	void restoreFilters() {
		TestSupport.closeAll();
		run(() -> {
			IFilters filters = defaults();
			while (filters.getCount() > 0) {
				filters.remove(0);
			}
			filters.addAll(saved);
			saved.forEach(filter -> filter.setEnabled(savedOn.get(filter)));
		});
	}

	@Test
	void dropdownAndExcludeActions() throws Exception {
		Path a = TestSupport.tree("x.txt=hi", "y.bak=1", "sub/z.c=2", "sub/w.c=2", "sub/Makefile=m", ".git/HEAD=q");
		Path b = TestSupport.tree("x.txt=ho", "sub/z.c=33", "sub/w.c=2", "sub/Makefile=m");
		TestSupport.open(); // an empty comparison, which hears of the filters too
		FolderDeltaView view = TestSupport.open(a, b);
		// StructPlugin's defaults: folders like .git excluded, the "*.bak" filter off
		Widgets.waitShown(view, Role.REF, "sub", "Makefile", "w.c", "z.c", "x.txt", "y.bak");

		run(() -> Widgets.check(dropdown(view), "*.bak", true));
		Widgets.waitShown(view, Role.REF, "sub", "Makefile", "w.c", "z.c", "x.txt");
		// a name without extension is offered no exclusion by extension
		assertEquals(List.of("Exclude \"sub/Makefile\"", "Exclude \"Makefile\""), excludeItems(view, "sub/Makefile"));
		// exclude by path, name and extension from the context menu of the selected item
		exclude(view, "sub/z.c", "Exclude \"sub/z.c\"");
		Widgets.waitShown(view, Role.REF, "sub", "Makefile", "w.c", "x.txt");
		// the folder holds only identical files now
		waitUntil("sub the same", () -> TestSupport.node(view, "sub").isSame());
		exclude(view, "x.txt", "Exclude *.txt");
		Widgets.waitShown(view, Role.REF, "sub", "Makefile", "w.c");
		exclude(view, "sub", "Exclude \"sub\"");
		Widgets.waitShown(view, Role.REF);
		// with the include-all filter off no inclusion filter is left: the alert tells
		Table table = ui(() -> dropdown(view));
		run(() -> Widgets.check(table, "*", false));
		waitUntil("the alert", () -> noInclusionAlert(view));
		run(() -> Widgets.check(table, "*", true));
		waitUntil("no alert", () -> !noInclusionAlert(view));

		assertEquals(List.of("sub/z.c Files", "*.txt Files", "sub Folders"), folderFilters().subList(4, 7));
	}

	static List<String> folderFilters() {
		List<String> expressions = new ArrayList<>();
		for (IFilter filter : defaults().getAllAsList()) {
			if (filter instanceof IFolderFilter folderFilter) {
				expressions.add(folderFilter.getDisplayExpression() + " " + folderFilter.target());
			}
		}
		return expressions;
	}

	/** The filter table the arrow of the Filters tool item drops down. */
	private static Table dropdown(FolderDeltaView view) {
		Widgets.click(Widgets.toolItem(view, "Filters"), SWT.ARROW);
		return Widgets.one(Widgets.shell(""), Table.class, t -> true);
	}

	private static boolean noInclusionAlert(FolderDeltaView view) {
		return ui(() -> !Widgets.all(view, Label.class,
				l -> l.isVisible() && l.getText().equals(StructMsg.FolderAlerts_noIncFilters)).isEmpty());
	}

	/** Selects the item and opens the tree's context menu. */
	private static Menu contextMenu(FolderDeltaView view, String path) {
		IDiffNode node = TestSupport.node(view, path);
		return Widgets.menuShownBy(() -> {
			TestSupport.model(view).select(node, true, false, true);
			view.treeView(Role.REF).tree().notifyListeners(SWT.MenuDetect, new Event());
		});
	}

	/** The texts of the items of Filters in the context menu of the item. */
	private static List<String> excludeItems(FolderDeltaView view, String path) {
		Menu menu = contextMenu(view, path);
		return ui(() -> {
			List<String> texts = new ArrayList<>();
			for (MenuItem item : Widgets.item(menu, "Filters").getMenu().getItems()) {
				texts.add(item.getText());
			}
			menu.setVisible(false);
			return texts;
		});
	}

	/** Selects the item, opens the tree's context menu and runs the item of Filters. */
	private static void exclude(FolderDeltaView view, String path, String itemText) {
		Menu menu = contextMenu(view, path);
		run(() -> {
			MenuItem item = Widgets.item(Widgets.item(menu, "Filters").getMenu(), itemText);
			menu.setVisible(false);
			Widgets.click(item);
		});
	}

	@Test
	void preferencePage() throws Exception {
		Path a = TestSupport.tree("x.txt=hi", "y.c=1");
		FolderDeltaView view = TestSupport.open(a, TestSupport.tree("x.txt=ho"));
		// a click on the Filters tool item opens the settings of the comparison on the filters page
		Widgets.clickLater(ui(() -> Widgets.toolItem(view, "Filters")));
		Shell settings = Widgets.waitForShell("Settings");
		Table table = ui(() -> Widgets.one(settings, Table.class, t -> true));

		Menu newMenu = Widgets.menuShownBy(() -> Widgets.click(Widgets.toolItem(settings, "New")));
		// align filters need a licence: the entry names the edition and is not offered
		run(() -> {
			MenuItem align = Widgets.item(newMenu, "Align");
			assertFalse(align.getEnabled());
			assertTrue(align.getText().contains("Professional"));
			newMenu.setVisible(false);
		});
		assertFalse(Capability.ALIGN_FILTERS.isOffered());

		// the path editor sorts the patterns, also those shorter than three characters
		newFilter(newMenu, "Path", dialog -> {
			Widgets.one(dialog, Text.class, t -> true).setText("b;*.txt");
		});
		newFilter(newMenu, "Size", dialog -> {
			Spinner size = Widgets.one(dialog, Spinner.class, s -> true);
			size.setSelection(7);
			size.notifyListeners(SWT.Selection, new Event());
		});
		newFilter(newMenu, "Time", dialog -> {
			Widgets.one(dialog, Spinner.class, s -> true).setSelection(3);
		});
		newFilter(newMenu, "Attribute", dialog -> {
			Combo attribute = Widgets.all(dialog, Combo.class, c -> true).get(1);
			attribute.select(1);
		});
		assertEquals(List.of("*.txt;b", "Larger than 7 bytes", "Older than 3 h ago", "Read-only"),
				ui(() -> Widgets.column(table, 0)).subList(4, 8));
		// edit keeps the place, up and down move, delete removes; the first filter stays fixed
		run(() -> Widgets.select(table, "*.txt;b"));
		Widgets.clickLater(ui(() -> Widgets.toolItem(settings, "Edit...")));
		Shell edit = Widgets.waitForShell("Edit Filter");
		run(() -> {
			Widgets.one(edit, Text.class, t -> t.getText().equals("*.txt;b")).setText("x.*");
			Widgets.click(Widgets.button(edit, "OK"));
		});
		waitUntil("the dialog closed", () -> Widgets.shell("Edit Filter") == null);
		run(() -> {
			assertEquals("x.*", table.getItem(4).getText(0));
			Widgets.click(Widgets.toolItem(settings, "Up"));
			assertEquals("x.*", table.getItem(3).getText(0));
			Widgets.click(Widgets.toolItem(settings, "Down"));
			Widgets.click(Widgets.toolItem(settings, "Down"));
			assertEquals("x.*", table.getItem(5).getText(0));
			Widgets.select(table, "Read-only");
			Widgets.click(Widgets.toolItem(settings, "Delete"));
			assertEquals(7, table.getItemCount());
			Widgets.select(table, "*");
			assertFalse(Widgets.toolItem(settings, "Delete").getEnabled());
			Widgets.click(Widgets.button(settings, "Apply and Close"));
		});
		Widgets.waitShown(view, Role.REF, "y.c");
		assertEquals(List.of("Larger than 7 bytes Files", "x.* Files and folders", "Older than 3 h ago Files"),
				folderFilters().subList(4, 7));

		// Restore Defaults brings back the filters StructPlugin registered (those the test began
		// with), each on or off as then
		Widgets.clickLater(ui(() -> Widgets.toolItem(view, "Filters")));
		Shell again = Widgets.waitForShell("Settings");
		int rows = ui(() -> {
			Table filters = Widgets.one(again, Table.class, t -> true);
			Widgets.check(filters, "*.bak", true);
			Widgets.click(Widgets.button(again, "Restore Defaults"));
			int count = filters.getItemCount();
			Widgets.click(Widgets.button(again, "Apply and Close"));
			return count;
		});
		assertEquals(4, rows);
		Widgets.waitShown(view, Role.REF, "x.txt", "y.c");
		assertEquals(saved, defaults().getAllAsList());
		saved.forEach(filter -> assertEquals(savedOn.get(filter), filter.isEnabled()));
	}

	private static void newFilter(Menu newMenu, String type, Consumer<Shell> edit) {
		Widgets.clickLater(ui(() -> Widgets.item(newMenu, type)));
		Shell dialog = Widgets.waitForShell("New Filter");
		run(() -> {
			edit.accept(dialog);
			Widgets.click(Widgets.button(dialog, "OK"));
		});
		waitUntil("the dialog closed", () -> Widgets.shell("New Filter") == null);
	}

	/**
	 * Align filters need a licence the program lacks (the New menu does not offer them); behind
	 * that check, an align filter in the comparison's filters pairs differently named entries of
	 * a three-way comparison, each entry once, and its editor changes the pairing.
	 */
	@Test
	void alignFilters() throws Exception {
		assertFalse(Capability.ALIGN_FILTERS.isOffered());
		Path one = TestSupport.tree("a.txt=1", "b.txt=2", "k.txt=3", "m.txt=4", "z.log=5");
		Path two = TestSupport.tree("b.md=6", "c.txt=7");
		Path ref = TestSupport.tree("k.txt=8", "x.log=9", "y.log=10", "z.log=11");
		FolderDeltaView view = TestSupport.open(one, two, ref);
		run(() -> defaults().add(new AlignFilter("*.log", "*.txt", false, false, "", true, "align")));
		Widgets.waitEquals(List.of(". . b.md", ". z.log .", "k.txt k.txt .", "x.log a.txt c.txt", "y.log b.txt .",
				"z.log m.txt ."), () -> pairs(view));

		Widgets.clickLater(ui(() -> Widgets.toolItem(view, "Filters")));
		Shell settings = Widgets.waitForShell("Settings");
		run(() -> Widgets.select(Widgets.one(settings, Table.class, t -> true), "*.log"));
		Widgets.clickLater(ui(() -> Widgets.toolItem(settings, "Edit...")));
		Shell edit = Widgets.waitForShell("Edit Filter");
		run(() -> {
			Widgets.one(edit, Text.class, t -> t.getText().equals("*.txt")).setText("a.*");
			Widgets.click(Widgets.button(edit, "OK"));
		});
		waitUntil("the dialog closed", () -> Widgets.shell("Edit Filter") == null);
		run(() -> Widgets.click(Widgets.button(settings, "Apply and Close")));
		Widgets.waitEquals(List.of(". . b.md", ". . c.txt", ". b.txt .", ". m.txt .", "k.txt k.txt .", "x.log a.txt .",
				"y.log . .", "z.log z.log ."), () -> pairs(view));
	}

	/** The names of each top node (REF, ONE, TWO; "." for none), sorted. */
	private static List<String> pairs(FolderDeltaView view) {
		List<String> pairs = new ArrayList<>();
		for (IDiffNode node : TestSupport.model(view).getRoot().getChildren(true)) {
			StringBuilder names = new StringBuilder();
			for (Role role : List.of(Role.REF, Role.ONE, Role.TWO)) {
				IStructElement element = node.getElement(role);
				names.append(role == Role.REF ? "" : " ")
						.append(StructDeltaModel.isNullElement(element) ? "." : element.getName());
			}
			pairs.add(names.toString());
		}
		Collections.sort(pairs);
		return pairs;
	}
}
