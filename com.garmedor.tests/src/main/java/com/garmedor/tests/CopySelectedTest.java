/*
 * Tests copying and moving the selected nodes from the left (REF) side to the right (ONE) side.
 * Three entry points refuse without the needed capability, each with the capability's unavailable
 * message: the CopySelectedAction is disabled, the model's sync throws IOException, and
 * FolderDeltaModel.copy ends in a RuntimeException. To reach the work behind that check, confirm
 * drives SyncModel's replace confirmation directly and answers its dialog through Gui.
 * syncElements then runs each node's own syncElements and a recompare. A fixed, much older
 * timestamp on a left file makes the right copy the newer one, and that is what raises the replace
 * question.
 */
package com.garmedor.tests;

import static com.garmedor.tests.TestSupport.model;
import static com.garmedor.tests.TestSupport.node;
import static com.garmedor.tests.TestSupport.run;
import static com.garmedor.tests.TestSupport.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.Capability;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.SyncOp;
import com.garmedor.structure.internal.ui.ConfirmReplaceDialog;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.structure.internal.ui.SyncModel;
import com.garmedor.structure.internal.ui.dialogs.ProgressDialog;
import com.garmedor.structure.ui.actions.CopySelectedAction;
import com.norvabex.io.NullSyncProgressMonitor;

/**
 * Copy or move the selection to the other side. Unlicensed, the action and the model's
 * sync refuse; behind the check, the replace confirmation keeps a newer file on "Do Not Replace",
 * the nodes copy and move their elements and the recompare shows the result.
 */
class CopySelectedTest {

	@AfterEach
	void closeAll() {
		TestSupport.closeAll();
	}

	@Test
	void copyAndMoveToTheOtherSide() throws Exception {
		Path left = TestSupport.tree("a.txt=new", "b.txt=left b", "dir/c.txt=c");
		Path right = TestSupport.tree("b.txt=right b, newer");
		// This timestamp lies far before the files just written, so the right b.txt is the newer
		// file that the replace confirmation asks about.
		Files.setLastModifiedTime(left.resolve("b.txt"), FileTime.fromMillis(1_000_000_000_000L));
		FolderDeltaView view = TestSupport.open(left, right);
		StructDeltaModel model = model(view);
		// setRoles fixes the direction from REF to ONE before update recomputes the enabled state
		// and tooltip.
		CopySelectedAction copy = ui(() -> (CopySelectedAction) view.controller().getAction("com.garmedor.structure.copySelected0"));
		run(() -> {
			model.select(List.of(node(view, "a.txt"), node(view, "b.txt")), false);
			copy.setRoles(Role.REF, Role.ONE);
			copy.update();
		});
		assertFalse(copy.isEnabled());
		assertEquals(Capability.FOLDER_FILE_OPS.unavailableMessage(), copy.getToolTipText());

		// behind the check: the replace confirmation of FolderDeltaModel.copy
		SyncModel.SyncNodes nodes = confirm(view, StructMsg.Choice_dontReplace).nodes;
		IDiffNode a = ui(() -> node(view, "a.txt"));
		assertEquals(Set.of(a), nodes.nodes);
		// The model's own sync refuses the same nodes, with the same message as the action's
		// tooltip.
		IOException refused = assertThrows(IOException.class, () -> model.sync(nodes.nodes, Role.REF, Role.ONE,
				EnumSet.of(IDiffNode.SyncAction.COPY), new NullSyncProgressMonitor(), null));
		assertEquals(Capability.FOLDER_FILE_OPS.unavailableMessage(), refused.getMessage());

		// the work of the sync operation: each node copies its element, then the recompare
		syncElements(view, nodes.nodes, IDiffNode.SyncAction.COPY);
		assertEquals("new", Files.readString(right.resolve("a.txt")));
		// b.txt was not among the nodes, so the right side keeps its newer content.
		assertEquals("right b, newer", Files.readString(right.resolve("b.txt")));
		assertTrue(ui(() -> node(view, "a.txt").isSame()));

		// A MOVE of dir removes it from the left, so after the recompare it exists only on the
		// right and its node reads as added.
		syncElements(view, Set.of(ui(() -> node(view, "dir"))), IDiffNode.SyncAction.MOVE);
		assertFalse(Files.exists(left.resolve("dir")));
		assertEquals("c", Files.readString(right.resolve("dir/c.txt")));
		assertTrue(ui(() -> node(view, "dir").isAdded()));
	}

	@Test
	void copyIntoAOneSidedFolderAndConfirmSeveralReplaces() throws Exception {
		Path left = TestSupport.tree("x/deep/f.txt=f", "g.txt=left g", "h.txt=left h");
		Path right = TestSupport.tree("g.txt=right g", "h.txt=right h");
		for (String name : List.of("g.txt", "h.txt")) {
			Files.setLastModifiedTime(left.resolve(name), FileTime.fromMillis(1_000_000_000_000L));
		}
		FolderDeltaView view = TestSupport.open(left, right);

		// the folders the other side lacks are made first
		syncElements(view, Set.of(ui(() -> node(view, "x/deep/f.txt"))), IDiffNode.SyncAction.COPY);
		assertEquals("f", Files.readString(right.resolve("x/deep/f.txt")));
		assertTrue(ui(() -> node(view, "x/deep/f.txt").isSame()));

		// two newer files: one "Replace All" answers for both; "Cancel" drops them all
		run(() -> model(view).select(List.of(node(view, "g.txt"), node(view, "h.txt")), false));
		// Both g.txt and h.txt are older on the left. One press of Replace All ends the
		// confirmation after a single dialog and keeps both nodes.
		Confirmation all = confirm(view, StructMsg.Choice_replaceAll);
		assertEquals(ConfirmReplaceDialog.Choice.REPLACE_ALL, all.choice);
		assertEquals(2, all.nodes.nodes.size());
		// Cancel on the first question empties the nodes, so nothing is copied.
		Confirmation canceled = confirm(view, StructMsg.Choice_cancel);
		assertEquals(ConfirmReplaceDialog.Choice.CANCEL, canceled.choice);
		assertTrue(canceled.nodes.isEmpty());
	}

	/**
	 * FolderDeltaModel.copy: after the replace confirmation, the copy it launches is refused by the
	 * licence check.
	 */
	@Test
	void copyAfterItsConfirmationIsRefused() throws Exception {
		Path left = TestSupport.tree("a.txt=new", "b.txt=left b");
		Path right = TestSupport.tree("b.txt=right b, newer");
		Files.setLastModifiedTime(left.resolve("b.txt"), FileTime.fromMillis(1_000_000_000_000L));
		FolderDeltaView view = TestSupport.open(left, right);
		run(() -> model(view).select(List.of(node(view, "a.txt"), node(view, "b.txt")), false));
		// The one-element array lets the lambda that runs later hand its exception back to the
		// test thread.
		RuntimeException[] refused = new RuntimeException[1];
		// copy is queued with Gui.later so that the test thread can meanwhile find its replace
		// dialog and press an answer.
		Gui.later(() -> {
			try {
				model(view).copy(Role.REF, Role.ONE, false, () -> false);
			} catch (RuntimeException e) {
				refused[0] = e;
			}
		});
		Gui.press(Gui.shell(StructMsg.ResourceMessage_confirmFileReplace), StructMsg.Choice_dontReplace);
		TestSupport.waitUntil("the refusal", () -> refused[0] != null);
		assertEquals(Capability.FOLDER_FILE_OPS.unavailableMessage(), refused[0].getMessage());
		// Shells holding a ProgressDialog that the copy opened are disposed on the UI thread
		// before the test ends.
		run(() -> {
			for (Shell shell : TestSupport.display().getShells()) {
				if (shell.getData() instanceof ProgressDialog) {
					shell.dispose();
				}
			}
		});
	}

	/**
	 * Pairs the answer recorded by confirmNodes with the nodes it left to sync.
	 */
	private record Confirmation(ConfirmReplaceDialog.Choice choice, SyncModel.SyncNodes nodes) {
	}

	/** FolderDeltaModel.copy's confirmation of the selection from REF to ONE, answered once. */
	private static Confirmation confirm(FolderDeltaView view, String answer) {
		StructDeltaModel model = model(view);
		SyncModel syncModel = new SyncModel(model);
		// SyncNodes is an inner class, so this instance is bound to the syncModel just created.
		SyncModel.SyncNodes nodes = syncModel.new SyncNodes();
		// choice starts at DONT_REPLACE and is overwritten through the array by confirmNodes.
		// confirmed marks that the queued work has returned.
		ConfirmReplaceDialog.Choice[] choice = { ConfirmReplaceDialog.Choice.DONT_REPLACE };
		boolean[] confirmed = { false };
		Gui.later(() -> {
			// The adapter supplies the view's control to the sync model. getNodes then fills nodes
			// from the current selection for REF to ONE, and confirmNodes asks about the
			// replacements.
			syncModel.addListener(syncModel.new SyncModelEventAdapter() {
				@Override
				public Control getControl() {
					return view.getControl();
				}
			});
			syncModel.getNodes(model.getSelected(), Role.REF, Role.ONE, nodes);
			syncModel.confirmNodes(SyncOp.COPY, nodes, Role.REF, Role.ONE, choice, () -> false);
			confirmed[0] = true;
		});
		// Exactly one answer is pressed, so a second dialog would leave confirmed false and the
		// wait below would fail.
		Gui.press(Gui.shell(StructMsg.ResourceMessage_confirmFileReplace), answer);
		// a second question would keep the confirmation from ending
		TestSupport.waitUntil("the confirmation", () -> confirmed[0]);
		return new Confirmation(choice[0], nodes);
	}

	private static void syncElements(FolderDeltaView view, Set<IDiffNode> nodes, IDiffNode.SyncAction action)
			throws IOException {
		// Only nodes whose syncElements returns non-null are recompared.
		Set<IDiffNode> affected = new HashSet<>();
		for (IDiffNode node : nodes) {
			if (node.syncElements(Role.REF, Role.ONE, EnumSet.of(action), new NullSyncProgressMonitor(), null) != null) {
				affected.add(node);
			}
		}
		// The recompare and the wait after it let callers read the updated nodes.
		run(() -> model(view).recompare(affected, false));
		TestSupport.waitForComparison(view);
	}
}
