package com.norvabex.io;

import com.norvabex.NorvabexMsg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Access to the local file system's services.
 */
public final class IO {

	private static final IFileSystem FILE_SYSTEM = new LocalFileSystem();

	private IO() {
	}

	/**
	 * @return the local file system
	 */
	public static IFileSystem fileSystem() {
		return FILE_SYSTEM;
	}

	/**
	 * The local file system through java.nio and SWT's Program.
	 */
	private static final class LocalFileSystem implements IFileSystem {

		@Override
		public boolean isReadSymbolicLinkSupported() {
			// java.nio reads link targets on every platform Java runs on.
			return true;
		}

		@Override
		public String readSymbolicLink(String path) throws IOException {
			return Files.readSymbolicLink(Paths.get(path)).toString();
		}

		/**
		 * No native context menu is bound; the submenu offers what the platform's program launcher
		 * does: open the files with their programs, and show the folders holding them.
		 */
		@Override
		public Menu attachContextMenu(Shell shell, Menu menu, Set<File> files) {
			if (files.isEmpty()) {
				return null;
			}
			Menu subMenu = new Menu(menu);
			MenuItem miOpen = new MenuItem(subMenu, SWT.PUSH);
			miOpen.setText(NorvabexMsg.FileSystem_open);
			miOpen.addListener(SWT.Selection, e -> {
				for (File file : files) {
					Program.launch(file.getPath());
				}
			});
			Set<String> folders = new LinkedHashSet<>();
			for (File file : files) {
				if (file.getParent() != null) {
					folders.add(file.getParent());
				}
			}
			if (!folders.isEmpty()) {
				MenuItem miShow = new MenuItem(subMenu, SWT.PUSH);
				miShow.setText(NorvabexMsg.FileSystem_showInFolder);
				miShow.addListener(SWT.Selection, e -> {
					for (String folder : folders) {
						Program.launch(folder);
					}
				});
			}
			return subMenu;
		}
	}
}
