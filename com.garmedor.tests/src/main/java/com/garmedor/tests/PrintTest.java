package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.actions.ActionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.script.Role;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.ui.printing.SwtPrinter;

/**
 * Print the comparison: the view's print action is the window's Print (Ctrl+P) while the
 * comparison is active, and the view prints its rows page by page, here to a PDF file through the
 * system's Print to File printer, its text at its size on the screen.
 */
class PrintTest {

	/** A text drawn on a page: its size and left edge in points. */
	private record Text(String text, double size, double x) {
	}

	/** The tokens of a content stream: strings, numbers, operators, names, hex strings, arrays. */
	private static final Pattern TOKEN = Pattern.compile("\\((?:[^()\\\\]|\\\\.)*\\)|[-\\d.]+|[A-Za-z]+|/\\S+|<[^>]*>|\\[|\\]"); //$NON-NLS-1$

	@AfterEach
	void close() {
		TestSupport.closeAll();
		PrefUtil.getGlobalPrefs().setToDefault(PrefKey.D_SHOW_ATTRIBUTES_COLUMN.toString());
	}

	@Test
	void printsEveryRowOnAsManyPagesAsNeededAtTheScreensTextSize() throws Exception {
		List<String> files = new ArrayList<>();
		for (int i = 0; i < 120; i++) {
			files.add(String.format("f%03d.txt=%d", i, i));
		}
		FolderDeltaView view = TestSupport.open(TestSupport.tree(files.toArray(new String[0])), TestSupport.tree("f000.txt=0"));
		IAction print = view.controller().getAction(ActionFactory.PRINT.getId());
		TestSupport.run(() -> assertSame(print,
				((IEditorSite) view.getSite()).getActionBars().getGlobalActionHandler(ActionFactory.PRINT.getId())));
		assertEquals(IWorkbenchCommandConstants.FILE_PRINT, print.getActionDefinitionId());

		List<Text> texts = printed(view);
		List<String> strings = texts.stream().map(Text::text).toList();
		List<String> footers = strings.stream().filter(s -> s.startsWith("Page ")).toList(); //$NON-NLS-1$
		assertTrue(footers.size() >= 3, footers.toString());
		for (int i = 1; i <= footers.size(); i++) {
			assertEquals("Page " + i + " of " + footers.size(), footers.get(i - 1)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (int i = 0; i < 120; i++) {
			assertTrue(strings.contains(String.format("f%03d.txt", i)), i + ": " + strings); //$NON-NLS-1$
		}
		int screen = TestSupport.ui(() -> view.treeView(Role.REF).getFont().getFontData()[0].getHeight());
		for (Text text : texts) {
			assertEquals(screen, text.size, screen * 0.1, text.toString());
		}

		// a few rows fit on one page
		FolderDeltaView few = TestSupport.open(TestSupport.tree("a.txt=a", "b.txt=b"), TestSupport.tree("a.txt=aa"));
		assertTrue(printed(few).stream().map(Text::text).toList().contains("Page 1 of 1")); //$NON-NLS-1$
	}

	/**
	 * A file without a modified date prints its attributes in their own column, where a file with
	 * a date has them: every text but the dates and the folders is where the dated file's is.
	 */
	@Test
	void anEmptyValueKeepsTheColumnsInPlace() throws Exception {
		TestSupport.run(() -> PrefUtil.getGlobalPrefs().setValue(PrefKey.D_SHOW_ATTRIBUTES_COLUMN.toString(), true));
		Path undated = TestSupport.tree("f.txt=1");
		Files.setLastModifiedTime(undated.resolve("f.txt"), FileTime.fromMillis(0));
		List<Text> without = printed(TestSupport.open(undated, TestSupport.tree()));
		List<Text> with = printed(TestSupport.open(TestSupport.tree("f.txt=1"), TestSupport.tree()));
		int compared = 0;
		for (Text text : without) {
			if (!text.text.contains("/") && !text.text.contains(":")) { //$NON-NLS-1$ //$NON-NLS-2$
				assertTrue(with.stream().anyMatch(t -> t.text.equals(text.text) && Math.abs(t.x - text.x) < 0.5),
						text + " in " + with); //$NON-NLS-1$
				compared++;
			}
		}
		assertTrue(compared >= 4, without.toString()); // number, name, size, attributes
	}

	/**
	 * Prints the view to a PDF file and reads back the texts of its pages in order (of the one
	 * simple font: names here have no ligature such as "fi", which goes to another font).
	 */
	private static List<Text> printed(FolderDeltaView view) throws Exception {
		Path pdf = Files.createTempDirectory("garmedor-print").resolve("job.pdf"); //$NON-NLS-1$ //$NON-NLS-2$
		PrinterData data = new PrinterData();
		data.printToFile = true;
		data.fileName = pdf.toString();
		TestSupport.run(() -> view.print(new SwtPrinter(data, "job"), new NullProgressMonitor())); //$NON-NLS-1$
		TestSupport.waitUntil("the PDF", () -> read(pdf).trim().endsWith("%%EOF")); //$NON-NLS-1$ //$NON-NLS-2$
		String raw = read(pdf);
		// the glyph widths of the one font, in thousandths of its size
		Matcher font = Pattern.compile("/FirstChar (\\d+).*?/Widths \\[([^\\]]*)\\]", Pattern.DOTALL).matcher(raw); //$NON-NLS-1$
		assertTrue(font.find());
		int first = Integer.parseInt(font.group(1));
		String[] widths = font.group(2).trim().split("\\s+"); //$NON-NLS-1$
		List<Text> texts = new ArrayList<>();
		// the content streams of the pages, which alone have a length and a filter
		Matcher stream = Pattern.compile("<<\\s*/Length \\d+ 0 R\\s*/Filter /FlateDecode\\s*>>\\s*stream\r?\n").matcher(raw); //$NON-NLS-1$
		while (stream.find()) {
			Inflater inflater = new Inflater();
			inflater.setInput(raw.substring(stream.end()).getBytes(StandardCharsets.ISO_8859_1));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[65536];
			while (!inflater.finished() && !inflater.needsInput()) {
				out.write(buffer, 0, inflater.inflate(buffer));
			}
			// the text operators: Tm sets the size and the line start, Td moves the line start,
			// Tj and TJ show strings (a shift of more than the size starts another text)
			List<String> operands = new ArrayList<>();
			double size = 0, line = 0, pen = 0;
			for (Matcher token = TOKEN.matcher(out.toString(StandardCharsets.ISO_8859_1)); token.find();) {
				String t = token.group();
				if (!t.matches("[A-Za-z]+")) { //$NON-NLS-1$
					operands.add(t);
					continue;
				}
				if (t.equals("Tm")) { //$NON-NLS-1$
					size = Double.parseDouble(operands.get(0));
					pen = line = Double.parseDouble(operands.get(4));
				} else if (t.equals("Td")) { //$NON-NLS-1$
					pen = line += Double.parseDouble(operands.get(0)) * size;
				} else if (t.equals("Tj") || t.equals("TJ")) { //$NON-NLS-1$ //$NON-NLS-2$
					StringBuilder text = new StringBuilder();
					double x = pen;
					for (String operand : operands) {
						if (operand.startsWith("(")) { //$NON-NLS-1$
							for (char c : operand.substring(1, operand.length() - 1).replaceAll("\\\\(.)", "$1").toCharArray()) { //$NON-NLS-1$ //$NON-NLS-2$
								text.append(c);
								pen += c >= first && c - first < widths.length ? Double.parseDouble(widths[c - first]) * size / 1000 : 0;
							}
						} else if (operand.matches("[-\\d.]+")) { //$NON-NLS-1$
							double shift = -Double.parseDouble(operand) * size / 1000;
							if (Math.abs(shift) > size && text.length() > 0) {
								texts.add(new Text(text.toString(), size, x));
								text.setLength(0);
								x = pen + shift;
							}
							pen += shift;
						}
					}
					if (text.length() > 0) {
						texts.add(new Text(text.toString(), size, x));
					}
				}
				operands.clear();
			}
		}
		return texts;
	}

	private static String read(Path file) {
		try {
			return Files.exists(file) ? Files.readString(file, StandardCharsets.ISO_8859_1) : ""; //$NON-NLS-1$
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
