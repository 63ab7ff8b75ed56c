package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.internal.registry.EditorDescriptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.script.Role;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.structure.internal.ui.dialogs.ChooseEditorDialog;

/**
 * Open with the system program, with another program (the editor chooser) and show in the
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

		Gui.later(openWithOther::run);
		Shell dialog = Gui.shell("Open With"); //$NON-NLS-1$
		TestSupport.run(() -> {
			ChooseEditorDialog chooser = (ChooseEditorDialog) dialog.getData();
			Tree programs = Gui.find(dialog, Tree.class, SWT.NONE);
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
		});
		Gui.press(dialog, IDialogConstants.CANCEL_LABEL); // nothing is launched
	}
}
