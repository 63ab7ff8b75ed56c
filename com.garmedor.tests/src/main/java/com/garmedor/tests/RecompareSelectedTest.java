package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.structure.internal.ui.FolderDeltaView;

/**
 * Job 11, recompare the selection: the selected items are compared anew from the disk, the others
 * keep their result.
 */
class RecompareSelectedTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	@Test
	void onlyTheSelectionIsComparedAnew() throws Exception {
		Path left = TestSupport.tree("x.txt=1", "y.txt=1", "sub/a.txt=1");
		Path right = TestSupport.tree("x.txt=22", "y.txt=22", "sub/a.txt=1");
		FolderDeltaView view = TestSupport.open(left, right);
		Files.writeString(left.resolve("x.txt"), "22");
		Files.writeString(left.resolve("y.txt"), "22");
		Files.writeString(right.resolve("sub/new.txt"), "n");
		Files.setLastModifiedTime(left.resolve("x.txt"), Files.getLastModifiedTime(right.resolve("x.txt")));
		TestSupport.run(() -> {
			TestSupport.node(view, "x.txt").setSelected(true, false);
			TestSupport.node(view, "sub").setSelected(true, true);
			view.controller().getAction("recompareSelected").run();
		});
		TestSupport.waitForComparison(view);
		assertTrue(TestSupport.node(view, "x.txt").isSame());
		assertTrue(TestSupport.node(view, "sub/new.txt").isAdded());
		IDiffNode y = TestSupport.node(view, "y.txt");
		assertTrue(y.isChanged());
		assertFalse(y.isSame());
	}
}
