package com.garmedor.internal.resources.local;

import com.garmedor.Msg;
import com.garmedor.resources.AbstractResource;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * Makes the resources of the local disk, reads their file info, and counts the entries that the
 * folders list during a folder comparison.
 */
public final class LocalFileFactory {

	private static final boolean POSIX = FileSystems.getDefault().supportedFileAttributeViews().contains("posix"); //$NON-NLS-1$

	private static final int S_IFDIR = 0040000;
	private static final int S_IFREG = 0100000;
	private static final int S_IFLNK = 0120000;

	/** Per thread: entries listed {local, sftp} since folderCompareListDebugBegin(). */
	private static final ThreadLocal<long[]> LIST_COUNTS = new ThreadLocal<>();

	private static volatile Boolean trashSupported;

	private LocalFileFactory() {
	}

	/**
	 * Starts counting the entries the folders list on this thread.
	 */
	public static void folderCompareListDebugBegin() {
		LIST_COUNTS.set(new long[2]);
	}

	/**
	 * Ends the counting started on this thread.
	 * 
	 * @return {local entries, sftp entries}, or null when no counting was started
	 */
	public static long[] folderCompareListDebugEnd() {
		long[] counts = LIST_COUNTS.get();
		LIST_COUNTS.remove();
		return counts;
	}

	/**
	 * Adds listed entries to this thread's counts: scheme "file" to the local ones, "sftp" to the
	 * sftp ones; other schemes are not counted.
	 */
	public static void countListed(String scheme, int count) {
		long[] counts = LIST_COUNTS.get();
		if (counts == null) {
			return;
		}
		if ("file".equals(scheme)) { //$NON-NLS-1$
			counts[0] += count;
		} else if ("sftp".equals(scheme)) { //$NON-NLS-1$
			counts[1] += count;
		}
	}

	/**
	 * Makes the resource of an existing local path, with its file info read.
	 * 
	 * @param parent the folder that lists it, null for a root
	 * @param path the path
	 * @param extended whether the extended info is read (and, for a folder, for its children)
	 * @return a LocalFolderResource for a folder (or a link to one), else a LocalFileResource
	 * @throws IOException when the path does not exist (NoSuchFileException) or cannot be read
	 */
	public static AbstractResource create(LocalFolderResource parent, Path path, boolean extended) throws IOException {
		Stat st = stat(path, extended);
		if (st.directory) {
			return new LocalFolderResource(parent, path, extended, false, st);
		}
		return new LocalFileResource(parent, path, st);
	}

	/**
	 * The file info of one path.
	 */
	static final class Stat {
		boolean directory;
		boolean link;
		boolean hidden;
		boolean readable;
		boolean writable;
		boolean executable;
		long length;
		long modified;
		long created;
		long opened;
		int attributes;
		String owner;
		String group;
	}

	/**
	 * Reads the file info, following a symbolic link to its target; of a broken link, the link's
	 * own info.
	 */
	static Stat stat(Path path, boolean extended) throws IOException {
		Stat st = new Stat();
		st.link = Files.isSymbolicLink(path);
		LinkOption[] options = st.link && !Files.exists(path) ? new LinkOption[] { LinkOption.NOFOLLOW_LINKS }
				: new LinkOption[0];

		BasicFileAttributes attrs;
		if (POSIX) {
			PosixFileAttributes posix = Files.readAttributes(path, PosixFileAttributes.class, options);
			attrs = posix;
			int type = st.link ? S_IFLNK : posix.isDirectory() ? S_IFDIR : posix.isRegularFile() ? S_IFREG : 0;
			st.attributes = type | permissionBits(posix.permissions());
			if (extended) {
				st.owner = posix.owner().getName();
				st.group = posix.group().getName();
			}
		} else {
			DosFileAttributes dos = Files.readAttributes(path, DosFileAttributes.class, options);
			attrs = dos;
			st.attributes = (dos.isReadOnly() ? 0x1 : 0) | (dos.isHidden() ? 0x2 : 0) | (dos.isSystem() ? 0x4 : 0)
					| (dos.isDirectory() ? 0x10 : 0) | (dos.isArchive() ? 0x20 : 0);
			if (extended) {
				st.owner = Files.getOwner(path, options).getName();
			}
		}

		st.directory = attrs.isDirectory();
		st.length = attrs.size();
		st.modified = attrs.lastModifiedTime().toMillis();
		if (extended) {
			st.created = attrs.creationTime().toMillis();
			st.opened = attrs.lastAccessTime().toMillis();
		}
		st.hidden = Files.isHidden(path);
		st.readable = Files.isReadable(path);
		st.writable = Files.isWritable(path);
		st.executable = !st.directory && Files.isExecutable(path);
		return st;
	}

	private static int permissionBits(Set<PosixFilePermission> permissions) {
		int bits = 0;
		for (PosixFilePermission permission : permissions) {
			// OWNER_READ is the first constant and 0400 the highest bit: 0400 >> ordinal.
			bits |= 0400 >> permission.ordinal();
		}
		return bits;
	}

	/**
	 * @return whether Java offers a trash on this desktop
	 */
	static boolean isMoveToTrashSupported() {
		Boolean supported = trashSupported;
		if (supported == null) {
			supported = !GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
					&& Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH);
			trashSupported = supported;
		}
		return supported;
	}

	static void moveToTrash(Path path) throws IOException {
		if (!Desktop.getDesktop().moveToTrash(path.toFile())) {
			throw new IOException(NLS.bind(Msg.LocalFileFactory_notTrashed, path));
		}
	}

	/**
	 * Deletes a file, a link (not its target) or a folder with all its content.
	 */
	static void deleteTree(Path path) throws IOException {
		Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException ex) throws IOException {
				if (ex != null) {
					throw ex;
				}
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * @return the renamed path
	 */
	static Path rename(Path path, String newName, boolean overwrite) throws IOException {
		Path target = path.resolveSibling(newName);
		if (overwrite) {
			Files.move(path, target, StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.move(path, target);
		}
		return target;
	}

	/**
	 * @return false when the file store of the path is read-only
	 */
	static boolean canEverWrite(Path path) throws IOException {
		return !Files.getFileStore(path).isReadOnly();
	}

	static String fileName(Path path) {
		Path fileName = path.getFileName();
		return fileName != null ? fileName.toString() : path.toString();
	}
}
