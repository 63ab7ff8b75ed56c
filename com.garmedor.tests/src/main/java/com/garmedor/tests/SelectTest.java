/*
 * Tests the select actions of a folder comparison against one fixed fixture. Most cases go through
 * select(), which clears the model's selection, selects the given paths, refreshes and runs one
 * action, and returns the names of the selected nodes in the model's order. The other tests click
 * a row twice with and without Shift, route the select-all key binding through the workbench's
 * handlers, and check that the model's subtree counts leave its whole-tree lists intact.
 */
package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.keys.IBindingService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.structure.IStructDeltaModelImpl;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.ui.DeltaActionController;

/**
 * Select all, added, changed, deleted, differences and invert, in the whole tree and in the
 * selection, from the Select button and its drop-down, and the select-all key.
 */
class SelectTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	/**
	 * The fixture has one file of each kind: changed.txt and sub/a.txt differ, onlyleft.txt is
	 * deleted, onlyright.txt and sub/new.txt are added, and same.txt and sub/deep/x.txt are equal.
	 */
	private static FolderDeltaView open() throws Exception {
		return TestSupport.open(
				TestSupport.tree("same.txt=s", "changed.txt=one", "onlyleft.txt=x", "sub/a.txt=s", "sub/deep/x.txt=x"),
				TestSupport.tree("same.txt=s", "changed.txt=two2", "onlyright.txt=y", "sub/a.txt=tt", "sub/new.txt=u",
						"sub/deep/x.txt=x"));
	}

	private static List<String> select(FolderDeltaView view, String actionId, String... selected) {
		IStructDeltaModel model = view.deltaModel();
		// The selection is emptied first, so each call starts from nothing and results do not leak
		// between calls.
		model.select(List.of(), false);
		for (String path : selected) {
			model.select(TestSupport.node(view, path), true, true, true);
		}
		view.controller().updateActions();
		IAction action = view.controller().getAction(actionId);
		// The action must be enabled after updateActions, the same call that disables an
		// in-selection action on an empty selection below.
		assertEquals(true, action.isEnabled(), actionId);
		action.runWithEvent(new Event());
		return Probe.names(model.getSelected());
	}

	@Test
	void selectsByKindInTheTreeAndInTheSelection() throws Exception {
		FolderDeltaView view = open();
		DeltaActionController controller = view.controller();
		TestSupport.run(() -> {
			Menu menu = controller.getAction("selectNodes").getMenuCreator().getMenu(view);
			List<String> ids = new ArrayList<>();
			// A separator has no ActionContributionItem behind it and is recorded as null, which
			// the expected list holds in sixth place.
			for (MenuItem item : menu.getItems()) {
				ids.add(item.getData() instanceof ActionContributionItem aci ? aci.getAction().getId() : null);
			}
			assertEquals(java.util.Arrays.asList("com.garmedor.structure.selectChanged",
					"com.garmedor.structure.selectAdded", "com.garmedor.structure.selectDeleted",
					"com.garmedor.structure.selectDiffs", "selectAll", null, "com.garmedor.structure.invertSelection"),
					ids);
			// The Select button selects the changed items.
			assertEquals(List.of("a.txt", "changed.txt"), select(view, "selectNodes"));
			// Added means present on the right only, deleted on the left only.
			assertEquals(List.of("new.txt", "onlyright.txt"), select(view, "com.garmedor.structure.selectAdded"));
			assertEquals(List.of("onlyleft.txt"), select(view, "com.garmedor.structure.selectDeleted"));
			// With the Ctrl (Command) key the former selection is kept.
			Event withMod1 = new Event();
			withMod1.stateMask = SWT.MOD1;
			controller.getAction("com.garmedor.structure.selectAdded").runWithEvent(withMod1);
			// With MOD1 the earlier onlyleft.txt stays selected and the added items follow it.
			assertEquals(List.of("onlyleft.txt", "new.txt", "onlyright.txt"), Probe.names(view.deltaModel().getSelected()));
			assertEquals(List.of("a.txt", "new.txt", "changed.txt", "onlyleft.txt", "onlyright.txt"),
					select(view, "com.garmedor.structure.selectDiffs"));
			// All seven files, deepest first in tree order; the folders sub and deep are never
			// selected.
			assertEquals(List.of("x.txt", "a.txt", "new.txt", "changed.txt", "onlyleft.txt", "onlyright.txt", "same.txt"),
					select(view, "selectAll"));
			// Of the seven files, the five given are selected, so inverting leaves x.txt and
			// same.txt.
			assertEquals(List.of("x.txt", "same.txt"),
					select(view, "com.garmedor.structure.invertSelection", "sub/a.txt", "sub/new.txt", "changed.txt",
							"onlyleft.txt", "onlyright.txt"));
			// In the selection: below the folder of the last selected item.
			assertEquals(List.of("new.txt"), select(view, "com.garmedor.structure.selectAddedInSel", "sub/a.txt"));
			assertEquals(List.of("a.txt"), select(view, "com.garmedor.structure.selectChangedInSel", "sub"));
			assertEquals(List.of("a.txt", "new.txt"), select(view, "com.garmedor.structure.selectDiffsInSel", "sub"));
			assertEquals(List.of("x.txt", "new.txt"),
					select(view, "com.garmedor.structure.invertSelectionInSel", "changed.txt", "sub/a.txt"));
			view.deltaModel().select(List.of(), false);
			controller.updateActions();
			// With nothing selected there is no folder to work below, so the in-selection action
			// is off.
			assertFalse(controller.getAction("com.garmedor.structure.selectDiffsInSel").isEnabled());
		});
	}

	@Test
	void aShiftClickOnTheSelectedRowSelectsItAlone() throws Exception {
		FolderDeltaView view = open();
		TestSupport.run(() -> {
			Canvas tree = view.treeView(Role.REF).tree();
			int row = TestSupport.model(view).getViewableSnapshot().indexOf(TestSupport.node(view, "changed.txt"));
			for (int mask : new int[] { SWT.NONE, SWT.MOD2 }) {
				Event click = new Event();
				click.button = 1;
				click.count = 1;
				// Adding one pixel puts the point inside the row rather than on its top edge; row
				// zero is taken to start at the top of the canvas.
				click.y = row * view.treeView(Role.REF).getItemHeight() + 1;
				click.stateMask = mask;
				tree.notifyListeners(SWT.MouseDown, click);
				tree.notifyListeners(SWT.MouseUp, click);
			}
			assertEquals(List.of("changed.txt"), Probe.names(view.deltaModel().getSelected()));
		});
	}

	@Test
	void theSelectAllKeySelectsAllItems() throws Exception {
		FolderDeltaView view = open();
		TestSupport.ui(() -> {
			IBindingService bindings = TestSupport.page().getWorkbenchWindow().getService(IBindingService.class);
			ParameterizedCommand command = bindings.getPerfectMatch(KeySequence.getInstance("M1+A"))
					.getParameterizedCommand();
			assertEquals("org.eclipse.ui.edit.selectAll", command.getId());
			IHandlerService handlers = TestSupport.page().getWorkbenchWindow().getService(IHandlerService.class);
			// In a side's path field or the search box the key selects the field's text, no item.
			Text path = (Text) view.uriChooserBoss().uriChooser(Role.REF).getChildren()[0];
			for (Text text : List.of(path, Probe.searchField(view))) {
				// Appending a character makes sure the field is not empty, so the selected text
				// being equal to the whole text proves something.
				text.setText(text.getText() + "x");
				assertTrue(text.setFocus());
				handlers.executeCommand(command, null);
				assertEquals(text.getText(), text.getSelectionText());
				assertEquals(0, view.deltaModel().getSelected().size());
			}
			// Clears the text typed into the search field in the loop, so the filter no longer
			// hides rows before the tree is tested.
			Probe.searchField(view).setText("");
			assertTrue(view.treeView(Role.REF).setFocus());
			handlers.executeCommand(command, null);
			// Seven is the number of files in the fixture; as with selectAll above, folders are
			// not counted.
			assertEquals(7, view.deltaModel().getSelected().size());
			return null;
		});
	}

	/** The rows below the node, itself included, as the view lists them. */
	private static int rows(IDiffNode node) {
		// An excluded node adds no row of its own, yet its children are still counted when it is
		// expanded.
		int rows = node.isExcluded() ? 0 : 1;
		if (node.isExpanded()) {
			for (IDiffNode child : node.getChildren(false)) {
				rows += rows(child);
			}
		}
		return rows;
	}

	/** The model's lists of a subtree are not the whole tree's, and do not leave those stale. */
	@Test
	void aSubtreeListIsNotTakenForTheWholeTree() throws Exception {
		FolderDeltaView view = open();
		StructDeltaModel model = TestSupport.model(view);
		int rows = TestSupport.ui(() -> {
			IDiffNode sub = TestSupport.node(view, "sub");
			int all = model.getAllDeltas().size();
			assertEquals(5, model.descendantCount(sub, false));
			// Counting with true must agree with rows(), which walks only the expanded folders.
			assertEquals(rows(sub), model.descendantCount(sub, true));
			// An item left out (as a folder filter does) while "invert in selection" lists a subtree.
			TestSupport.node(view, "onlyleft.txt").setExcluded(true);
			model.update(EnumSet.of(IStructDeltaModelImpl.Update.FILTERED));
			model.invertSelected(sub);
			// Both invertSelected and descendantCount list the subtree of sub; the whole-tree list
			// read next must be neither that subtree's list nor stale from before the exclusion.
			model.descendantCount(sub, true);
			assertEquals(all - 1, model.getAllDeltas().size());
			// rows() counts the root itself, and one is taken off it.
			return rows(model.getRoot()) - 1;
		});
		// The viewable list is waited for rather than read at once, until its size matches the
		// rows of the now filtered tree.
		TestSupport.waitUntil("the rows", () -> TestSupport.ui(() -> model.getViewableSnapshot().size()) == rows);
	}
}
