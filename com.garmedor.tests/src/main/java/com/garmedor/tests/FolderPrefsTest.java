/*
 * Drives the folder comparison settings through the real dialogs and checks their effect on an
 * open comparison of two one-file folders. The first test switches comparison by content on in the
 * dashboard panel, then off again on the comparison's preference page, and watches the state of
 * x.txt follow each change. The second test uses the display page, first cancelled and then
 * applied, and reads back the visible columns of the REF tree and the global preference store.
 * Both tests open their dialogs asynchronously and poll for the result, because the view updates
 * after the dialog closes.
 */
package com.garmedor.tests;

import static com.garmedor.tests.TestSupport.run;
import static com.garmedor.tests.TestSupport.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeColumn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.script.Role;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.structure.internal.ui.FolderPrefsExpandable;
import com.garmedor.ui.dialogs.SettingsDialog;
import com.garmedor.ui.dialogs.SettingsTab;

/**
 * Jobs 23 and 24: the folder comparison preferences (the dashboard's Settings panel and the
 * preference page of the comparison) and the folder display preference page.
 */
class FolderPrefsTest {

	/**
	 * These are the global keys displayPage changes; close resets each one to its default so that
	 * a later test starts with the default columns and window limit.
	 */
	private static final PrefKey[] DISPLAY_KEYS = { PrefKey.D_SHOW_SIZE_COLUMN, PrefKey.D_SHOW_DATE_CREATED_COLUMN,
			PrefKey.D_SHOW_OWNER_COLUMN, PrefKey.D_SHOW_ATTRIBUTES_COLUMN, PrefKey.D_MAX_FILE_WND_COUNT_ON };

	@AfterEach
	void close() {
		TestSupport.closeAll();
		IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
		for (PrefKey key : DISPLAY_KEYS) {
			run(() -> prefs.setToDefault(key.toString()));
		}
	}

	/** Opens the settings of the comparison on the page. */
	private static Shell settings(FolderDeltaView view, String pageId) {
		// SettingsDialog.open is modal and would block the calling thread, so it is posted with
		// asyncExec; waitForShell then polls until the "Settings" shell is showing.
		TestSupport.display().asyncExec(() -> SettingsDialog.open(SettingsTab.COMPARISON, pageId, view));
		return Widgets.waitForShell("Settings");
	}

	private static boolean changed(FolderDeltaView view) {
		// "hi" and "ho" are both two bytes long, so x.txt counts as changed only while the
		// comparison reads contents.
		return TestSupport.node(view, "x.txt").isChanged();
	}

	@Test
	void dashboardAndComparisonPage() throws Exception {
		// same size and date, other content
		FolderDeltaView view = TestSupport.open(TestSupport.tree("x.txt=hi"), TestSupport.tree("x.txt=ho"));
		// With the default comparison by size and date the two files look equal.
		assertFalse(changed(view));
		// Content in the dashboard's Settings compares anew, by content, in this comparison only
		Button content = ui(() -> Widgets.button(Widgets.one(view, FolderPrefsExpandable.class, e -> true), "Content"));
		run(() -> Widgets.click(content));
		TestSupport.waitUntil("x.txt changed", () -> changed(view));
		// The button writes to the comparison's own preferences, and the global store keeps false,
		// so other comparisons are unaffected.
		assertTrue(view.getInput().preferences().getBoolean(PrefKey.D_COMP_BY_CONTENT.toString()));
		assertFalse(PrefUtil.getGlobalPrefs().getBoolean(PrefKey.D_COMP_BY_CONTENT.toString()));

		// the comparison's preference page shows it; clearing it there compares by size and date again
		Shell settings = settings(view, "com.garmedor.structure.FolderPrefPage");
		run(() -> {
			assertEquals("Settings of the Comparison", settings.getText());
			Button onPage = Widgets.button(settings, "Content");
			assertTrue(onPage.getSelection());
			// "Byte by byte" is enabled only while Content is selected; clearing Content disables
			// it at once.
			assertTrue(Widgets.button(settings, "Byte by byte").getEnabled());
			Widgets.click(onPage);
			assertFalse(Widgets.button(settings, "Byte by byte").getEnabled());
			Widgets.click(Widgets.button(settings, "Apply and Close"));
		});
		// The page's change reaches the comparison only after Apply and Close, so both the node
		// state and the dashboard button are polled rather than read once.
		TestSupport.waitUntil("x.txt same", () -> !changed(view));
		TestSupport.waitUntil("the dashboard follows", () -> ui(() -> !content.getSelection()));
	}

	@Test
	void displayPage() throws Exception {
		FolderDeltaView view = TestSupport.open(TestSupport.tree("x.txt=hi"), TestSupport.tree("x.txt=ho"));
		// The default layout shows Date Modified and Size right after the name column.
		assertEquals(List.of("Left", "Date Modified", "Size"), columns(view).subList(0, 3));
		// a cancelled page changes nothing
		Shell settings = settings(view, "com.garmedor.structure.FolderDisplayPrefPage");
		run(() -> {
			Widgets.click(Widgets.button(settings, "Owner"));
			Widgets.click(Widgets.button(settings, "Cancel"));
		});
		Shell again = settings(view, "com.garmedor.structure.FolderDisplayPrefPage");
		// The flag is read before its checkbox is clicked, because a click toggles it; the last
		// assertion expects the opposite of this value.
		boolean windowLimit = PrefUtil.getGlobalPrefs().getBoolean(PrefKey.D_MAX_FILE_WND_COUNT_ON.toString());
		run(() -> {
			Widgets.click(Widgets.button(again, "Warn when opening more than"));
			// Owner is still unchecked here, which shows the cancelled page stored nothing.
			assertFalse(Widgets.button(again, "Owner").getSelection());
			Widgets.click(Widgets.button(again, "Size"));
			Widgets.click(Widgets.button(again, "Date created"));
			Widgets.click(Widgets.button(again, "Permissions"));
			Widgets.click(Widgets.button(again, "Apply and Close"));
		});
		// Clicking Size hides it, and Date created and Permissions add their columns, giving Left,
		// Permissions, Date Created, Date Modified.
		Widgets.waitEquals(List.of("Left", "Permissions", "Date Created", "Date Modified"), () -> columns(view).subList(0, 4));
		assertFalse(columns(view).contains("Size"));
		assertFalse(PrefUtil.getGlobalPrefs().getBoolean(PrefKey.D_SHOW_SIZE_COLUMN.toString()));
		assertEquals(!windowLimit, PrefUtil.getGlobalPrefs().getBoolean(PrefKey.D_MAX_FILE_WND_COUNT_ON.toString()));
	}

	/** The titles of the columns the REF tree shows. */
	private static List<String> columns(FolderDeltaView view) {
		return ui(() -> {
			List<String> titles = new ArrayList<>();
			for (TreeColumn column : view.treeView(Role.REF).getColumns()) {
				// A hidden column keeps its place with width 0, so only columns wider than 0 are
				// counted as shown.
				if (column.getWidth() > 0) {
					titles.add(column.getText());
				}
			}
			return titles;
		});
	}
}
