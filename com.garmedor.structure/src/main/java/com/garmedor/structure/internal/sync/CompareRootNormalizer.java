/*
 * Turns a compare-session root string into a comparison key, choosing a route by its form: hint
 * URIs and empty input give null, VFS-scheme URIs go through normalizeRemoteUri, "file:" URIs have
 * their path pulled out and then take the local-path route, and anything else is handled as a
 * local path. Every route turns backslashes into slashes and collapses repeated slashes. The local
 * and parsed-remote routes also drop a trailing slash. Local paths are lower-cased on Windows and
 * macOS, and remote URIs get a lower-cased scheme, host and user name, with the scheme's default
 * port removed.
 */
package com.garmedor.structure.internal.sync;

import com.garmedor.UriInfo;
import com.norvabex.StringUtil;
import com.norvabex.io.VfsUtil;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Conservative normalization for compare-session root identity.
 *
 * <p>Produces a stable key for a source or destination root; hint URIs and empty input yield
 * {@code null}.</p>
 */
public final class CompareRootNormalizer {
	private static final Logger LOG = LoggerFactory.getLogger(CompareRootNormalizer.class);

	private CompareRootNormalizer() {}

	public static String normalize(final String rawUri) {
		if (StringUtil.isEmpty(rawUri)) { return null; }
		final String trimmed = rawUri.trim();
		if (UriInfo.isHintUri(trimmed)) {
			return null;
		}
		if (VfsUtil.hasVfsScheme(trimmed)) {
			return normalizeRemoteUri(trimmed);
		}
		// The match ignores case, so "FILE:" also takes this route. It runs only after the
		// VFS-scheme test has failed.
		if (trimmed.regionMatches(true, 0, "file:", 0, 5)) {
			return normalizeFileSchemeUri(trimmed);
		}
		return normalizeLocalPath(trimmed);
	}

	private static String normalizeRemoteUri(final String uri) {
		try {
			final URI parsed = new URI(uri);
			final String scheme = lower(parsed.getScheme());
			// Without a scheme there is nothing to rebuild, so the input only gets slash cleanup.
			if (StringUtil.isEmpty(scheme)) {
				return normalizePathOnly(uri);
			}
			final String host = lower(parsed.getHost());
			int port = parsed.getPort();
			port = normalizePort(scheme, port);
			String path = normalizePathSegment(parsed.getPath());
			String userInfo = parsed.getUserInfo();
			if (!StringUtil.isEmpty(userInfo)) {
				// Only the user name before the first colon is lower-cased, and the password keeps
				// its case.
				final int colon = userInfo.indexOf(':');
				if (colon >= 0) {
					userInfo = lower(userInfo.substring(0, colon)) + ":" + userInfo.substring(colon + 1);
				} else {
					userInfo = lower(userInfo);
				}
			}
			final StringBuilder sb = new StringBuilder();
			sb.append(scheme).append("://");
			if (!StringUtil.isEmpty(userInfo)) {
				sb.append(userInfo).append('@');
			}
			if (!StringUtil.isEmpty(host)) {
				sb.append(host);
			}
			// A port of -1 means none was given or it was the scheme default, so no ":port" is
			// written.
			if (port > 0) {
				sb.append(':').append(port);
			}
			if (!StringUtil.isEmpty(path)) {
				// The slash keeps a host and a path that has no leading slash from running
				// together.
				if (path.charAt(0) != '/' && !StringUtil.isEmpty(host)) {
					sb.append('/');
				}
				sb.append(path);
			}
			return sb.toString();
		} catch (final URISyntaxException ex) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("[sync-orch] root.normalize remote parse failed uri=" + uri, ex);
			}
			// An unparseable URI keeps its case and only gets slash cleanup.
			return normalizePathOnly(uri);
		}
	}

	private static String normalizeFileSchemeUri(final String uri) {
		try {
			final URI parsed = new URI(uri);
			String path = parsed.getPath();
			// An opaque form such as "file:C:/x" has no path in java.net.URI, so the text after
			// the five-character "file:" prefix is used.
			if (StringUtil.isEmpty(path)) {
				path = uri.substring(5);
			}
			return normalizeLocalPath(path);
		} catch (final URISyntaxException ignored) {
			// For example, the backslashes in "file:C:\x" make the URI constructor fail, and
			// "C:\x" then goes to normalizeLocalPath.
			return normalizeLocalPath(uri.substring(5));
		}
	}

	private static String normalizeLocalPath(final String path) {
		if (StringUtil.isEmpty(path)) {
			return null;
		}
		String p = path.replace('\\', '/');
		// A UNC share is detected before slashes are collapsed, because collapsing erases the
		// leading "//". Example: "\\srv\dir\" becomes "//srv/dir/", then "/srv/dir", and the
		// restored prefix gives "//srv/dir".
		final boolean share = OS.WIN && p.startsWith("//") && !p.startsWith("///");
		while (p.contains("//")) {
			p = p.replace("//", "/");
		}
		// A lone "/" is kept so that a root path does not become empty.
		if (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length()-1);
		}
		if (share) {
			p = "/" + p;
			if (OS.WIN) { p = p.toLowerCase(Locale.ROOT); }
			return p;
		}
		if (shouldFoldCase()) {
			p = p.toLowerCase(Locale.ROOT);
		}
		return p;
	}

	private static String normalizePathSegment(final String path) {
		if (StringUtil.isEmpty(path)) {
			return "";
		}
		String p = normalizePathOnly(path);
		if (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length()-1);
		}
		return p;
	}

	private static String normalizePathOnly(final String uri) {
		String p = uri.replace('\\', '/');
		while (p.contains("//")) {
			p = p.replace("//", "/");
		}
		return p;
	}

	private static int normalizePort(final String scheme, final int port) {
		// Example: sftp with port 22 gives -1, so the port is omitted, while 2222 is kept. Schemes
		// with no known default keep every non-negative port.
		if (port < 0) {
			return -1;
		}
		final int defaultPort = defaultPort(scheme);
		return port == defaultPort ? -1 : port;
	}

	private static int defaultPort(final String scheme) {
		if ("sftp".equals(scheme)) {
			return 22;
		}
		if ("ftp".equals(scheme)) {
			return 21;
		}
		if ("http".equals(scheme)) {
			return 80;
		}
		if ("https".equals(scheme)) {
			return 443;
		}
		return -1;
	}

	private static boolean shouldFoldCase() {
		if (!OS.WIN && !OS.OSX) {
			return false;
		}
		return true;
	}

	private static String lower(final String s) {
		return s == null ? null : s.toLowerCase(Locale.ROOT);
	}
}
