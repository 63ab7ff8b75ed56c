package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Which side names a VFS location and which files open as folders.
 */
class VfsUtilTest {

	@Test
	void schemeIsTheLowerCasePrefixButNoDriveLetterOrPath() {
		assertEquals("sftp", VfsUtil.getScheme("SFTP://user@host/x"));
		assertEquals("zip", VfsUtil.getScheme("zip:file:///tmp/a.zip!/d"));
		assertEquals("", VfsUtil.getScheme("C:\\data"));
		assertEquals("", VfsUtil.getScheme("/home/a:b"));
		assertEquals("", VfsUtil.getScheme("1x://h"));
		assertEquals("", VfsUtil.getScheme(""));
		assertEquals("", VfsUtil.getScheme(null));
	}

	@Test
	void vfsSchemesAreThoseWithAProviderExceptFile() {
		assertTrue(VfsUtil.hasVfsScheme("sftp://127.0.0.1/x"));
		assertTrue(VfsUtil.hasVfsScheme("ftp://127.0.0.1/x"));
		assertTrue(VfsUtil.hasVfsScheme("zip:file:///tmp/a.zip"));
		assertFalse(VfsUtil.hasVfsScheme("file:///tmp"));
		assertFalse(VfsUtil.hasVfsScheme("/tmp/a.zip"));
		assertFalse(VfsUtil.hasVfsScheme("C:\\a.zip"));
		assertFalse(VfsUtil.hasVfsScheme("nosuchscheme://h/x"));
	}

	@Test
	void archiveExtensionsInAnyCase() {
		for (String ext : new String[] { "zip", "JAR", "tar", "tgz", "tbz2", "gz", "bz2" }) {
			assertTrue(VfsUtil.isArchiveExtension(ext), ext);
		}
		assertFalse(VfsUtil.isArchiveExtension("txt"));
		assertFalse(VfsUtil.isArchiveExtension(""));
		assertTrue(VfsUtil.hasArchiveExtension("/data/backup.tar.gz"));
		assertTrue(VfsUtil.hasArchiveExtension("Lib.Jar"));
		assertFalse(VfsUtil.hasArchiveExtension("/data/zip"));
		assertFalse(VfsUtil.hasArchiveExtension("/data.zip/readme"));
		assertFalse(VfsUtil.hasArchiveExtension(".zip"));
	}
}
