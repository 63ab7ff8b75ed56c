package com.norvabex.io;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

/**
 * Services of the local file system beyond java.io.File.
 */
public interface IFileSystem {

	/**
	 * @return true when {@link #readSymbolicLink(String)} can read link targets
	 */
	boolean isReadSymbolicLinkSupported();

	/**
	 * @param path the path of a symbolic link
	 * @return the link's target, as stored in the link
	 * @throws IOException if the path is no link or cannot be read
	 */
	String readSymbolicLink(String path) throws IOException;

	/**
	 * Makes a submenu of the menu with the file operations the platform offers for the files.
	 *
	 * @param shell the shell the menu belongs to
	 * @param menu the menu the submenu belongs to
	 * @param files the files the operations act on
	 * @return the submenu, or null when the platform offers nothing for the files
	 */
	Menu attachContextMenu(Shell shell, Menu menu, Set<File> files);
}
