package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.IStructDoc;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.structure.ui.actions.OpenFolderAction;

/**
 * A remote folder on a side: the chooser's Open drop-down, "Remote...", an sftp address typed
 * in its dialog; the remote folder (a loopback sftp server started here) is compared with a local
 * one; with a wrong password, and a wrong ftp port on the other side, both sides stay folders, each
 * with its error.
 */
class RemoteFolderTest {

	private static final String PASSWORD = "pw-Zq8xK"; //$NON-NLS-1$
	private static final String WRONG = "pw-Wr0ng"; //$NON-NLS-1$

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	@Test
	void sftpFolderIsComparedWithALocalOne() throws Exception {
		long time = 1_600_000_000_000L;
		Path local = TestSupport.tree("same.txt=abc", "local.txt=1", "sub/s.txt=x");
		Path served = TestSupport.tree("r/same.txt=abc", "r/remote.txt=2", "r/sub/s.txt=x");
		for (Path file : List.of(local.resolve("same.txt"), served.resolve("r/same.txt"), local.resolve("sub/s.txt"),
				served.resolve("r/sub/s.txt"))) {
			Files.setLastModifiedTime(file, FileTime.fromMillis(time));
		}
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1"); //$NON-NLS-1$
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempFile("garmedor-test", ".ser"))); //$NON-NLS-1$ //$NON-NLS-2$
		sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && PASSWORD.equals(password)); //$NON-NLS-1$
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(served));
		sshd.start();
		try {
			String address = "127.0.0.1:" + sshd.getPort() + "/r"; //$NON-NLS-1$ //$NON-NLS-2$
			FolderDeltaView view = TestSupport.open(local);
			// a wrong password: the side tells the error
			openRemote(view, Role.ONE, "sftp://", "sftp://tester:" + WRONG + "@" + address); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertNotNull(view.getInputs().get(Role.ONE).uriInfo().error());

			String uri = "sftp://tester:" + PASSWORD + "@" + address; //$NON-NLS-1$ //$NON-NLS-2$
			openRemote(view, Role.ONE, "sftp://tester:" + WRONG + "@" + address, uri); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(uri, view.getInput().uriInfo(Role.ONE).uri());
			assertNull(view.getInputs().get(Role.ONE).uriInfo().error());
			// the Open button now repeats the remote choice
			OpenFolderAction open = (OpenFolderAction) view.controller().getAction("openMB"); //$NON-NLS-1$
			assertFalse(open.shouldShowLocalAction());
			assertEquals("Choose a remote folder for this side", open.getToolTipText()); //$NON-NLS-1$
			IResource remoteRoot = (IResource) TestSupport.model(view).getRoot().getElement(Role.ONE);
			assertEquals("sftp", remoteRoot.file().scheme()); //$NON-NLS-1$
			assertTrue(TestSupport.node(view, "same.txt").isSame()); //$NON-NLS-1$
			assertTrue(TestSupport.node(view, "sub/s.txt").isSame()); //$NON-NLS-1$
			assertTrue(TestSupport.node(view, "local.txt").isDeleted()); //$NON-NLS-1$
			assertTrue(TestSupport.node(view, "remote.txt").isAdded()); //$NON-NLS-1$

			int closedPort;
			try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				closedPort = socket.getLocalPort();
			}
			openRemote(view, Role.REF, "sftp://", "ftp://127.0.0.1:" + closedPort + "/r"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			openRemote(view, Role.ONE, uri, "sftp://tester:" + WRONG + "@" + address); //$NON-NLS-1$ //$NON-NLS-2$
			for (IDoc doc : view.getInputs().values()) {
				assertInstanceOf(IStructDoc.class, doc);
				assertNotNull(doc.uriInfo().error());
			}
		} finally {
			sshd.stop(true);
		}
	}

	/**
	 * Picks "Remote..." in the side's Open drop-down, checks the address its dialog starts with,
	 * that it takes no local path, enters the address and waits for the comparison.
	 */
	private static void openRemote(FolderDeltaView view, Role role, String start, String uri) {
		TestSupport.focus(view, role);
		Gui.later(() -> {
			IAction open = view.controller().getAction("openMB"); //$NON-NLS-1$
			Menu menu = open.getMenuCreator().getMenu(view.getShell());
			assertEquals(2, menu.getItemCount());
			menu.getItem(1).notifyListeners(SWT.Selection, new Event());
		});
		Shell dialog = Gui.shell("Remote..."); //$NON-NLS-1$
		TestSupport.run(() -> {
			Text text = Gui.find(dialog, Text.class, SWT.NONE);
			assertEquals(start, text.getText());
			text.setText("/tmp"); //$NON-NLS-1$
			assertFalse(dialog.getDefaultButton().isEnabled());
			text.setText(uri);
			assertTrue(dialog.getDefaultButton().isEnabled());
		});
		Gui.press(dialog, IDialogConstants.OK_LABEL);
		TestSupport.waitForComparison(view);
	}
}
