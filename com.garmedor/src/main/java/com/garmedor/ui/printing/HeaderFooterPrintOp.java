package com.garmedor.ui.printing;

import com.garmedor.Msg;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;

/**
 * A print job whose pages have a header (a title at the left, the date at the right) and a footer
 * ("Page n of m"). The subclass prints the body ({@link #printBody()}) inside
 * {@link #getPrintableArea()}, starting and ending pages as it goes. {@link #run()} first runs a
 * copy of the job that draws nothing ({@link #newInstance}) to count the pages.
 */
public abstract class HeaderFooterPrintOp {

	/** The progress monitor that can cancel the job. */
	protected final IProgressMonitor pm;
	private final IPrinter printer;
	private final GC gc;
	private final Map<Image, Image> imageCopies = new HashMap<>();
	private Font font;
	private boolean dryRun;
	private boolean pageOpen;
	private int pageNo;
	private int pageCount;
	private final String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date());

	/**
	 * @param printer the printer; its job starts here, as measuring needs it
	 * @param pm the progress monitor that can cancel the job, may be <code>null</code>
	 */
	protected HeaderFooterPrintOp(IPrinter printer, IProgressMonitor pm) {
		this.printer = printer;
		this.pm = pm != null ? pm : new NullProgressMonitor();
		this.gc = printer.gc();
	}

	/**
	 * @return a new job of the same kind printing the same thing to the printer
	 */
	protected abstract HeaderFooterPrintOp newInstance(IPrinter printer, IProgressMonitor pm);

	/**
	 * Prints the body of the pages.
	 */
	protected abstract void printBody();

	/**
	 * @return the title in the header of each page; none by default
	 */
	protected String headerText() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * Prints the whole job and ends it; a cancelled job is dropped.
	 */
	public void run() {
		boolean done = false;
		try {
			HeaderFooterPrintOp counter = newInstance(printer, pm);
			counter.dryRun = true;
			try {
				counter.printPages();
			} finally {
				counter.disposeResources();
			}
			pageCount = counter.pageNo;
			if (!pm.isCanceled()) {
				printPages();
				done = !pm.isCanceled();
			}
		} finally {
			disposeResources();
			if (done) {
				printer.endJob();
			} else {
				printer.cancelJob();
			}
		}
	}

	private void printPages() {
		pageNo = 0;
		gc.setFont(font);
		printBody();
		if (pageNo == 0) {
			startPage(); // a job prints at least its header and footer
		}
		endPage();
	}

	private void disposeResources() {
		for (Image copy : imageCopies.values()) {
			copy.dispose();
		}
		imageCopies.clear();
		if (font != null) {
			font.dispose();
			font = null;
		}
	}

	/**
	 * Begins a page, unless one is open, with its header and footer.
	 *
	 * @return false when the job was cancelled
	 */
	protected boolean startPage() {
		if (pm.isCanceled()) {
			return false;
		}
		if (!pageOpen) {
			pageOpen = true;
			pageNo++;
			if (!dryRun) {
				printer.startPage();
				drawHeaderFooter();
			}
		}
		return true;
	}

	/**
	 * Ends the open page, if any.
	 */
	protected void endPage() {
		if (pageOpen) {
			pageOpen = false;
			if (!dryRun) {
				printer.endPage();
			}
		}
	}

	private void drawHeaderFooter() {
		Rectangle page = pageArea();
		int lineHeight = textExtent("Ag").y; //$NON-NLS-1$
		gc.setForeground(printer.device().getSystemColor(org.eclipse.swt.SWT.COLOR_BLACK));
		int dateWidth = textExtent(date).x;
		gc.setClipping(page.x, page.y, page.width - dateWidth - lineHeight, lineHeight);
		gc.drawString(headerText(), page.x, page.y, true);
		gc.setClipping((Rectangle) null);
		gc.drawString(date, page.x + page.width - dateWidth, page.y, true);
		int y = page.y + lineHeight + lineHeight / 4;
		gc.drawLine(page.x, y, page.x + page.width, y);
		String footer = NLS.bind(Msg.HeaderFooterPrintOp_page, Integer.valueOf(pageNo), Integer.valueOf(pageCount));
		Point extent = textExtent(footer);
		gc.drawString(footer, page.x + (page.width - extent.x) / 2, page.y + page.height - lineHeight, true);
	}

	/**
	 * @return the page inside its margins (half an inch), header and footer included
	 */
	private Rectangle pageArea() {
		Rectangle client = printer.getClientArea();
		Point dpi = printer.getDPI();
		int mx = dpi.x / 2;
		int my = dpi.y / 2;
		return new Rectangle(client.x + mx, client.y + my, client.width - 2 * mx, client.height - 2 * my);
	}

	/**
	 * @return the area of a page the body is printed in, between header and footer
	 */
	protected Rectangle getPrintableArea() {
		Rectangle page = pageArea();
		int band = textExtent("Ag").y * 2; //$NON-NLS-1$
		return new Rectangle(page.x, page.y + band, page.width, page.height - 2 * band);
	}

	/**
	 * Prints the text in the font of the data at its height in points, as on the screen. Only the
	 * name, height and style are passed on: a font's data can hold its size in screen pixels
	 * (GTK), which on the printer's far smaller pixels would print the text about a third as high.
	 */
	protected void setFontData(FontData fontData) {
		if (font != null) {
			font.dispose();
		}
		font = new Font(printer.device(), fontData.getName(), fontData.getHeight(), fontData.getStyle());
		gc.setFont(font);
	}

	/**
	 * @return the resolution of the printer
	 */
	protected Point getPrinterDPI() {
		return printer.getDPI();
	}

	/**
	 * @return the size in printer pixels of a size in pixels at the given resolution
	 */
	protected Point toPrinterSize(Point dpi, int width, int height) {
		Point printerDpi = printer.getDPI();
		return new Point(width * printerDpi.x / dpi.x, height * printerDpi.y / dpi.y);
	}

	/**
	 * @return the size of the text on one line
	 */
	protected Point textExtent(String text) {
		if (font != null) {
			gc.setFont(font);
		}
		return gc.textExtent(text);
	}

	/**
	 * @return the size of the text wrapped at the width
	 */
	protected Point textExtent(String text, int width) {
		TextLayout layout = newLayout(text, width);
		try {
			Rectangle bounds = layout.getBounds();
			return new Point(bounds.width, bounds.height);
		} finally {
			layout.dispose();
		}
	}

	private TextLayout newLayout(String text, int width) {
		TextLayout layout = new TextLayout(printer.device());
		layout.setFont(font != null ? font : gc.getFont());
		layout.setWidth(Math.max(1, width));
		layout.setText(text != null ? text : ""); //$NON-NLS-1$
		return layout;
	}

	/**
	 * Draws the text wrapped at the width, cut at the height.
	 */
	protected void drawText(String text, int x, int y, int width, int height) {
		if (dryRun || width <= 0 || height <= 0) {
			return;
		}
		TextLayout layout = newLayout(text, width);
		try {
			gc.setForeground(printer.device().getSystemColor(org.eclipse.swt.SWT.COLOR_BLACK));
			gc.setClipping(x, y, width, height);
			layout.draw(gc, x, y);
		} finally {
			gc.setClipping((Rectangle) null);
			layout.dispose();
		}
	}

	/**
	 * Draws the image scaled into the rectangle.
	 */
	protected void drawImage(Image image, int x, int y, int width, int height) {
		if (dryRun || image == null || image.isDisposed()) {
			return;
		}
		Device device = printer.device();
		Image printable = image.getDevice() == device ? image
				: imageCopies.computeIfAbsent(image, i -> new Image(device, i.getImageData()));
		Rectangle bounds = printable.getBounds();
		gc.drawImage(printable, 0, 0, bounds.width, bounds.height, x, y, width, height);
	}

	/**
	 * Fills the rectangle with the colour.
	 */
	protected void fillRectangle(int x, int y, int width, int height, Color color) {
		if (dryRun || color == null) {
			return;
		}
		Color printable = new Color(printer.device(), color.getRGB());
		gc.setBackground(printable);
		gc.fillRectangle(x, y, width, height);
		printable.dispose();
	}
}
