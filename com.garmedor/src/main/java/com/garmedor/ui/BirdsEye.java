package com.garmedor.ui;

import com.garmedor.Delta;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * The bird's-eye ruler of a comparison view: a marker for each difference (or run of adjacent
 * differences) over the whole height of the compared items, and a frame around the part that is
 * scrolled into view. A click on a marker selects its difference.
 */
public abstract class BirdsEye extends Canvas {

	/**
	 * A mark on the ruler for one difference, or for a run of adjacent ones of the same kind.
	 */
	public static class Marker {

		protected int y;
		protected int height;
		/** The difference the marker stands for (the last one merged into it). */
		protected Delta delta;

		public Marker(int y, int height) {
			this.y = y;
			this.height = height;
		}

		public Delta delta() {
			return delta;
		}

		public boolean containsDelta(Delta delta) {
			return this.delta == delta;
		}

		/**
		 * @return whether the marker of the next difference continues this one: same kind, and
		 *         starting where this one ends
		 */
		public boolean canMergeWith(Marker marker) {
			return delta != null && delta.isOverallKind(marker.delta()) && marker.y <= y + height + 1;
		}

		/**
		 * Stretches this marker over the other one.
		 */
		public void mergeWith(Marker marker) {
			int bottom = Math.max(y + height, marker.y + marker.height);
			y = Math.min(y, marker.y);
			height = bottom - y;
		}

		boolean contains(int py) {
			return py >= y && py <= y + Math.max(height, MIN_HEIGHT);
		}
	}

	private static final int MIN_HEIGHT = 2;
	private static final int MARGIN = 2;

	/** The markers painted. */
	protected final List<Marker> markers = new ArrayList<>();
	/** Pixels per compared item. */
	protected float scale = 1;
	/** The height of the ruler. */
	protected int height;

	private final DeltaView view;
	private boolean recreate = true;
	private Marker tipMarker;

	public BirdsEye(Composite parent, DeltaView view) {
		super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		this.view = view;
		addListener(SWT.Paint, this::paint);
		addListener(SWT.Resize, e -> refresh());
		addListener(SWT.MouseDown, this::onMouseDown);
		addListener(SWT.MouseMove, this::onMouseMove);
	}

	public DeltaView view() {
		return view;
	}

	/**
	 * @return the markers of the current differences, in {@link #markers}
	 */
	protected abstract List<Marker> createMarkers();

	/**
	 * @param part {@link DeltaPart#BG} or {@link DeltaPart#BORDER}
	 */
	protected abstract Color getColor(Marker marker, DeltaPart part, boolean selected);

	/**
	 * @param clrBg takes the background colour of the tool tip in its first slot
	 * @return the tool tip at the mouse position of the event
	 */
	protected abstract String getToolTipText(Event e, Color[] clrBg);

	protected abstract boolean isMarkerSelected(Marker marker);

	/**
	 * Selects the difference of a clicked marker.
	 */
	protected abstract void select(Delta delta);

	protected void clearMarkers() {
		markers.clear();
	}

	/**
	 * @return whether the markers must be made anew since the last call (the ruler was refreshed
	 *         or resized)
	 */
	protected boolean shouldRecreateMarkers() {
		boolean should = recreate;
		recreate = false;
		return should;
	}

	/**
	 * @return the marker at the height, <code>null</code> for none
	 */
	public Marker hitTest(int y) {
		for (Marker marker : markers)
			if (marker.contains(y))
				return marker;
		return null;
	}

	/**
	 * Makes the markers anew and repaints.
	 */
	public void refresh() {
		recreate = true;
		if (!isDisposed())
			redraw();
	}

	private void paint(Event event) {
		GC gc = event.gc;
		Rectangle rc = getClientArea();
		height = rc.height;
		gc.setBackground(DeltaColor.getListBackgroundSystemColor());
		gc.fillRectangle(rc);
		if (height <= 0)
			return;
		for (Marker marker : createMarkers()) {
			boolean selected = isMarkerSelected(marker);
			Color bg = getColor(marker, DeltaPart.BG, selected);
			Color border = getColor(marker, DeltaPart.BORDER, selected);
			int h = Math.max(marker.height, MIN_HEIGHT);
			if (bg != null) {
				gc.setBackground(bg);
				gc.fillRectangle(MARGIN, marker.y, rc.width - 2 * MARGIN, h);
			}
			if (border != null) {
				gc.setForeground(border);
				gc.drawRectangle(MARGIN, marker.y, rc.width - 2 * MARGIN - 1, h - 1);
			}
		}
		paintViewport(gc, rc);
	}

	/**
	 * Frames the part of the items that is scrolled into view.
	 */
	private void paintViewport(GC gc, Rectangle rc) {
		ScrollBar sb = view.commonScrollBar();
		if (sb == null || sb.isDisposed() || sb.getMaximum() <= sb.getMinimum())
			return;
		int range = sb.getMaximum() - sb.getMinimum();
		if (sb.getThumb() >= range)
			return;
		int y = Math.round((float)(sb.getSelection() - sb.getMinimum()) / range * rc.height);
		int h = Math.max(MIN_HEIGHT, Math.round((float)sb.getThumb() / range * rc.height));
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
		gc.drawRectangle(0, y, rc.width - 1, Math.min(h, rc.height - y) - 1);
	}

	private void onMouseDown(Event event) {
		if (event.button != 1)
			return;
		Marker marker = hitTest(event.y);
		if (marker != null && marker.delta() != null)
			select(marker.delta());
		scrollTo(event.y);
	}

	/**
	 * Scrolls the view so that the items at the height of the ruler are in the middle.
	 */
	private void scrollTo(int y) {
		ScrollBar sb = view.commonScrollBar();
		if (sb == null || sb.isDisposed() || height <= 0)
			return;
		int range = sb.getMaximum() - sb.getMinimum();
		int selection = sb.getMinimum() + Math.round((float)y / height * range) - sb.getThumb() / 2;
		sb.setSelection(selection);
		sb.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Shows the tool tip of the marker under the mouse.
	 */
	private void onMouseMove(Event event) {
		Marker marker = hitTest(event.y);
		if (marker == tipMarker && getToolTipText() != null)
			return;
		tipMarker = marker;
		setToolTipText(getToolTipText(event, new Color[1]));
	}
}
