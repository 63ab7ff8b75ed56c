package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.actions.ActionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.ui.printing.IPrinter;

/**
 * Job 25, print the comparison: the view's print action is the window's Print (Ctrl+P) while the
 * comparison is active, and the view prints its rows page by page (here to page images, as where
 * no printer exists).
 */
class PrintTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	@Test
	void printsEveryRowOnAsManyPagesAsNeeded() throws Exception {
		List<String> files = new ArrayList<>();
		for (int i = 0; i < 120; i++) {
			files.add(String.format("f%03d.txt=%d", i, i));
		}
		FolderDeltaView view = TestSupport.open(TestSupport.tree(files.toArray(new String[0])), TestSupport.tree("f000.txt=0"));
		IAction print = view.controller().getAction(ActionFactory.PRINT.getId());
		TestSupport.run(() -> assertSame(print,
				((IEditorSite) view.getSite()).getActionBars().getGlobalActionHandler(ActionFactory.PRINT.getId())));
		assertEquals(IWorkbenchCommandConstants.FILE_PRINT, print.getActionDefinitionId());

		File many = Files.createTempDirectory("garmedor-print").toFile();
		TestSupport.run(() -> view.print(IPrinter.toFolder(many, "job"), new NullProgressMonitor()));
		String[] pages = many.list();
		Arrays.sort(pages);
		assertTrue(pages.length >= 3, Arrays.toString(pages));
		for (int i = 1; i <= pages.length; i++) {
			assertTrue(Arrays.asList(pages).contains("job-" + i + ".png"), Arrays.toString(pages));
		}
		ImageData last = new ImageData(new File(many, "job-" + pages.length + ".png").getPath());
		assertTrue(last.height > last.width);

		// a few rows fit on one page
		FolderDeltaView few = TestSupport.open(TestSupport.tree("a.txt=a", "b.txt=b"), TestSupport.tree("a.txt=aa"));
		File one = Files.createTempDirectory("garmedor-print").toFile();
		TestSupport.run(() -> few.print(IPrinter.toFolder(one, "job"), new NullProgressMonitor()));
		assertEquals(List.of("job-1.png"), Arrays.asList(one.list()));
	}
}
