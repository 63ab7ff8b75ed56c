package com.garmedor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Bold variants of fonts, made once per font and disposed with the display. Use it on the UI
 * thread.
 */
public final class BoldFontCache {

	private static final Map<List<FontData>, Font> FONTS = new HashMap<>();

	private BoldFontCache() {
		// no instances
	}

	/**
	 * @return the bold variant of {@code font}; do not dispose it
	 */
	public static Font get(Font font) {
		List<FontData> key = Arrays.asList(font.getFontData());
		Font bold = FONTS.get(key);
		if (bold == null || bold.isDisposed()) {
			FontData[] data = font.getFontData();
			for (FontData fd : data) {
				fd.setStyle(fd.getStyle() | SWT.BOLD);
			}
			Display display = font.getDevice() instanceof Display d ? d : Display.getCurrent();
			if (FONTS.isEmpty()) {
				display.disposeExec(BoldFontCache::disposeAll);
			}
			bold = new Font(display, data);
			FONTS.put(key, bold);
		}
		return bold;
	}

	private static void disposeAll() {
		for (Font font : FONTS.values()) {
			font.dispose();
		}
		FONTS.clear();
	}
}
