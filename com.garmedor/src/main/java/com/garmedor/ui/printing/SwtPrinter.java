/*
 * Wraps an SWT printer built from dialog data; gc() starts the job lazily, and endJob or cancelJob
 * closes it and disposes the printer, so each instance ends with one of them.
 */
package com.garmedor.ui.printing;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

/**
 * Prints to a printer of the system through SWT.
 */
public class SwtPrinter implements IPrinter {

	private final Printer printer;
	private final String jobName;
	/**
	 * Null until the job starts; endJob and cancelJob use it to tell whether a job exists.
	 */
	private GC gc;

	public SwtPrinter(PrinterData data, String jobName) {
		this.printer = new Printer(data);
		this.jobName = jobName;
	}

	@Override
	public GC gc() {
		if (gc == null) {
			// A refused job throws, leaving gc null so a later call retries.
			if (!printer.startJob(jobName)) {
				throw new IllegalStateException(jobName);
			}
			gc = new GC(printer);
		}
		return gc;
	}

	@Override
	public Device device() {
		return printer;
	}

	@Override
	public Point getDPI() {
		return printer.getDPI();
	}

	@Override
	public Rectangle getClientArea() {
		return printer.getClientArea();
	}

	@Override
	public void startPage() {
		printer.startPage();
	}

	@Override
	public void endPage() {
		printer.endPage();
	}

	@Override
	public void endJob() {
		if (gc != null) {
			gc.dispose();
			printer.endJob();
		}
		printer.dispose();
	}

	@Override
	public void cancelJob() {
		if (gc != null) {
			gc.dispose();
			printer.cancelJob();
		}
		printer.dispose();
	}
}
