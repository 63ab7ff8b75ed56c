package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.ui.DeltaEditor;

/**
 * Job 1, the start: the window opens with an empty folder comparison, whose sides are chosen in it.
 */
@Order(1)
class StartTest {

	@Test
	void windowOpensWithAnEmptyFolderComparison() {
		TestSupport.run(() -> {
			assertEquals("GarmeDor", PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().getText());
			IEditorReference[] editors = TestSupport.page().getEditorReferences();
			assertEquals(1, editors.length);
			DeltaEditor editor = (DeltaEditor) editors[0].getEditor(true);
			assertTrue(editor.deltaView() instanceof FolderDeltaView);
			assertTrue(editor.deltaDoc().isEmpty());
		});
	}
}
