package com.garmedor.tests;

import static com.garmedor.tests.TestSupport.model;
import static com.garmedor.tests.TestSupport.node;
import static com.garmedor.tests.TestSupport.run;
import static com.garmedor.tests.TestSupport.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.Capability;
import com.garmedor.script.Role;
import com.garmedor.structure.DiffNode;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.structure.ui.actions.RenameAction;
import com.garmedor.ui.UIMsg;

/**
 * Rename in place. Unlicensed, the action (and F2 reaching it) is refused; behind the
 * check, the in-place editor opens on the name with the extension left out and its Return ends in
 * the model's refusal; the rename then regroups by the sibling of the new name, found also when
 * a sibling exists on one side only.
 */
class RenameTest {

	@AfterEach
	void closeAll() {
		TestSupport.closeAll();
	}

	@Test
	void renameInPlace() throws Exception {
		Path left = TestSupport.tree("0.txt=one-sided", "a.txt=a", "dir/");
		Path right = TestSupport.tree("a.txt=a", "b.txt=b");
		FolderDeltaView view = TestSupport.open(left, right);
		RenameAction rename = ui(() -> (RenameAction) view.controller().getAction("com.garmedor.structure.rename"));
		run(() -> {
			model(view).select(List.of(node(view, "a.txt")), false);
			rename.update();
		});
		assertFalse(rename.isEnabled());
		assertEquals(Capability.FOLDER_FILE_OPS.unavailableMessage(), rename.getToolTipText());
		Gui.assertKeyReachesRefusedAction("com.garmedor.ui.edit.rename", "F2");

		// behind the check: the in-place editor
		Text edit = ui(() -> {
			rename.run();
			return Gui.find(view.treeView(Role.REF).tree(), Text.class, 0);
		});
		assertEquals("a.txt", ui(edit::getText));
		assertEquals(new Point(0, 1), ui(edit::getSelection));
		Gui.later(() -> {
			edit.setText("c.txt");
			Event enter = new Event();
			enter.detail = SWT.TRAVERSE_RETURN;
			edit.notifyListeners(SWT.Traverse, enter);
		});
		Shell error = Gui.shell(UIMsg.UiUtil_errorTitle);
		assertTrue(ui(() -> Gui.showsText(error, Capability.FOLDER_FILE_OPS.unavailableMessage())));
		Gui.press(error, "OK");
		assertTrue(Files.exists(left.resolve("a.txt")));
		TestSupport.waitUntil("the editor to close", () -> ui(edit::isDisposed));

		// a name without extension is all selected; Escape leaves it
		Text folderEdit = ui(() -> {
			model(view).select(List.of(node(view, "dir")), false);
			rename.run();
			return Gui.find(view.treeView(Role.REF).tree(), Text.class, 0);
		});
		assertEquals(new Point(0, 3), ui(folderEdit::getSelection));
		run(() -> {
			Event escape = new Event();
			escape.detail = SWT.TRAVERSE_ESCAPE;
			folderEdit.notifyListeners(SWT.Traverse, escape);
		});
		TestSupport.waitUntil("the editor to close", () -> ui(folderEdit::isDisposed));
		assertTrue(Files.isDirectory(left.resolve("dir")));

		// the rename's regrouping finds the node of the new name next to a one-sided file
		Method find = DiffNode.class.getDeclaredMethod("findNodeByElementName", String.class, Set.class);
		find.setAccessible(true);
		DiffNode root = (DiffNode) model(view).getRoot();
		assertSame(ui(() -> node(view, "b.txt")), find.invoke(root, "b.txt", EnumSet.of(Role.ONE)));
	}
}
