package com.garmedor.tests;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

import com.garmedor.App;
import com.garmedor.IStructElement;
import com.garmedor.PrefUtil;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.structure.jobs.FolderCompareJobSupport;
import com.garmedor.ui.DeltaEditor;
import com.norvabex.io.FileType;

/**
 * What the in-program tests share: running on the UI thread, making small folder trees, opening a
 * folder comparison through the program's own createDocView and waiting for it, finding nodes.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Runs the code on the UI thread and returns its result; its exception is thrown here. */
	public static <T> T ui(Callable<T> code) {
		Object[] result = new Object[2];
		display().syncExec(() -> {
			try {
				result[0] = code.call();
			} catch (Throwable t) {
				result[1] = t;
			}
		});
		if (result[1] instanceof RuntimeException) {
			throw (RuntimeException) result[1];
		}
		if (result[1] instanceof Error) {
			throw (Error) result[1];
		}
		if (result[1] != null) {
			throw new IllegalStateException((Throwable) result[1]);
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Runs the code on the UI thread. */
	public static void run(Runnable code) {
		ui(() -> {
			code.run();
			return null;
		});
	}

	public static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/** Waits up to 20 s for the condition, checked off the UI thread; fails when it stays false. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what); //$NON-NLS-1$
			}
			sleep(50);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Makes a folder tree in a new temporary folder: each entry is "path=content" for a file or
	 * "path/" for a folder.
	 */
	public static Path tree(String... entries) throws IOException {
		Path root = Files.createTempDirectory("garmedor-test"); //$NON-NLS-1$
		for (String entry : entries) {
			int eq = entry.indexOf('=');
			if (eq < 0) {
				Files.createDirectories(root.resolve(entry));
			} else {
				Path file = root.resolve(entry.substring(0, eq));
				Files.createDirectories(file.getParent());
				Files.write(file, entry.substring(eq + 1).getBytes(StandardCharsets.UTF_8));
			}
		}
		return root;
	}

	/**
	 * Opens the folder comparison of the folders as the program does (two: REF and ONE; three:
	 * ONE, TWO and the ancestor REF) and waits until it is compared.
	 */
	public static FolderDeltaView open(Path... folders) {
		boolean threeWay = folders.length > 2;
		Role[] roles = threeWay ? new Role[] { Role.ONE, Role.TWO, Role.REF } : new Role[] { Role.REF, Role.ONE };
		Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
		for (int i = 0; i < roles.length; i++) {
			uriInfos.put(roles[i], new UriInfo(i < folders.length ? folders[i].toString() : "", FileType.FOLDER)); //$NON-NLS-1$
		}
		IDeltaDoc dDoc = App.instance().viewBoss().createDocView(uriInfos, PrefUtil.getGlobalPrefs(), null, threeWay,
				null, true, true);
		FolderDeltaView view = ui(() -> viewOf(dDoc));
		waitForComparison(view);
		return view;
	}

	/** Waits until no folder comparison runs and the UI has taken the results in. */
	public static void waitForComparison(FolderDeltaView view) {
		sleep(200);
		waitUntil("the comparison", () -> !FolderCompareJobSupport.hasRunningFolderCompareJobs() //$NON-NLS-1$
				&& !view.getInput().isWorking());
		sleep(200);
		run(() -> {
			while (display().readAndDispatch()) {
				// let the queued updates run
			}
		});
	}

	private static FolderDeltaView viewOf(IDeltaDoc dDoc) {
		for (IEditorReference ref : page().getEditorReferences()) {
			if (ref.getEditor(true) instanceof DeltaEditor editor && editor.deltaDoc() == dDoc) {
				return (FolderDeltaView) editor.deltaView();
			}
		}
		throw new AssertionError("no view on " + dDoc); //$NON-NLS-1$
	}

	/**
	 * Gives the side's tree the focus, as a click does; the window is activated first (after a
	 * dialog no window manager does so here).
	 */
	public static void focus(FolderDeltaView view, Role role) {
		run(() -> view.getShell().forceActive());
		waitUntil("the focus on " + role, () -> ui(() -> view.contentArea(role).setFocus() //$NON-NLS-1$
				&& view.getFocusRole() == role));
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Closes every comparison. */
	public static void closeAll() {
		run(() -> page().closeAllEditors(false));
	}

	public static StructDeltaModel model(FolderDeltaView view) {
		return (StructDeltaModel) view.deltaModel();
	}

	/** The node at the '/'-separated path of names below the root, found on any side. */
	public static IDiffNode node(FolderDeltaView view, String path) {
		IDiffNode node = model(view).getRoot();
		for (String name : path.split("/")) { //$NON-NLS-1$
			IDiffNode found = null;
			for (IDiffNode child : node.getChildren(true)) {
				for (IStructElement element : child.getElements().values()) {
					if (element != null && !StructDeltaModel.isNullElement(element) && name.equals(element.getName())) {
						found = child;
					}
				}
			}
			if (found == null) {
				throw new AssertionError("no node " + path); //$NON-NLS-1$
			}
			node = found;
		}
		return node;
	}
}
