package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.script.Role;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.structure.internal.ui.dialogs.ChooseEditorDialog;
import org.eclipse.ui.internal.registry.EditorDescriptor;

/**
 * Job 14, open with the system program, with another program (the editor chooser) and show in the
 * file manager: the actions follow the selection and the platform's program for the file's type;
 * the chooser offers the system's external programs only. No program is launched here.
 */
class OpenWithTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	@Test
	void actionsFollowTheSelectionAndTheSystemPrograms() throws Exception {
		Path left = TestSupport.tree("a.txt=1", "sub/b.txt=2");
		Path right = TestSupport.tree("a.txt=1");
		FolderDeltaView view = TestSupport.open(left, right);
		IAction openWith = view.controller().getAction("openWith"); //$NON-NLS-1$
		IAction openWithOther = view.controller().getAction("openWithOther"); //$NON-NLS-1$
		IAction showIn = view.controller().getAction("showIn"); //$NON-NLS-1$
		TestSupport.run(() -> {
			view.controller().updateActions();
			assertFalse(openWith.isEnabled() || openWithOther.isEnabled() || showIn.isEnabled());
			TestSupport.node(view, "a.txt").setSelected(true, false); //$NON-NLS-1$
		});
		TestSupport.focus(view, Role.ONE);
		TestSupport.run(() -> {
			view.controller().updateActions();
			assertTrue(openWith.isEnabled() && openWithOther.isEnabled() && showIn.isEnabled());
			// the platform's program for the type names the action, else it keeps its own text
			Program program = Program.findProgram(".txt"); //$NON-NLS-1$
			assertEquals(program != null ? program.getName() : "Open with &Default Program", openWith.getText()); //$NON-NLS-1$
		});

		Shell[] before = TestSupport.ui(() -> TestSupport.display().getShells());
		TestSupport.display().asyncExec(openWithOther::run);
		Shell[] dialog = new Shell[1];
		TestSupport.waitUntil("the program chooser", () -> TestSupport.ui(() -> { //$NON-NLS-1$
			for (Shell shell : TestSupport.display().getShells()) {
				if (!List.of(before).contains(shell) && shell.isVisible()) {
					dialog[0] = shell;
				}
			}
			return dialog[0] != null;
		}));
		TestSupport.run(() -> {
			ChooseEditorDialog chooser = (ChooseEditorDialog) dialog[0].getData();
			assertEquals("Open With", dialog[0].getText()); //$NON-NLS-1$
			Tree programs = findAll(dialog[0], Tree.class).get(0);
			List<String> names = Stream.of(Program.getPrograms()).map(Program::getName).toList();
			assertEquals(names.isEmpty(), programs.getItemCount() == 0);
			for (TreeItem item : programs.getItems()) {
				assertTrue(names.contains(item.getText()), item.getText());
			}
			if (programs.getItemCount() > 0) {
				programs.setSelection(programs.getItem(0));
				programs.notifyListeners(SWT.Selection, new Event());
				assertNotNull(((EditorDescriptor) chooser.getSelectedEditor()).getProgram());
			}
			cancel(dialog[0]);
		});
	}

	/** Presses the Cancel button: nothing is launched. */
	private static void cancel(Shell shell) {
		for (Button button : findAll(shell, Button.class)) {
			if (IDialogConstants.CANCEL_LABEL.equals(button.getText())) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
	}

	private static <T> List<T> findAll(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite composite) {
				found.addAll(findAll(composite, type));
			}
		}
		return found;
	}
}
