package com.norvabex.ui;

import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The operating system's own folder chooser (SWT's native directory dialog), open to subclassing.
 */
public class OSDirectoryDialog extends DirectoryDialog {

	/**
	 * @param parent the parent shell
	 * @param style the SWT style bits
	 */
	public OSDirectoryDialog(Shell parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
		// Subclassing only adds behaviour around the native dialog.
	}
}
