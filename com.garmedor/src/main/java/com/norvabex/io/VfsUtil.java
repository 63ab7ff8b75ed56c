package com.norvabex.io;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;

/**
 * Rules for the URIs and archives of Apache Commons VFS. The file system manager is the shared one
 * of {@link VFS#getManager()}.
 */
public final class VfsUtil {

	private static final Logger LOG = LoggerFactory.getLogger(VfsUtil.class);

	/** The scheme of the local file system. */
	private static final String FILE_SCHEME = "file"; //$NON-NLS-1$

	/**
	 * Archive extensions and the VFS scheme that opens each as a folder (the extension maps of
	 * VFS's standard manager).
	 */
	private static final Map<String, String> ARCHIVE_SCHEMES = Map.of("zip", "zip", "jar", "jar", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"tar", "tar", "tgz", "tgz", "tbz2", "tbz2", "gz", "gz", "bz2", "bz2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$

	/** Set once the missing manager has been reported, so that it is logged only once. */
	private static volatile boolean managerFailureLogged;

	private VfsUtil() {
	}

	/**
	 * The scheme of a URI: the letters, digits, '+', '-' and '.' before the first ':', starting
	 * with a letter. One letter is a Windows drive ("C:\x"), not a scheme.
	 *
	 * @param uri a URI or a path
	 * @return the scheme in lower case, or "" when there is none (a plain path)
	 */
	public static String getScheme(String uri) {
		if (uri == null) {
			return ""; //$NON-NLS-1$
		}
		int colon = uri.indexOf(':');
		if (colon < 2 || !Character.isLetter(uri.charAt(0))) {
			return ""; //$NON-NLS-1$
		}
		for (int i = 1; i < colon; i++) {
			char c = uri.charAt(i);
			if (!(c < 128 && Character.isLetterOrDigit(c)) && c != '+' && c != '-' && c != '.') {
				return ""; //$NON-NLS-1$
			}
		}
		return uri.substring(0, colon).toLowerCase(Locale.ROOT);
	}

	/**
	 * @param uri a URI or a path
	 * @return true when the URI has a scheme other than "file" that VFS has a provider for (e.g.
	 *         sftp, ftp, zip, jar, tar)
	 */
	public static boolean hasVfsScheme(String uri) {
		String scheme = getScheme(uri);
		return !scheme.isEmpty() && !FILE_SCHEME.equals(scheme) && hasProvider(scheme);
	}

	/**
	 * @param extension an extension without its '.', in any case
	 * @return true when VFS can open a file with that extension as a folder
	 */
	public static boolean isArchiveExtension(String extension) {
		if (extension == null) {
			return false;
		}
		String scheme = ARCHIVE_SCHEMES.get(extension.toLowerCase(Locale.ROOT));
		return scheme != null && hasProvider(scheme);
	}

	/**
	 * @param name a file's name or path
	 * @return true when its extension is an archive extension
	 */
	public static boolean hasArchiveExtension(String name) {
		return name != null && isArchiveExtension(FileUtil.getExtension(name));
	}

	private static boolean hasProvider(String scheme) {
		try {
			return VFS.getManager().hasProvider(scheme);
		} catch (FileSystemException ex) {
			if (!managerFailureLogged) {
				managerFailureLogged = true;
				LOG.warn("The VFS file system manager is not available.", ex); //$NON-NLS-1$
			}
			return false;
		}
	}
}
