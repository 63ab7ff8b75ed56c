package com.norvabex.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Set;

/**
 * The content type of a file: whether its content is text, decided by the name's extension and,
 * where the extension says nothing, by the first bytes of the content.
 */
public final class ContentType {

	/**
	 * Opens a file's content.
	 */
	public interface Source {

		/**
		 * @return a new stream on the content; the caller closes it
		 * @throws IOException if the content cannot be read
		 */
		InputStream open() throws IOException;
	}

	/** The number of leading bytes read to tell text from binary content. */
	private static final int SNIFF_SIZE = 8192;

	private static final Set<String> TEXT_EXTENSIONS = Set.of("txt", "text", "log", "csv", "tsv", "md", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"rst", "xml", "xsd", "xsl", "html", "htm", "xhtml", "css", "js", "ts", "json", "yaml", "yml", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
			"toml", "ini", "cfg", "conf", "properties", "java", "c", "h", "cpp", "hpp", "cc", "cs", "py", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
			"rb", "pl", "php", "sh", "bat", "cmd", "ps1", "sql", "go", "rs", "kt", "swift", "scala", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
			"groovy", "gradle", "svg", "tex", "diff", "patch", "mf"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	private static final Set<String> BINARY_EXTENSIONS = Set.of("zip", "jar", "war", "ear", "gz", "tgz", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"bz2", "tbz2", "tar", "7z", "rar", "exe", "dll", "so", "dylib", "class", "o", "a", "bin", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
			"png", "jpg", "jpeg", "gif", "bmp", "ico", "tif", "tiff", "pdf", "doc", "docx", "xls", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
			"xlsx", "ppt", "pptx", "mp3", "mp4", "wav", "avi", "mov", "mkv", "iso", "dmg"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$

	private final String fileName;
	private final Source content;
	/** The sniffed answer, once read. */
	private Boolean sniffedText;

	private ContentType(String fileName, Source content) {
		this.fileName = fileName;
		this.content = content;
	}

	/**
	 * @param fileName the file's name
	 * @param content the file's content, or null when there is none to read (e.g. a folder)
	 * @return the content type of the file
	 */
	public static ContentType of(String fileName, Source content) {
		return new ContentType(fileName, content);
	}

	/**
	 * A known text extension says text and a known binary one says binary. Otherwise, with sniff,
	 * the content is text when its first 8 KB hold no NUL byte; without sniff (or without content)
	 * it does not count as text.
	 *
	 * @param sniff true to read the content when the extension says nothing
	 * @return true for text content
	 * @throws IOException if the content is sniffed and cannot be read
	 */
	public boolean isText(boolean sniff) throws IOException {
		String ext = FileUtil.getExtension(fileName).toLowerCase(Locale.ROOT);
		if (TEXT_EXTENSIONS.contains(ext)) {
			return true;
		}
		if (BINARY_EXTENSIONS.contains(ext) || !sniff || content == null) {
			return false;
		}
		synchronized (this) {
			if (sniffedText == null) {
				sniffedText = Boolean.valueOf(sniff());
			}
			return sniffedText.booleanValue();
		}
	}

	private boolean sniff() throws IOException {
		try (InputStream in = content.open()) {
			byte[] buffer = new byte[SNIFF_SIZE];
			int total = 0;
			int n;
			while (total < SNIFF_SIZE && (n = in.read(buffer, total, SNIFF_SIZE - total)) > 0) {
				total += n;
			}
			for (int i = 0; i < total; i++) {
				if (buffer[i] == 0) {
					return false;
				}
			}
			return true;
		}
	}
}
