/*
 * Runs the workbench advisor's postStartup with folder paths as arguments and checks the
 * comparison it opens. The start helper records each editor it opens, so the after-each hook
 * closes only those and leaves the startup editor the first test inspects. Order 1 asks for this
 * class to run first, so the window still holds just its initial empty comparison. Files get equal
 * times so that sizes alone set their kinds. A third path makes the comparison three-way, with
 * that path as the REF side.
 */
package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.internal.GarmeDorWorkbenchAdvisor;
import com.garmedor.script.Role;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.ui.DeltaEditor;

/**
 * The start: the window opens with an empty folder comparison; LEFT RIGHT open a two-way
 * one and LEFT RIGHT ANCESTOR a three-way one, through the workbench advisor's own start.
 */
@Order(1)
class StartTest {

	/**
	 * Editors opened by start, closed without saving after each test.
	 */
	private final List<DeltaEditor> opened = new ArrayList<>();

	@AfterEach
	void close() {
		TestSupport.run(() -> opened.forEach(e -> TestSupport.page().closeEditor(e, false)));
	}

	/** Runs the advisor's start with the arguments and returns the comparison it opened. */
	private FolderDeltaView start(Path... folders) {
		List<String> args = Stream.of(folders).map(Path::toString).toList();
		DeltaEditor editor = TestSupport.ui(() -> {
			// The active editor, read in the same UI call right after postStartup, is taken as the
			// one it opened.
			new GarmeDorWorkbenchAdvisor(args).postStartup();
			return (DeltaEditor) TestSupport.page().getActiveEditor();
		});
		opened.add(editor);
		FolderDeltaView view = (FolderDeltaView) editor.deltaView();
		TestSupport.waitForComparison(view);
		return view;
	}

	/** Gives every file the same time, so that sizes alone tell the files apart. */
	private static Path sameTimes(Path root) throws IOException {
		try (Stream<Path> files = Files.walk(root)) {
			// Files.walk yields the root and the folders as well, so they get the time too.
			for (Path file : files.toList()) {
				Files.setLastModifiedTime(file, FileTime.fromMillis(1_700_000_000_000L));
			}
		}
		return root;
	}

	@Test
	void windowOpensWithAnEmptyFolderComparison() {
		TestSupport.run(() -> {
			assertEquals("GarmeDor", PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().getText());
			IEditorReference[] editors = TestSupport.page().getEditorReferences();
			// Exactly one editor, the startup's empty folder comparison, which holds only if no
			// earlier test left editors open.
			assertEquals(1, editors.length);
			DeltaEditor editor = (DeltaEditor) editors[0].getEditor(true);
			assertTrue(editor.deltaView() instanceof FolderDeltaView);
			assertTrue(editor.deltaDoc().isEmpty());
		});
	}

	@Test
	void twoAndThreeFoldersAreCompared() throws IOException {
		// With equal times, changed.txt (1 B against 2 B) differs by size alone. deleted.txt is
		// only on the left and added.txt only on the right.
		Path left = sameTimes(TestSupport.tree("same.txt=s", "changed.txt=1", "deleted.txt=d", "conflict.txt=c1"));
		Path right = sameTimes(TestSupport.tree("same.txt=s", "changed.txt=22", "added.txt=a", "conflict.txt=c22"));
		FolderDeltaView view = start(left, right);
		assertFalse(view.isThreeWay());
		assertEquals(left.toString(), view.getInput().uriInfo(Role.REF).uri());
		assertTrue(TestSupport.node(view, "same.txt").isSame());
		assertTrue(TestSupport.node(view, "changed.txt").isChanged());
		assertTrue(TestSupport.node(view, "deleted.txt").isDeleted());
		assertTrue(TestSupport.node(view, "added.txt").isAdded());

		// The ancestor holds changed.txt as the right does, so only the left changed: a change,
		// not a conflict. conflict.txt differs from the ancestor on both sides ("c1" and "c22"
		// against "c"), a true conflict. gone.txt is only in the ancestor, so it is deleted on
		// both sides and marked a pseudo-conflict.
		Path ancestor = sameTimes(TestSupport.tree("same.txt=s", "changed.txt=22", "deleted.txt=d", "conflict.txt=c", "gone.txt=g"));
		view = start(left, right, ancestor);
		assertTrue(view.isThreeWay());
		// With three arguments REF is the ancestor, the third path, not the first.
		assertEquals(ancestor.toString(), view.getInput().uriInfo(Role.REF).uri());
		assertTrue(TestSupport.node(view, "same.txt").isSame());
		IDiffNode changed = TestSupport.node(view, "changed.txt");
		assertTrue(changed.isChanged() && !changed.isConflict());
		assertTrue(TestSupport.node(view, "deleted.txt").isDeleted());
		assertTrue(TestSupport.node(view, "added.txt").isAdded());
		IDiffNode gone = TestSupport.node(view, "gone.txt");
		assertTrue(gone.isDeleted() && gone.isPseudoConflict());
		IDiffNode conflict = TestSupport.node(view, "conflict.txt");
		assertTrue(conflict.isConflict() && !conflict.isPseudoConflict());
	}

	@Test
	void aMissingFolderIsReportedOnce() throws IOException {
		Path missing = TestSupport.tree().resolve("missing");
		// The missing path is REF, so a.txt, present only on the other side, shows as added.
		FolderDeltaView view = start(missing, TestSupport.tree("a.txt=a"));
		assertTrue(TestSupport.node(view, "a.txt").isAdded());
		// Label texts naming the missing path are gathered from all the view's controls; exactly
		// one must exist, and it must name the REF side.
		List<String> alerts = TestSupport.ui(() -> labels(view, new ArrayList<>())).stream()
				.filter(text -> text.contains(missing.toString())).toList();
		assertEquals(1, alerts.size(), alerts.toString());
		assertTrue(alerts.get(0).contains(Role.REF.getDisplayName(false)), alerts.get(0));
	}

	/**
	 * Collects label texts depth-first into the given list, skipping controls that are neither
	 * labels nor composites.
	 */
	private static List<String> labels(Control control, List<String> into) {
		if (control instanceof Label label) {
			into.add(label.getText());
		} else if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				labels(child, into);
			}
		}
		return into;
	}
}
