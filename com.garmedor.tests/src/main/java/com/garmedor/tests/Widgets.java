package com.garmedor.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

import com.garmedor.script.Role;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.internal.ui.FolderDeltaView;

/**
 * Finding and working the widgets of the running program as a user would (call on the UI thread
 * unless said otherwise): controls by type and text, shells by title, menus as they are shown,
 * clicks, check boxes of tables.
 */
final class Widgets {

	private Widgets() {
	}

	/** The controls of the type under root (root included) that meet the test, in tree order. */
	static <T> List<T> all(Control root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root) && test.test(type.cast(root))) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				found.addAll(all(child, type, test));
			}
		}
		return found;
	}

	/** The first control of the type under root that meets the test; fails when none does. */
	static <T> T one(Control root, Class<T> type, Predicate<T> test) {
		List<T> found = all(root, type, test);
		if (found.isEmpty()) {
			throw new AssertionError("no " + type.getSimpleName() + " found under " + root); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return found.get(0);
	}

	/** The button whose text, without its mnemonic, is the text. */
	static Button button(Control root, String text) {
		return one(root, Button.class, b -> b.getText().replace("&", "").equals(text)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The tool item whose text, without its mnemonic, is the text. */
	static ToolItem toolItem(Control root, String text) {
		for (ToolBar bar : all(root, ToolBar.class, b -> true)) {
			for (ToolItem item : bar.getItems()) {
				if (item.getText().replace("&", "").equals(text)) { //$NON-NLS-1$ //$NON-NLS-2$
					return item;
				}
			}
		}
		throw new AssertionError("no tool item " + text); //$NON-NLS-1$
	}

	/**
	 * The visible shell whose title starts with the text, the newest first, or null; callable from
	 * any thread.
	 */
	static Shell shell(String title) {
		return TestSupport.ui(() -> {
			List<Shell> shells = new ArrayList<>();
			for (Shell shell : TestSupport.display().getShells()) {
				collect(shell, shells);
			}
			java.util.Collections.reverse(shells);
			for (Shell shell : shells) {
				if (shell.isVisible() && shell.getText().startsWith(title)) {
					return shell;
				}
			}
			return null;
		});
	}

	private static void collect(Shell shell, List<Shell> shells) {
		shells.add(shell);
		for (Shell child : shell.getShells()) {
			collect(child, shells);
		}
	}

	/** Waits for the visible shell whose title starts with the text; callable off the UI thread. */
	static Shell waitForShell(String title) {
		TestSupport.waitUntil("the window " + title, () -> shell(title) != null); //$NON-NLS-1$
		return shell(title);
	}

	/** Sends the selection event a click makes. */
	static void click(Widget widget) {
		click(widget, SWT.NONE);
	}

	static void click(Widget widget, int detail) {
		if (widget instanceof Button button && (button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			button.setSelection(!button.getSelection() || (button.getStyle() & SWT.RADIO) != 0);
		}
		Event event = new Event();
		event.detail = detail;
		widget.notifyListeners(SWT.Selection, event);
	}

	/** Clicks the widget later, for a click that opens a modal dialog; callable from any thread. */
	static void clickLater(Widget widget) {
		TestSupport.display().asyncExec(() -> click(widget));
	}

	/** Ticks or clears the check box of the table row whose first cell starts with the text. */
	static void check(Table table, String text, boolean checked) {
		for (TableItem item : table.getItems()) {
			if (item.getText(0).startsWith(text)) {
				item.setChecked(checked);
				Event event = new Event();
				event.item = item;
				event.detail = SWT.CHECK;
				table.notifyListeners(SWT.Selection, event);
				return;
			}
		}
		throw new AssertionError("no row " + text); //$NON-NLS-1$
	}

	/** The texts of a column of the table. */
	static List<String> column(Table table, int columnIx) {
		List<String> texts = new ArrayList<>();
		for (TableItem item : table.getItems()) {
			texts.add(item.getText(columnIx));
		}
		return texts;
	}

	/** Selects the table row whose first cell starts with the text, as a click does. */
	static void select(Table table, String text) {
		List<String> texts = column(table, 0);
		int rowIx = 0;
		while (!texts.get(rowIx).startsWith(text)) {
			rowIx++;
		}
		table.setSelection(rowIx);
		table.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Runs the code (which shows a menu) and returns the menu shown; callable off the UI thread.
	 */
	static Menu menuShownBy(Runnable code) {
		Menu[] shown = new Menu[1];
		org.eclipse.swt.widgets.Listener onShow = event -> {
			if (event.widget instanceof Menu menu && shown[0] == null) {
				shown[0] = menu;
			}
		};
		TestSupport.run(() -> {
			TestSupport.display().addFilter(SWT.Show, onShow);
			code.run();
		});
		try {
			TestSupport.waitUntil("a menu", () -> shown[0] != null); //$NON-NLS-1$
		} finally {
			TestSupport.run(() -> TestSupport.display().removeFilter(SWT.Show, onShow));
		}
		return shown[0];
	}

	/** The item of the menu whose text, without its mnemonic, starts with the text. */
	static MenuItem item(Menu menu, String text) {
		for (MenuItem item : menu.getItems()) {
			if (item.getText().replace("&", "").startsWith(text)) { //$NON-NLS-1$ //$NON-NLS-2$
				return item;
			}
		}
		throw new AssertionError("no menu item " + text); //$NON-NLS-1$
	}

	/** The names shown on the side's tree, top to bottom; callable from any thread. */
	static List<String> shown(FolderDeltaView view, Role role) {
		return TestSupport.ui(() -> {
			List<String> names = new ArrayList<>();
			view.treeView(role).visibleNodes().forEach(node -> names.add(
					StructDeltaModel.isNullElement(node.getElement(role)) ? "" : node.getElement(role).getName())); //$NON-NLS-1$
			return names;
		});
	}

	/** Waits until the side's tree shows the names; callable off the UI thread. */
	static void waitShown(FolderDeltaView view, Role role, String... names) {
		waitEquals(List.of(names), () -> shown(view, role));
	}

	/** Waits until the value is the expected one, else fails showing the last value. */
	static <T> void waitEquals(T expected, java.util.function.Supplier<T> value) {
		try {
			TestSupport.waitUntil(String.valueOf(expected), () -> expected.equals(value.get()));
		} catch (AssertionError e) {
			org.junit.jupiter.api.Assertions.assertEquals(expected, value.get());
		}
	}
}
