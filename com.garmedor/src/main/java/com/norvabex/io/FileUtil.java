package com.norvabex.io;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

/**
 * Helpers for file names and the programs associated with them.
 */
public final class FileUtil {

	/**
	 * The program the platform associates with an extension, and its icon.
	 */
	public static final class ProgramInfo {

		/** The program's name. */
		public final String name;

		/** The program's icon at the requested size, or null when it has none; shared, never disposed. */
		public final Image image;

		ProgramInfo(String name, Image image) {
			this.name = name;
			this.image = image;
		}
	}

	/** Programs (or their absence) by extension and icon size; the icons live as long as the program. */
	private static final Map<String, Optional<ProgramInfo>> PROGRAMS = new HashMap<>();

	private FileUtil() {
	}

	/**
	 * @param fileName a file's name or path
	 * @return the text after the last '.' of the name, or "" when there is none; a leading '.'
	 *         (as in ".profile") does not start an extension
	 */
	public static String getExtension(String fileName) {
		String name = getFileName(fileName);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1) : ""; //$NON-NLS-1$
	}

	/**
	 * @param uri a path or URI, with '/' or '\' separators
	 * @return its last segment, trailing separators ignored, e.g. "b" for "sftp://host/a/b/"
	 */
	public static String getFileName(String uri) {
		int end = uri.length();
		while (end > 0 && isSeparator(uri.charAt(end - 1))) {
			end--;
		}
		int start = end;
		while (start > 0 && !isSeparator(uri.charAt(start - 1))) {
			start--;
		}
		return uri.substring(start, end);
	}

	/**
	 * Looks up the program the platform associates with the extension. Must be called on the UI
	 * thread. The answer is cached.
	 *
	 * @param extension the extension, with or without its '.'
	 * @param imageSize the width and height of the icon in pixels
	 * @return the program, or null when no program is associated with the extension
	 */
	public static ProgramInfo getImageFromExtension(String extension, int imageSize) {
		if (extension == null || extension.isEmpty()) {
			return null;
		}
		String key = extension + '/' + imageSize;
		synchronized (PROGRAMS) {
			return PROGRAMS.computeIfAbsent(key, k -> Optional.ofNullable(findProgram(extension, imageSize)))
					.orElse(null);
		}
	}

	private static ProgramInfo findProgram(String extension, int imageSize) {
		Program program = Program.findProgram(extension.startsWith(".") ? extension : '.' + extension); //$NON-NLS-1$
		if (program == null) {
			return null;
		}
		Image image = null;
		ImageData data = program.getImageData();
		if (data != null) {
			if (imageSize > 0 && (data.width != imageSize || data.height != imageSize)) {
				data = data.scaledTo(imageSize, imageSize);
			}
			image = new Image(Display.getDefault(), data);
		}
		return new ProgramInfo(program.getName(), image);
	}

	private static boolean isSeparator(char c) {
		return c == '/' || c == '\\';
	}
}
