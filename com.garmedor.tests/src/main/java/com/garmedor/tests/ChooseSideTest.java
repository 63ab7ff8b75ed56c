package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.script.Role;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.structure.ui.actions.SetAsRootFolderAction;
import com.garmedor.ui.UriChooser;

/**
 * Choosing a side: a typed path (Enter), a folder from the folder dialog (the chooser's
 * Open button), a folder dropped on a side, a selected folder set as a side's root, a zip archive
 * opened as a folder.
 */
class ChooseSideTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	@Test
	void typedBrowsedDroppedAndRootFoldersAreCompared() throws Exception {
		Path left = TestSupport.tree("a.txt=1", "b.txt=2", "sub/s.txt=4", "only/");
		Path right = TestSupport.tree("a.txt=1", "c.txt=3", "sub/s.txt=5");
		FolderDeltaView view = TestSupport.open();
		type(view, Role.REF, left.toString());
		type(view, Role.ONE, right.toString());
		assertEquals(left.toString(), view.getInput().uriInfo(Role.REF).uri());
		assertTrue(TestSupport.node(view, "b.txt").isDeleted());
		assertTrue(TestSupport.node(view, "c.txt").isAdded());

		// a plain file is refused: the side keeps its folder
		type(view, Role.ONE, left.resolve("a.txt").toString());
		assertEquals(right.toString(), view.getInput().uriInfo(Role.ONE).uri());

		// browse (the right side's Open button): the dialog starts at the folder in the field;
		// accepting it takes that folder
		Path other = TestSupport.tree("a.txt=1", "d.txt=3");
		TestSupport.focus(view, Role.REF);
		TestSupport.run(() -> text(view, Role.ONE).setText(other.toString()));
		TestSupport.display().asyncExec(() -> {
			ToolBar openButton = (ToolBar) view.uriChooserBoss().uriChooser(Role.ONE).getChildren()[1];
			openButton.getItem(0).notifyListeners(SWT.Selection, new Event());
		});
		acceptFileChooser();
		TestSupport.waitUntil("the browsed folder", () -> other.toString().equals(view.getInput().uriInfo(Role.ONE).uri()));
		TestSupport.waitForComparison(view);
		assertTrue(TestSupport.node(view, "d.txt").isAdded());

		// drop on the right side's columns
		drop(view, Role.ONE, right);
		assertEquals(right.toString(), view.getInput().uriInfo(Role.ONE).uri());

		// set the selected folder as the root of the focused side; offered in the menu but disabled
		// while the focused side lacks the folder
		SetAsRootFolderAction setRoot = (SetAsRootFolderAction) view.controller()
				.getAction("com.garmedor.structure.setAsRootFolder"); //$NON-NLS-1$
		TestSupport.run(() -> TestSupport.node(view, "only").setSelected(true, false)); //$NON-NLS-1$
		TestSupport.focus(view, Role.ONE);
		TestSupport.run(() -> {
			view.controller().updateActions();
			assertTrue(setRoot.canAddToContextMenu() && !setRoot.isEnabled());
			TestSupport.node(view, "sub").setSelected(true, false); //$NON-NLS-1$
			view.controller().updateActions();
			assertTrue(setRoot.isEnabled());
			setRoot.run();
		});
		TestSupport.waitForComparison(view);
		assertEquals(right.resolve("sub").toString(), view.getInput().uriInfo(Role.ONE).uri());
		assertEquals(right.resolve("sub").toString(), TestSupport.ui(() -> text(view, Role.ONE).getText()));

		// a zip archive is opened as a folder
		Path zip = Files.createTempFile("garmedor-test", ".zip");
		long time = 1_600_000_000_000L;
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (String name : new String[] { "a.txt", "b.txt" }) {
				ZipEntry entry = new ZipEntry(name);
				entry.setTime(time);
				out.putNextEntry(entry);
				out.write(Files.readAllBytes(left.resolve(name)));
				Files.setLastModifiedTime(left.resolve(name), FileTime.fromMillis(time));
			}
		}
		type(view, Role.ONE, zip.toString());
		assertTrue(TestSupport.node(view, "a.txt").isSame());
		assertTrue(TestSupport.node(view, "b.txt").isSame());
		assertFalse(TestSupport.node(view, "sub").isSame());
	}

	private static Text text(FolderDeltaView view, Role role) {
		UriChooser chooser = view.uriChooserBoss().uriChooser(role);
		return (Text) chooser.getChildren()[0];
	}

	/** Types the path in the side's field and presses Enter. */
	private static void type(FolderDeltaView view, Role role, String path) {
		TestSupport.run(() -> {
			Text text = text(view, role);
			text.setFocus();
			text.setText(path);
			text.notifyListeners(SWT.DefaultSelection, new Event());
		});
		TestSupport.waitForComparison(view);
	}

	/** Drops the folder on the side's columns of the tree, as a file manager does. */
	private static void drop(FolderDeltaView view, Role role, Path folder) {
		TestSupport.run(() -> {
			Scrollable tree = view.contentArea(role).scrollable();
			DropTarget target = (DropTarget) tree.getData(DND.DROP_TARGET_KEY);
			Rectangle area = tree.getClientArea();
			int x = role == Role.REF ? area.x + 20 : area.x + area.width - 40;
			Point at = tree.toDisplay(x, area.y + area.height / 2);
			try {
				Constructor<?> make = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor(); //$NON-NLS-1$
				make.setAccessible(true);
				Event event = (Event) make.newInstance();
				event.widget = target;
				event.x = at.x;
				event.y = at.y;
				event.detail = DND.DROP_COPY;
				event.data = new String[] { folder.toString() };
				target.notifyListeners(DND.Drop, event);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		TestSupport.waitForComparison(view);
	}

	/** Waits for the system's folder dialog and answers it with its OK button. */
	private static void acceptFileChooser() {
		long[] dialog = new long[1];
		TestSupport.waitUntil("the folder dialog", () -> TestSupport.ui(() -> {
			long list = GTK.gtk_window_list_toplevels();
			for (long item = list; item != 0; item = OS.g_list_next(item)) {
				long window = OS.g_list_data(item);
				long name = OS.G_OBJECT_TYPE_NAME(window);
				byte[] bytes = new byte[C.strlen(name)];
				C.memmove(bytes, name, bytes.length);
				if ("GtkFileChooserDialog".equals(new String(bytes)) && GTK.gtk_widget_get_visible(window)) { //$NON-NLS-1$
					dialog[0] = window;
				}
			}
			OS.g_list_free(list);
			return dialog[0] != 0;
		}));
		TestSupport.run(() -> OS.g_signal_emit_by_name(dialog[0], "response\0".getBytes(), -3L)); //$NON-NLS-1$
	}
}
