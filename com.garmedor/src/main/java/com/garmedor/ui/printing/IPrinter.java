package com.garmedor.ui.printing;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;

/**
 * Where a print job goes: a printer of the system.
 * A job starts when its graphics context is first asked for and ends with {@link #endJob()} or
 * {@link #cancelJob()}. Used on the UI thread.
 */
public interface IPrinter {

	/**
	 * @return the graphics context of the job, starting the job on the first call
	 */
	GC gc();

	/**
	 * @return the device drawn on, for fonts, colours and images
	 */
	Device device();

	/**
	 * @return the resolution of the pages
	 */
	Point getDPI();

	/**
	 * @return the area of a page that can be printed on
	 */
	Rectangle getClientArea();

	/**
	 * Begins a page.
	 */
	void startPage();

	/**
	 * Ends the page begun last.
	 */
	void endPage();

	/**
	 * Ends the job: the pages are printed or written.
	 */
	void endJob();

	/**
	 * Drops the job.
	 */
	void cancelJob();

	/**
	 * Lets the user choose where to print in the print dialog (GTK's offers Print to File).
	 *
	 * @param shell the shell of the dialog
	 * @param jobName the name of the job
	 * @return the printer, <code>null</code> when the user cancelled
	 */
	static IPrinter choose(Shell shell, String jobName) {
		PrinterData data = new PrintDialog(shell, SWT.NONE).open();
		return data != null ? new SwtPrinter(data, jobName) : null;
	}
}
