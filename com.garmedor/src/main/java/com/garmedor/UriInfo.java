package com.garmedor;

import com.garmedor.script.Role;
import com.norvabex.io.FileType;
import com.norvabex.io.StructFileInfo;
import com.norvabex.io.UriInfoKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What one side of a comparison is: its URI (a local path or a remote/archive URI), the type of
 * what it names, the properties to open it with (encoding, credentials ...), the snapshot it was
 * saved to, if any, and the error met when it was last loaded.
 * <p>
 * A hint URI is not a location but a text shown in place of one (a chooser's prompt); it is
 * written in angle brackets, e.g. {@code <Choose a folder>}.
 */
public class UriInfo {

	private final String uri;
	private final FileType fileType;
	private final Map<UriInfoKey, Object> properties;
	private final String snapshotPath;
	private final Map<Role, StructFileInfo> snapshotTrees;
	private volatile Throwable error;

	/**
	 * A side whose type is not known yet.
	 */
	public UriInfo(String uri) {
		this(uri, FileType.UNKNOWN);
	}

	public UriInfo(String uri, FileType fileType) {
		this(uri, fileType, null);
	}

	/**
	 * @param uri the location, "" for none
	 * @param fileType what the location names
	 * @param properties the properties to open it with (copied), may be null
	 */
	public UriInfo(String uri, FileType fileType, Map<UriInfoKey, Object> properties) {
		this(uri, fileType, properties, "", null); //$NON-NLS-1$
	}

	private UriInfo(String uri, FileType fileType, Map<UriInfoKey, Object> properties, String snapshotPath,
			Map<Role, StructFileInfo> snapshotTrees) {
		this.uri = uri != null ? uri : ""; //$NON-NLS-1$
		this.fileType = fileType != null ? fileType : FileType.UNKNOWN;
		this.properties = properties != null ? new HashMap<>(properties) : new HashMap<>();
		this.snapshotPath = snapshotPath;
		this.snapshotTrees = snapshotTrees != null ? snapshotTrees : Collections.emptyMap();
	}

	/**
	 * True for a text in angle brackets, which is a prompt, not a location.
	 */
	public static boolean isHintUri(String uri) {
		if (uri == null) {
			return false;
		}
		String trimmed = uri.trim();
		return trimmed.length() > 1 && trimmed.startsWith("<") && trimmed.endsWith(">"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The location ("" for none).
	 */
	public String uri() {
		return uri;
	}

	public FileType fileType() {
		return fileType;
	}

	/**
	 * The properties to open the location with (modifiable, kept with this info).
	 */
	public Map<UriInfoKey, Object> properties() {
		return properties;
	}

	/**
	 * True when there is no location.
	 */
	public boolean isEmpty() {
		return uri.trim().isEmpty();
	}

	/**
	 * True when the URI is a prompt, not a location.
	 */
	public boolean hasHintUri() {
		return isHintUri(uri);
	}

	/**
	 * The file the side was saved to as a snapshot, "" when the side is live.
	 */
	public String snapshotPath() {
		return snapshotPath;
	}

	/**
	 * The saved folder trees of a snapshot by side; empty when the side is live.
	 */
	public Map<Role, StructFileInfo> snapshotTrees() {
		return snapshotTrees;
	}

	/**
	 * The error met when the side was last loaded, or null.
	 */
	public Throwable error() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	/**
	 * A copy naming another location, with the same type and properties and no error.
	 *
	 * @param newUri the new location
	 * @param keepSnapshot true to keep the snapshot of this info, false for a live side
	 */
	public UriInfo cloneUpdateUri(String newUri, boolean keepSnapshot) {
		return keepSnapshot ? new UriInfo(newUri, fileType, properties, snapshotPath, snapshotTrees)
				: new UriInfo(newUri, fileType, properties);
	}

	@Override
	public String toString() {
		return uri + " (" + fileType + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
