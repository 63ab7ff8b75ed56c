/*
 * Tests deleting the selected items. Without the needed capability, the action is disabled and the
 * delete key reaches that refused action. Running the action through Gui.later still opens the
 * confirmation tree, which is inspected and pressed, yet the file stays. The delete itself is then
 * run through SyncModel.delete and followed by a recompare. The other tests check that twelve
 * deletes in one folder report that folder as affected, and that a folder compared with itself has
 * its one file deleted once.
 */
package com.garmedor.tests;

import static com.garmedor.tests.TestSupport.model;
import static com.garmedor.tests.TestSupport.node;
import static com.garmedor.tests.TestSupport.run;
import static com.garmedor.tests.TestSupport.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.Capability;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.structure.internal.ui.SyncModel;
import com.garmedor.structure.ui.actions.DeleteMode;
import com.garmedor.structure.ui.actions.DeleteSelectedAction;
import com.garmedor.structure.ui.actions.ElementWorkbenchAdapter;
import com.garmedor.ui.actions.ActionId;
import com.norvabex.io.NullSyncProgressMonitor;

/**
 * Delete the selection. Unlicensed, the action (and the delete key reaching it) is refused;
 * behind the check, the confirmation tree groups the selected items by side, and the delete the
 * operation runs removes the elements and the recompare shows the result.
 */
class DeleteSelectedTest {

	@AfterEach
	void closeAll() {
		TestSupport.closeAll();
	}

	@Test
	void deleteWithTheConfirmationTree() throws Exception {
		Path left = TestSupport.tree("gone.txt=g", "both.txt=b");
		Path right = TestSupport.tree("both.txt=b", "keep.txt=k");
		FolderDeltaView view = TestSupport.open(left, right);
		StructDeltaModel model = model(view);
		DeleteSelectedAction delete = ui(() -> (DeleteSelectedAction) view.controller().getAction(ActionId.DELETE_SELECTED));
		run(() -> {
			// One file exists only on the left, the other on both sides.
			model.select(List.of(node(view, "gone.txt"), node(view, "both.txt")), false);
			delete.update();
		});
		assertFalse(delete.isEnabled());
		assertEquals(Capability.FOLDER_FILE_OPS.unavailableMessage(), delete.getToolTipText());
		// The DEL key bound to the edit delete command reaches this same refused action.
		Gui.assertKeyReachesRefusedAction("org.eclipse.ui.edit.delete", "DEL");

		// behind the check: the confirmation tree, one group per side, the focused side checked
		Gui.later(delete::run);
		IResource gone = (IResource) ui(() -> node(view, "gone.txt").getElement(Role.REF));
		// The expected title depends on DeleteMode.classify of gone.txt: TRASH picks the
		// multi-item title, and anything else picks the permanent-delete title.
		String title = StructMsg.constructedKeyBundle().getString(DeleteMode.classify(List.of(gone)) == DeleteMode.TRASH
				? "DeleteSelectedAction.confirmMulti" : "DeleteSelectedAction.confirmPermanentTitle");
		Shell confirm = Gui.shell(title);
		Tree tree = ui(() -> Gui.find(confirm, Tree.class, 0));
		// The Left group lists both selected files. The Right group lists only both.txt, because
		// gone.txt does not exist on the right.
		assertEquals(List.of("Left", left.resolve("gone.txt").toString(), left.resolve("both.txt").toString(), "Right",
				right.resolve("both.txt").toString()), ui(() -> {
			List<String> items = new ArrayList<>();
			for (TreeItem group : tree.getItems()) {
				items.add(group.getText());
				for (TreeItem item : group.getItems()) {
					items.add(item.getText());
				}
			}
			return items;
		}));
		// After Delete is pressed and half a second passes, gone.txt still exists, so nothing past
		// the dialog deleted it.
		Gui.press(confirm, StructMsg.DeleteSelectedAction_delete);
		TestSupport.sleep(500);
		assertTrue(Files.exists(left.resolve("gone.txt")));

		// the delete the operation runs, then the recompare
		SyncModel syncModel = new SyncModel(model);
		Set<IDiffNode> nodes = Set.copyOf(model.getSelected());
		Set<IDiffNode> affected = syncModel.delete(syncModel.getElementAdapters(nodes, Role.REF),
				new NullSyncProgressMonitor(), null).affected();
		run(() -> model.recompare(affected, false));
		TestSupport.waitForComparison(view);
		assertFalse(Files.exists(left.resolve("gone.txt")));
		assertFalse(Files.exists(left.resolve("both.txt")));
		assertTrue(Files.exists(right.resolve("both.txt")));
		// both.txt is now only on the right, so its node reads as added.
		assertTrue(ui(() -> node(view, "both.txt").isAdded()));
	}

	@Test
	void deleteOfMoreThanTenRecomparesTheirFolder() throws Exception {
		List<String> names = new ArrayList<>();
		// Twelve files, more than ten, all in the root folder.
		for (int i = 0; i < 12; i++) {
			names.add("f" + i + ".txt");
		}
		Path left = TestSupport.tree(names.stream().map(name -> name + "=x").toArray(String[]::new));
		Path right = TestSupport.tree("keep.txt=k");
		FolderDeltaView view = TestSupport.open(left, right);
		StructDeltaModel model = model(view);
		Set<IDiffNode> nodes = ui(() -> {
			Set<IDiffNode> all = new LinkedHashSet<>();
			for (String name : names) {
				all.add(node(view, name));
			}
			return all;
		});
		SyncModel syncModel = new SyncModel(model);
		Set<IDiffNode> affected = syncModel.delete(syncModel.getElementAdapters(nodes, Role.REF),
				new NullSyncProgressMonitor(), null).affected();
		// With more than ten deleted, the affected set is their folder, here the root, rather than
		// each file's node.
		assertEquals(Set.of(model.getRoot()), affected);
		run(() -> model.recompare(affected, false));
		TestSupport.waitForComparison(view);
		assertEquals(0, Files.list(left).count());
		// After the recompare only keep.txt is left, present only on the right, so the one child
		// is added.
		IDiffNode[] children = ui(() -> model.getRoot().getChildren(true));
		assertEquals(1, children.length);
		assertTrue(children[0].isAdded());
	}

	/**
	 * A folder compared with itself: the item checked on both sides is one file, deleted once and
	 * without an error.
	 */
	@Test
	void deleteOnBothSidesOfOneFolderDeletesOnce() throws Exception {
		Path folder = TestSupport.tree("a.txt=a");
		FolderDeltaView view = TestSupport.open(folder, folder);
		SyncModel syncModel = new SyncModel(model(view));
		Set<IDiffNode> nodes = Set.of(ui(() -> node(view, "a.txt")));
		// the checked entries of both sides, gathered in a set as the action gathers them
		Set<ElementWorkbenchAdapter> checked = new LinkedHashSet<>(syncModel.getElementAdapters(nodes, Role.REF));
		checked.addAll(syncModel.getElementAdapters(nodes, Role.ONE));
		assertEquals(List.of(), syncModel.delete(checked, new NullSyncProgressMonitor(), e -> true).failures());
		assertFalse(Files.exists(folder.resolve("a.txt")));
	}
}
