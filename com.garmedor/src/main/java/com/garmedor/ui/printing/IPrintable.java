package com.garmedor.ui.printing;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A view that can print what it shows.
 */
public interface IPrintable {

	/**
	 * Prints the view; called on the UI thread.
	 *
	 * @param printer the printer to print to
	 * @param pm the progress monitor that can cancel printing
	 */
	void print(IPrinter printer, IProgressMonitor pm);
}
