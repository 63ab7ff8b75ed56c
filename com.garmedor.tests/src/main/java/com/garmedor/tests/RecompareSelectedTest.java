/*
 * Opens a comparison of two trees, then changes the disk behind it: x.txt and y.txt become equal
 * on both sides, a file appears in sub on the right and z.txt is deleted there. Only x.txt, sub
 * and z.txt are then selected and recompared, so each of them shows its new state from the disk,
 * while the unselected y.txt keeps its result from the first comparison.
 */
package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.garmedor.structure.ui.ColumnType;
import com.garmedor.structure.ui.DeltaViewLabelProvider;

/**
 * Recompare the selection: the selected items are compared anew from the disk (a file
 * deleted since is missing on its side), the others keep their result.
 */
class RecompareSelectedTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	@Test
	void onlyTheSelectionIsComparedAnew() throws Exception {
		Path left = TestSupport.tree("x.txt=1", "y.txt=1", "z.txt=1", "sub/a.txt=1");
		Path right = TestSupport.tree("x.txt=22", "y.txt=22", "z.txt=1", "sub/a.txt=1");
		FolderDeltaView view = TestSupport.open(left, right);
		Files.writeString(left.resolve("x.txt"), "22");
		Files.writeString(left.resolve("y.txt"), "22");
		Files.writeString(right.resolve("sub/new.txt"), "n");
		Files.delete(right.resolve("z.txt"));
		// Gives the left x.txt the right one's modified time, so after the edit the pair differs
		// in neither content nor date.
		Files.setLastModifiedTime(left.resolve("x.txt"), Files.getLastModifiedTime(right.resolve("x.txt")));
		TestSupport.run(() -> {
			TestSupport.node(view, "x.txt").setSelected(true, false);
			TestSupport.node(view, "sub").setSelected(true, true);
			TestSupport.node(view, "z.txt").setSelected(true, true);
			view.controller().getAction("recompareSelected").run();
		});
		TestSupport.waitForComparison(view);
		assertTrue(TestSupport.node(view, "x.txt").isSame());
		// new.txt is found only because its folder sub was part of the selection.
		assertTrue(TestSupport.node(view, "sub/new.txt").isAdded());
		IDiffNode y = TestSupport.node(view, "y.txt");
		// y.txt was not selected: its two files now hold the same text, yet it still reports the
		// changed result of the first comparison.
		assertTrue(y.isChanged());
		assertFalse(y.isSame());
		// the deleted file is missing on the right, and its old size is not shown there
		IDiffNode z = TestSupport.node(view, "z.txt");
		assertTrue(z.isDeleted());
		TreeView rightTree = view.treeView(Role.ONE);
		// An empty size cell on the right shows that the recompare dropped the deleted file's old
		// size on that side.
		assertEquals("", TestSupport.ui(() -> ((DeltaViewLabelProvider) rightTree.getRowInfoProvider()).getColumnText(z,
				rightTree.columnIndex(view.columnBoss(Role.ONE).getColumn(Role.ONE, ColumnType.SIZE)))));
	}
}
