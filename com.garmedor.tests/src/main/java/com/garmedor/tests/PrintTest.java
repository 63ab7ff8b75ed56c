package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.actions.ActionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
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
		PrefUtil.getGlobalPrefs().setToDefault(PrefKey.D_SHOW_ATTRIBUTES_COLUMN.toString());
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

	/**
	 * A file without a modified date prints its attributes in their own column, where a file with
	 * a date has them: below the header, every text pixel of its row is the dated row's.
	 */
	@Test
	void anEmptyValueKeepsTheColumnsInPlace() throws Exception {
		TestSupport.run(() -> PrefUtil.getGlobalPrefs().setValue(PrefKey.D_SHOW_ATTRIBUTES_COLUMN.toString(), true));
		Path undated = TestSupport.tree("f.txt=1");
		Files.setLastModifiedTime(undated.resolve("f.txt"), FileTime.fromMillis(0));
		ImageData without = printed(TestSupport.open(undated, TestSupport.tree()));
		ImageData with = printed(TestSupport.open(TestSupport.tree("f.txt=1"), TestSupport.tree()));
		int y = 0;
		while (!darkLine(without, y)) {
			y++;
		}
		while (darkLine(without, y)) {
			y++; // the header, which names the folders
		}
		int moved = 0;
		for (; y < without.height; y++) {
			for (int x = 0; x < without.width; x++) {
				if (dark(without, x, y) && !rgb(without, x, y).equals(rgb(with, x, y))) {
					moved++;
				}
			}
		}
		assertEquals(0, moved);
	}

	private static ImageData printed(FolderDeltaView view) throws Exception {
		File folder = Files.createTempDirectory("garmedor-print").toFile();
		TestSupport.run(() -> view.print(IPrinter.toFolder(folder, "job"), new NullProgressMonitor()));
		return new ImageData(new File(folder, "job-1.png").getPath());
	}

	private static RGB rgb(ImageData image, int x, int y) {
		return image.palette.getRGB(image.getPixel(x, y));
	}

	private static boolean dark(ImageData image, int x, int y) {
		RGB rgb = rgb(image, x, y);
		return rgb.red + rgb.green + rgb.blue < 384;
	}

	private static boolean darkLine(ImageData image, int y) {
		for (int x = 0; x < image.width; x++) {
			if (dark(image, x, y)) {
				return true;
			}
		}
		return false;
	}
}
