/*
 * Mirrors one action on a custom-painted canvas. When the action fires a property change, the chip
 * repaints and refreshes its tooltip, moving to the UI thread if the change came from elsewhere. A
 * left click inside its bounds flips a check-box action's state and then runs it, through the
 * expandable found for the chip when there is one. Preferred size and painting use the same
 * padding constants, so the measured size matches what is drawn.
 */
package com.garmedor.ui;

import java.util.function.Supplier;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * A chip that shows and toggles a check-box action: a rounded label with a dot in the colour of
 * a kind of difference, drawn filled while the action is checked.
 */
public class DeltaChip extends Canvas {

	private static final int DOT = 8;
	private static final int PAD = 6;

	private final IAction action;
	private final Supplier<RGB> dotColor;
	/**
	 * Changes may arrive off the UI thread; the refresh is then posted asynchronously, and dropped
	 * once the chip is disposed.
	 */
	private final IPropertyChangeListener onAction = event -> {
		if (Display.getCurrent() != null)
			refresh();
		else if (!isDisposed())
			getDisplay().asyncExec(this::refresh);
	};

	/**
	 * @param dotColor gives the colour of the dot; a <code>null</code> colour draws no dot
	 */
	public DeltaChip(Composite parent, IAction action, Supplier<RGB> dotColor) {
		super(parent, SWT.DOUBLE_BUFFERED);
		this.action = action;
		this.dotColor = dotColor;
		setToolTipText(action.getToolTipText());
		addListener(SWT.Paint, this::paint);
		addListener(SWT.MouseUp, this::onMouseUp);
		action.addPropertyChangeListener(onAction);
		// Keeps the action from holding on to the chip after disposal.
		addListener(SWT.Dispose, event -> action.removePropertyChangeListener(onAction));
	}

	private String text() {
		String text = action.getText();
		// Strips the ampersands that mark mnemonics in action text; an action without text draws
		// an empty label.
		return text != null ? text.replace("&", "") : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private void refresh() {
		if (isDisposed())
			return;
		setToolTipText(action.getToolTipText());
		redraw();
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		try {
			Point extent = gc.textExtent(text());
			// A 40×15 text gives width 6+8+3+40+6 = 63 and height max(15,8)+6 = 21.
			int width = PAD + DOT + PAD / 2 + extent.x + PAD;
			int height = Math.max(extent.y, DOT) + PAD;
			return new Point(wHint != SWT.DEFAULT ? wHint : width, hHint != SWT.DEFAULT ? hHint : height);
		} finally {
			gc.dispose();
		}
	}

	private void paint(Event event) {
		GC gc = event.gc;
		gc.setAntialias(SWT.ON);
		Point size = getSize();
		Display display = getDisplay();
		boolean checked = action.isChecked();
		boolean enabled = action.isEnabled();
		Color bg = display.getSystemColor(checked ? SWT.COLOR_LIST_SELECTION : SWT.COLOR_WIDGET_BACKGROUND);
		Color fg = display.getSystemColor(!enabled ? SWT.COLOR_WIDGET_DISABLED_FOREGROUND
				: checked ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_WIDGET_FOREGROUND);
		// Clears to the parent's colour so the corners outside the rounded shape blend in.
		gc.setBackground(getParent().getBackground());
		gc.fillRectangle(0, 0, size.x, size.y);
		gc.setBackground(bg);
		// Arc sizes equal to the height make both ends fully round.
		gc.fillRoundRectangle(0, 0, size.x - 1, size.y - 1, size.y, size.y);
		gc.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawRoundRectangle(0, 0, size.x - 1, size.y - 1, size.y, size.y);
		RGB rgb = dotColor != null ? dotColor.get() : null;
		int x = PAD;
		if (rgb != null) {
			gc.setBackground(DeltaColor.forDevice(display).colorFromRgb(rgb));
			gc.fillOval(x, (size.y - DOT) / 2, DOT, DOT);
			// The ring keeps the dot visible on a background of the same hue.
			gc.setForeground(fg);
			gc.drawOval(x, (size.y - DOT) / 2, DOT, DOT);
		}
		// The text always starts after the dot's slot, even when no dot is drawn.
		x += DOT + PAD / 2;
		gc.setForeground(fg);
		Point extent = gc.textExtent(text());
		gc.drawText(text(), x, (size.y - extent.y) / 2, true);
	}

	private void onMouseUp(Event event) {
		if (event.button != 1 || !action.isEnabled())
			return;
		Point size = getSize();
		// Releasing the button outside the chip cancels the click.
		if (event.x < 0 || event.y < 0 || event.x >= size.x || event.y >= size.y)
			return;
		// Toggled before running, so the action sees its new state.
		if (action.getStyle() == IAction.AS_CHECK_BOX)
			action.setChecked(!action.isChecked());
		BaseExpandable expandable = BaseExpandable.of(this);
		if (expandable != null)
			expandable.run(action, event);
		else
			action.runWithEvent(event);
		redraw();
	}
}
