package com.garmedor.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.IStructElement;
import com.garmedor.internal.resources.local.LocalFileFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Remote folders over sftp, against a server this test starts on the loopback address.
 */
class SftpResourcesTest {

	/**
	 * The only password the server accepts; the tests check that it never shows in display URIs or
	 * toString.
	 */
	private static final String PASSWORD = "s3cret-pw";
	private static final long TIME = 1_600_000_000_000L;

	@TempDir
	static Path tmp;

	private static SshServer server;
	private static Path served;

	@BeforeAll
	static void startServer() throws IOException {
		served = Files.createDirectories(tmp.resolve("served"));
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// Port 0 lets the system choose a free port; uri reads the real one from getPort after
		// start.
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.resolve("hostkey.ser")));
		server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && PASSWORD.equals(password));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// The sftp root maps onto served, so the remote path /r is served/r on disk.
		server.setFileSystemFactory(new VirtualFileSystemFactory(served));
		server.start();
	}

	@AfterAll
	static void stopServer() throws IOException {
		server.stop(true);
	}

	private static String uri(String password, String path) {
		// The user and password travel in the user-info part of the URI.
		return "sftp://tester:" + password + "@127.0.0.1:" + server.getPort() + path;
	}

	private static AbstractResource child(FolderResource folder, String name) throws IOException {
		for (IStructElement child : folder.getChildren(null)) {
			if (child.getName().equals(name)) {
				return (AbstractResource) child;
			}
		}
		return null;
	}

	@Test
	void remoteFolderListReadWriteRenameDelete() throws IOException {
		Path remote = Files.createDirectories(served.resolve("r"));
		Files.createDirectories(remote.resolve("sub"));
		Files.writeString(remote.resolve("sub/s.txt"), "s");
		Files.writeString(remote.resolve("a.txt"), "remote a");
		Files.setLastModifiedTime(remote.resolve("a.txt"), FileTime.fromMillis(TIME));

		FolderResource folder = (FolderResource) AbstractResource.resolve(uri(PASSWORD, "/r"));
		assertFalse(folder.getDisplayUri().contains(PASSWORD), folder.getDisplayUri());
		assertFalse(folder.toString().contains(PASSWORD));
		LocalFileFactory.folderCompareListDebugBegin();
		List<String> names = Arrays.stream(folder.getChildren(null)).map(IStructElement::getName).toList();
		// Only the getChildren call lies between begin and end, so the counts belong to that one
		// listing.
		assertArrayEquals(new long[] { 0, 2 }, LocalFileFactory.folderCompareListDebugEnd());
		assertEquals(List.of("a.txt", "sub"), names);

		AbstractResource a = child(folder, "a.txt");
		// "remote a" is 8 bytes.
		assertEquals(8, a.getSize());
		assertEquals(TIME, a.getLastModifiedTime());
		assertEquals("a.txt", a.rootlessPath());
		assertTrue(a.file().isReadable());
		// Unlike archive entries, remote files can be written.
		assertTrue(a.canEverWrite());
		try (InputStream in = a.getContents()) {
			assertEquals("remote a", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		// an upload keeps the content and the modification time
		Path local = Files.createDirectories(tmp.resolve("local"));
		Files.writeString(local.resolve("up.txt"), "uploaded");
		Files.setLastModifiedTime(local.resolve("up.txt"), FileTime.fromMillis(TIME - 5000));
		FolderResource localFolder = (FolderResource) AbstractResource.resolve(local.toString());
		folder.addChild(child(localFolder, "up.txt"), true, true, false, null, null);
		assertEquals("uploaded", Files.readString(remote.resolve("up.txt")));
		// The upload sets the remote time to the local one, 5 seconds before TIME.
		assertEquals(TIME - 5000, Files.getLastModifiedTime(remote.resolve("up.txt")).toMillis());

		AbstractResource up = child(folder, "up.txt");
		up.renameTo("moved.txt", null, false);
		assertTrue(Files.exists(remote.resolve("moved.txt")));
		assertFalse(Files.exists(remote.resolve("up.txt")));
		// The same object, renamed, now sets the time on moved.txt, so it follows its new name.
		up.setLastModifiedTime(TIME + 60_000);
		assertEquals(TIME + 60_000, Files.getLastModifiedTime(remote.resolve("moved.txt")).toMillis());

		// a move within the server renames; a folder is deleted with its content
		FolderResource sub = (FolderResource) child(folder, "sub");
		// Source and destination are on the same server; the returned element lies under sub and
		// the old name is gone.
		IStructElement moved = sub.addChild(up, true, true, true, null, null);
		assertEquals("sub/moved.txt", ((IResource) moved).rootlessPath());
		assertEquals("uploaded", Files.readString(remote.resolve("sub/moved.txt")));
		assertFalse(Files.exists(remote.resolve("moved.txt")));
		// Even with the flag false, the non-empty sub folder and its content are removed, leaving
		// only a.txt.
		folder.deleteChild(sub, false, null);
		assertEquals(List.of("a.txt"), Arrays.stream(remote.toFile().list()).toList());
	}

	@Test
	void wrongPasswordFailsWithoutTellingIt() {
		IOException ex = assertThrows(IOException.class, () -> AbstractResource.resolve(uri("wrong-pw", "/")));
		// Walks the whole cause chain; String.valueOf turns a null message into "null" so that
		// contains still works.
		for (Throwable t = ex; t != null; t = t.getCause()) {
			assertFalse(String.valueOf(t.getMessage()).contains("wrong-pw"), t.getMessage());
		}
	}
}
