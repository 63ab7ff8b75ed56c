package com.garmedor.ui.printing;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Prints each page as a PNG image of an A4 page at the screen's resolution, into a folder: the
 * job name (letters, digits, '.', '-' and '_' kept) followed by "-" and the page number.
 */
class ImagePrinter implements IPrinter {

	private static final double A4_WIDTH_INCHES = 210 / 25.4;
	private static final double A4_HEIGHT_INCHES = 297 / 25.4;

	private final File folder;
	private final String fileName;
	private final Display display;
	private final Point dpi;
	private final Rectangle page;
	private Image image;
	private GC gc;
	private int pageCount;

	ImagePrinter(File folder, String jobName) {
		this.folder = folder;
		this.fileName = jobName.replaceAll("[^A-Za-z0-9._-]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
		this.display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		this.dpi = display.getDPI();
		this.page = new Rectangle(0, 0, (int) Math.round(A4_WIDTH_INCHES * dpi.x),
				(int) Math.round(A4_HEIGHT_INCHES * dpi.y));
	}

	@Override
	public GC gc() {
		if (gc == null) {
			image = new Image(display, page.width, page.height);
			gc = new GC(image);
			clear();
		}
		return gc;
	}

	private void clear() {
		gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.fillRectangle(page);
	}

	@Override
	public Device device() {
		return display;
	}

	@Override
	public Point getDPI() {
		return new Point(dpi.x, dpi.y);
	}

	@Override
	public Rectangle getClientArea() {
		return new Rectangle(page.x, page.y, page.width, page.height);
	}

	@Override
	public void startPage() {
		gc();
		clear();
	}

	/**
	 * Writes the page drawn since {@link #startPage()}.
	 */
	@Override
	public void endPage() {
		pageCount++;
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image.getImageData() };
		folder.mkdirs();
		loader.save(new File(folder, fileName + '-' + pageCount + ".png").getPath(), SWT.IMAGE_PNG); //$NON-NLS-1$
	}

	@Override
	public void endJob() {
		dispose();
	}

	@Override
	public void cancelJob() {
		dispose();
	}

	private void dispose() {
		if (gc != null) {
			gc.dispose();
			image.dispose();
			gc = null;
			image = null;
		}
	}
}
