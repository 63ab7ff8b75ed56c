package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.script.Role;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.ui.DeltaEditor;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.TextDeltaView;

/**
 * Open selected: Enter or a double-click in a tree opens a file pair in a text comparison
 * (the texts side by side, the differing lines marked) and a folder pair in a folder comparison;
 * more pairs than the open-window limit open only up to it and show the limit alert.
 */
class OpenSelectedTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
		PrefUtil.getGlobalPrefs().setToDefault(PrefKey.D_MAX_FILE_WND_COUNT.toString());
	}

	@Test
	void opensFilePairsAsTextAndFolderPairsAsFolderComparisons() throws Exception {
		Path left = TestSupport.tree("a.txt=one\ntwo\nthree\n", "b.txt=b\n", "sub/x.txt=x");
		Path right = TestSupport.tree("a.txt=one\nTWO\nthree\nfour\n", "b.txt=bb\n", "sub/x.txt=y");
		PrefUtil.getGlobalPrefs().setValue(PrefKey.D_MAX_FILE_WND_COUNT.toString(), 1);
		FolderDeltaView view = TestSupport.open(left, right);

		openByDefaultSelection(view, "a.txt");
		TextDeltaView text = (TextDeltaView) newest();
		TestSupport.run(() -> {
			StyledText l = (StyledText) text.contentArea(Role.REF).scrollable();
			StyledText r = (StyledText) text.contentArea(Role.ONE).scrollable();
			assertEquals("one\ntwo\nthree\n", l.getText());
			assertEquals("one\nTWO\nthree\nfour\n", r.getText());
			assertNull(l.getLineBackground(0));
			assertNotNull(l.getLineBackground(1));
			assertNull(l.getLineBackground(2));
			assertNotNull(r.getLineBackground(1));
			assertNotNull(r.getLineBackground(3));
		});

		openByDefaultSelection(view, "sub");
		FolderDeltaView sub = (FolderDeltaView) newest();
		TestSupport.waitForComparison(sub);
		assertEquals(left.resolve("sub").toString(), sub.getInput().uriInfo(Role.REF).uri());
		assertEquals("x.txt", TestSupport.node(sub, "x.txt").getElement(Role.ONE).getName());

		// the limit: two pairs selected, one window opens and the alert tells
		int editors = TestSupport.ui(() -> TestSupport.page().getEditorReferences().length);
		TestSupport.run(() -> {
			TestSupport.node(view, "a.txt").setSelected(true, false);
			TestSupport.node(view, "b.txt").setSelected(true, true);
			view.controller().getAction("com.garmedor.openSelected").run();
		});
		TestSupport.waitUntil("the limit alert", () -> TestSupport.ui(() -> !labels(view, "More than 1 ").isEmpty()));
		assertEquals(editors + 1, TestSupport.ui(() -> TestSupport.page().getEditorReferences().length));
	}

	/** Selects the node and sends its tree the default selection that Enter or a double-click sends. */
	private static void openByDefaultSelection(FolderDeltaView view, String path) {
		TestSupport.run(() -> {
			TestSupport.node(view, path).setSelected(true, false);
			view.treeView(Role.REF).tree().notifyListeners(SWT.DefaultSelection, new Event());
		});
	}

	/** The view of the active editor, the one opened last. */
	static DeltaView newest() {
		return TestSupport.ui(() -> ((DeltaEditor) TestSupport.page().getActiveEditor()).deltaView());
	}

	private static List<String> labels(Control control, String start) {
		List<String> found = new ArrayList<>();
		if (control instanceof Label label && label.getText().startsWith(start)) {
			found.add(label.getText());
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				found.addAll(labels(child, start));
			}
		}
		return found;
	}
}
