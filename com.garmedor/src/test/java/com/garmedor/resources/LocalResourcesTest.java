/*
 * Tests the local and archive resource classes against a real tree built in the JUnit temp
 * directory. The tests resolve paths and URIs, list children, read stat fields, copy, move,
 * rename, delete and save, and open zip and gzip-compressed tar files as folders. Each test builds
 * its own tree, resolves the root with AbstractResource.resolve and walks down by name with
 * child(), so every lookup goes through getChildren. Files are written with a fixed modification
 * time so that copies can be checked for keeping it. The symbolic link and the POSIX permissions
 * need a file system that supports both.
 */
package com.garmedor.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.IStructElement;
import com.garmedor.interfaces.IFileContentListener;
import com.norvabex.io.FileType;
import com.norvabex.io.NullSyncProgressMonitor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file system rules of the local disk and of archives, on a temporary tree:
 * root/{a/{x.txt, sub/y.txt}, b.txt, link -> a}.
 */
class LocalResourcesTest {

	/**
	 * Millisecond time given to every file written through write, so times can be compared
	 * exactly.
	 */
	private static final long TIME = 1_600_000_000_000L;

	@TempDir
	Path tmp;

	private Path tree() throws IOException {
		Path root = Files.createDirectories(tmp.resolve("root"));
		Files.createDirectories(root.resolve("a/sub"));
		write(root.resolve("a/x.txt"), "x content");
		write(root.resolve("a/sub/y.txt"), "y");
		write(root.resolve("b.txt"), "bee");
		// The link targets the absolute path of a, so a listing shows it as a directory.
		Files.createSymbolicLink(root.resolve("link"), root.resolve("a"));
		return root;
	}

	private static void write(Path file, String text) throws IOException {
		Files.writeString(file, text);
		// Set after writeString, because writing moves the time to now.
		Files.setLastModifiedTime(file, FileTime.fromMillis(TIME));
	}

	private static FolderResource folder(Path path) throws IOException {
		// The cast holds only when the path resolves to a folder, which directories and archives
		// do here.
		return (FolderResource) AbstractResource.resolve(path.toString());
	}

	private static AbstractResource child(FolderResource folder, String name) throws IOException {
		// Calls getChildren on every lookup and returns null when no child has the name, so a
		// caller that casts or dereferences the result fails on a missing name.
		for (IStructElement child : folder.getChildren(null)) {
			if (child.getName().equals(name)) {
				return (AbstractResource) child;
			}
		}
		return null;
	}

	private static List<String> names(FolderResource folder) throws IOException {
		// Names come in the order getChildren returns them; the tests expect them sorted.
		return Arrays.stream(folder.getChildren(null)).map(IStructElement::getName).toList();
	}

	private static String read(IResource file) throws IOException {
		// try-with-resources closes the stream, and the bytes are decoded as UTF-8.
		try (InputStream in = file.getContents()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void resolveAndList() throws IOException {
		Path root = tree();
		FolderResource folder = folder(root);
		// The resolved root has no parent, although its directory has one on disk.
		assertNull(folder.getParent());
		// Resolving the file URI must give a resource equal to the one resolved from the plain
		// path.
		assertEquals(folder, AbstractResource.resolve(root.toUri().toString()));
		// A missing path throws NoSuchFileException rather than returning null.
		assertThrows(NoSuchFileException.class, () -> AbstractResource.resolve(root.resolve("none").toString()));

		assertEquals(List.of("a", "b.txt", "link"), names(folder));
		AbstractResource link = child(folder, "link");
		// A link to a folder reports both a directory and a link.
		assertTrue(link.isDirectory());
		assertTrue(link.isSymbolicLink());
		FolderResource a = (FolderResource) child(folder, "a");
		// The child's parent is the very object it was listed from, not just an equal one.
		assertSame(folder, a.getParent());
		FolderResource sub = (FolderResource) child(a, "sub");
		// rootlessPath is relative to the resolved root and uses forward slashes.
		assertEquals("a/sub/y.txt", child(sub, "y.txt").rootlessPath());
		// Two separate listings give equal resources for the same file.
		assertEquals(child(sub, "y.txt"), child((FolderResource) child(a, "sub"), "y.txt"));

		folder.setExcluded(true);
		assertEquals(0, folder.getChildren(null).length);
	}

	@Test
	void statOfFilesAndFolders() throws IOException {
		Path root = tree();
		// rw-r----- is octal 0640, which attributes() below joins with the regular-file type bits
		// 0100000 into 0100640.
		Files.setPosixFilePermissions(root.resolve("b.txt"), PosixFilePermissions.fromString("rw-r-----"));
		FolderResource folder = folder(root);
		AbstractResource b = child(folder, "b.txt");
		assertEquals(FileType.FILE, b.getType());
		assertEquals(3, b.getSize());
		assertEquals(TIME, b.getLastModifiedTime());
		assertEquals(0100640, b.attributes());
		// the extended info only when the folder collects it
		assertNull(b.getOwner());
		assertEquals(0, b.createdTime());
		folder.setListFieldMask(true);
		// b is looked up again after setListFieldMask(true); the extra fields show on the new
		// lookup.
		b = child(folder, "b.txt");
		// The test itself created the file, so its owner is the user running the test.
		assertEquals(System.getProperty("user.name"), b.getOwner().getName());
		assertNotNull(b.getGroup());
		assertTrue(b.createdTime() > 0);
		// 0170000 masks the file type bits, and 040000 among them marks a directory.
		assertEquals(040000, folder.attributes() & 0170000);

		AbstractResource a = child(folder, "a");
		assertEquals(FileType.FOLDER, a.getType());
		// Folders report size 0.
		assertEquals(0, a.getSize());

		Files.delete(root.resolve("b.txt"));
		// After the file is deleted on disk, updateFileInfo reads it again and the type falls to
		// UNKNOWN.
		b.updateFileInfo();
		assertEquals(FileType.UNKNOWN, b.getType());
	}

	@Test
	void copyAndReplaceTrees() throws IOException {
		Path root = tree();
		Path dstPath = Files.createDirectories(tmp.resolve("dst"));
		FolderResource src = folder(root);
		FolderResource dst = folder(dstPath);

		// With the flags true, true, false the whole subtree of a is copied, contents and
		// modification times included, and the source stays in place.
		IStructElement copy = dst.addChild(child(src, "a"), true, true, false, null, null);
		assertEquals("a", copy.getName());
		assertEquals("x content", Files.readString(dstPath.resolve("a/x.txt")));
		assertEquals("y", Files.readString(dstPath.resolve("a/sub/y.txt")));
		assertEquals(TIME, Files.getLastModifiedTime(dstPath.resolve("a/sub/y.txt")).toMillis());
		assertTrue(Files.exists(root.resolve("a/x.txt")));

		// a shallow copy only makes the folder
		dst.addChild(child(src, "link"), true, false, false, null, null);
		// Copying the link this way makes a real folder named link with no entries.
		assertEquals(0, Files.list(dstPath.resolve("link")).count());

		// replacing: a file's content, a file by a folder, a folder by a file
		write(dstPath.resolve("b.txt"), "old and longer");
		// A directory named x.txt stands where the file x.txt is to be copied.
		Files.createDirectories(dstPath.resolve("x.txt"));
		dst.addChild(child(src, "b.txt"), false, true, false, null, null);
		// Exactly "bee" remains, so the longer old content is replaced entirely, not written over
		// in place.
		assertEquals("bee", Files.readString(dstPath.resolve("b.txt")));
		FolderResource a = (FolderResource) child(src, "a");
		dst.addChild(child(a, "x.txt"), false, true, false, null, null);
		assertEquals("x content", Files.readString(dstPath.resolve("x.txt")));
		Files.writeString(dstPath.resolve("sub"), "file in the way");
		// The file named sub is replaced by the folder together with its content.
		dst.addChild(child(a, "sub"), false, true, false, null, null);
		assertTrue(Files.isRegularFile(dstPath.resolve("sub/y.txt")));
	}

	@Test
	void moveCancelAndFailure() throws IOException {
		Path root = tree();
		Path dstPath = Files.createDirectories(tmp.resolve("dst"));
		FolderResource src = folder(root);
		FolderResource dst = folder(dstPath);

		// With the last flag true the source goes away, and the returned element names the
		// destination path.
		IStructElement moved = dst.addChild(child(src, "a"), true, true, true, null, null);
		assertTrue(Files.isRegularFile(dstPath.resolve("a/sub/y.txt")));
		assertFalse(Files.exists(root.resolve("a")));
		// For a local resource, getUri is the plain path string.
		assertEquals(dstPath.resolve("a").toString(), ((IResource) moved).getUri());

		// onto an existing folder the move copies into it and then deletes the source
		Files.createDirectories(root.resolve("a/sub"));
		write(root.resolve("a/sub/z.txt"), "z");
		dst.addChild(child(src, "a"), false, true, true, null, null);
		assertTrue(Files.isRegularFile(dstPath.resolve("a/sub/z.txt")));
		assertTrue(Files.isRegularFile(dstPath.resolve("a/sub/y.txt")));
		assertFalse(Files.exists(root.resolve("a")));

		// a cancel in the middle of a file leaves no part of it
		Files.write(root.resolve("big.bin"), new byte[3 * 64 * 1024]);
		NullSyncProgressMonitor cancelling = new NullSyncProgressMonitor() {
			@Override
			public boolean bytesTransferred(long transferred) {
				return false;
			}
		};
		assertNull(dst.addChild(child(src, "big.bin"), true, true, false, cancelling, null));
		assertFalse(Files.exists(dstPath.resolve("big.bin")));

		// a failure the handler lets pass keeps the source of a move
		FolderResource target = folder(Files.createDirectories(tmp.resolve("target")));
		Files.createDirectories(root.resolve("bad"));
		// A dangling link named x.txt makes copying that one entry fail.
		Files.createSymbolicLink(root.resolve("bad/x.txt"), root.resolve("none"));
		write(root.resolve("bad/y.txt"), "y");
		List<Throwable> handled = new ArrayList<>();
		// The handler records each failure while the other entries are still copied.
		target.addChild(child(src, "bad"), false, true, true, null, ex -> handled.add(ex));
		// Only the dangling link fails; y.txt arrives, and the source stays because the move did
		// not complete.
		assertEquals(1, handled.size());
		assertTrue(Files.isRegularFile(tmp.resolve("target/bad/y.txt")));
		assertTrue(Files.isRegularFile(root.resolve("bad/y.txt")));
		// without a handler the failure ends the copy
		assertThrows(IOException.class, () -> target.addChild(child(src, "bad"), false, true, true, null, null));
	}

	@Test
	void renameDeleteSetDateAndSave() throws IOException {
		Path root = tree();
		FolderResource folder = folder(root);
		AbstractResource b = child(folder, "b.txt");
		// renameTo updates the name and URI of the same object.
		b.renameTo("c.txt", null, false);
		assertEquals("c.txt", b.getName());
		assertEquals(root.resolve("c.txt").toString(), b.getUri());
		assertTrue(Files.exists(root.resolve("c.txt")));
		assertFalse(Files.exists(root.resolve("b.txt")));
		write(root.resolve("d.txt"), "d");
		// Renaming onto an existing name without the last flag throws FileAlreadyExistsException;
		// the call after it with true replaces the target.
		assertThrows(FileAlreadyExistsException.class, () -> child(folder, "d.txt").renameTo("c.txt", null, false));
		child(folder, "d.txt").renameTo("c.txt", null, true);
		assertEquals("d", Files.readString(root.resolve("c.txt")));
		// A new name holding a path separator is refused with an IOException.
		assertThrows(IOException.class, () -> child(folder, "c.txt").renameTo("a/c.txt", null, false));

		AbstractResource c = child(folder, "c.txt");
		// The time is set both on the object and on disk.
		c.setLastModifiedTime(TIME - 60_000);
		assertEquals(TIME - 60_000, c.getLastModifiedTime());
		assertEquals(TIME - 60_000, Files.getLastModifiedTime(root.resolve("c.txt")).toMillis());

		List<IStructElement> told = new ArrayList<>();
		List<IStructElement> requestorTold = new ArrayList<>();
		// Two listeners on the same folder: save passes requestor, so only listener hears about
		// that save.
		IFileContentListener listener = (cause, now) -> told.add(cause);
		IFileContentListener requestor = (cause, now) -> requestorTold.add(cause);
		folder.addContentChangeListener(listener);
		folder.addContentChangeListener(requestor);
		((FileResource) c).save(requestor, new ByteArrayInputStream("saved".getBytes(StandardCharsets.UTF_8)), null);
		assertEquals("saved", Files.readString(root.resolve("c.txt")));
		// The object's size follows the 5 saved bytes.
		assertEquals(5, c.getSize());
		assertEquals(List.of(c), told);
		assertTrue(requestorTold.isEmpty());

		// a link goes, not its target; a folder goes with its content
		folder.deleteChild(child(folder, "link"), false, null);
		assertFalse(Files.exists(root.resolve("link"), java.nio.file.LinkOption.NOFOLLOW_LINKS));
		assertTrue(Files.exists(root.resolve("a/x.txt")));
		AbstractResource a = child(folder, "a");
		folder.deleteChild(a, true, null);
		assertFalse(Files.exists(root.resolve("a")));
		// A deleted resource reports the UNKNOWN type.
		assertEquals(FileType.UNKNOWN, a.getType());
		// The link's deletion adds nothing to either list; the folder deletion passes no
		// requestor, so both listeners hear of it.
		assertEquals(List.of(c, a), told);
		assertEquals(List.of(a), requestorTold);
	}

	@Test
	void archiveIsAReadOnlyFolder() throws IOException {
		Path zip = tmp.resolve("pack.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			// The zip has no entry of its own for d, yet the listing shows a folder d built from
			// the path of d/e.txt.
			out.putNextEntry(new ZipEntry("d/e.txt"));
			out.write("entry".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
			out.putNextEntry(new ZipEntry("top.txt"));
			out.closeEntry();
		}
		FolderResource archive = folder(zip);
		assertEquals("pack.zip", archive.getName());
		assertEquals(List.of("d", "top.txt"), names(archive));
		FolderResource d = (FolderResource) child(archive, "d");
		AbstractResource e = child(d, "e.txt");
		assertEquals("entry", read(e));
		assertEquals(5, e.getSize());
		assertEquals("d/e.txt", e.rootlessPath());
		// Entries of an archive can never be written.
		assertFalse(e.canEverWrite());
		// An entry's URI resolves back to the same content.
		assertEquals("entry", read(AbstractResource.resolve(e.getUri())));

		FolderResource out = folder(Files.createDirectories(tmp.resolve("out")));
		// A folder inside an archive can be copied deeply to disk like a local one.
		out.addChild(d, true, true, false, null, null);
		assertEquals("entry", Files.readString(tmp.resolve("out/d/e.txt")));

		// a compressed tar opens as the tar's content
		Path tgz = tmp.resolve("pack.tar.gz");
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(Files.newOutputStream(tgz)))) {
			TarArchiveEntry entry = new TarArchiveEntry("d/e.txt");
			// A tar entry needs its size before the data: 5 bytes for "entry".
			entry.setSize(5);
			tar.putArchiveEntry(entry);
			tar.write("entry".getBytes(StandardCharsets.UTF_8));
			tar.closeArchiveEntry();
		}
		// The .tar.gz resolves directly to the tar's entries, with no separate gzip layer to step
		// through.
		FolderResource tarD = (FolderResource) child(folder(tgz), "d");
		assertEquals("entry", read(child(tarD, "e.txt")));
	}
}
