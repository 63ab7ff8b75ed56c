package com.garmedor.structure.internal.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Keeps an editor control (a text field for an in-place rename, say) over a place of its parent
 * composite: the bounds come from computeBounds(), and the editor is laid out again when the
 * parent is resized or scrolled. Subclasses tie the bounds to a cell.
 */
public class ControlEdit {
	/** Horizontal alignment of the editor in its place: SWT.LEFT, SWT.RIGHT or SWT.CENTER. */
	public int horizontalAlignment = SWT.CENTER;
	/** If the editor takes the whole width of its place. */
	public boolean grabHorizontal = false;
	/** Vertical alignment of the editor in its place: SWT.TOP, SWT.BOTTOM or SWT.CENTER. */
	public int verticalAlignment = SWT.CENTER;
	/** If the editor takes the whole height of its place. */
	public boolean grabVertical = false;
	/** The least width of the editor, in pixels. */
	public int minimumWidth = 0;
	/** The least height of the editor, in pixels. */
	public int minimumHeight = 0;

	private Composite parent;
	private Control editor;
	private final Listener onParent = new Listener() {
		@Override
		public void handleEvent(Event event) {
			layout();
		}
	};

	public ControlEdit(Composite parent) {
		this.parent = parent;
		parent.addListener(SWT.Resize, onParent);
		ScrollBar bar = parent.getHorizontalBar();
		if (bar != null) {
			bar.addListener(SWT.Selection, onParent);
		}
		bar = parent.getVerticalBar();
		if (bar != null) {
			bar.addListener(SWT.Selection, onParent);
		}
	}

	/**
	 * Returns the editor's bounds in the parent: the parent's client area, aligned and sized by
	 * the fields of this class.
	 */
	public Rectangle computeBounds() {
		Rectangle area = parent.getClientArea();
		Rectangle rc = new Rectangle(area.x, area.y, minimumWidth, minimumHeight);
		if (grabHorizontal) {
			rc.width = Math.max(area.width, minimumWidth);
		}
		if (grabVertical) {
			rc.height = Math.max(area.height, minimumHeight);
		}
		if (horizontalAlignment == SWT.RIGHT) {
			rc.x += area.width - rc.width;
		} else if (horizontalAlignment != SWT.LEFT) {
			rc.x += (area.width - rc.width) / 2;
		}
		if (verticalAlignment == SWT.BOTTOM) {
			rc.y += area.height - rc.height;
		} else if (verticalAlignment != SWT.TOP) {
			rc.y += (area.height - rc.height) / 2;
		}
		return rc;
	}

	/**
	 * Unhooks from the parent. The editor control is not disposed: it belongs to the caller.
	 */
	public void dispose() {
		if (parent != null && !parent.isDisposed()) {
			parent.removeListener(SWT.Resize, onParent);
			ScrollBar bar = parent.getHorizontalBar();
			if (bar != null) {
				bar.removeListener(SWT.Selection, onParent);
			}
			bar = parent.getVerticalBar();
			if (bar != null) {
				bar.removeListener(SWT.Selection, onParent);
			}
		}
		parent = null;
		editor = null;
	}

	/**
	 * Returns the editor control, or null when none is set.
	 */
	public Control getEditor() {
		return editor;
	}

	/**
	 * Moves the editor to the bounds computeBounds() gives. Does nothing without a live editor.
	 */
	public void layout() {
		if (editor == null || editor.isDisposed()) {
			return;
		}
		// Keep the focus where it is: setBounds can move it on some platforms.
		boolean hadFocus = editor.getVisible() && editor.isFocusControl();
		editor.setBounds(computeBounds());
		if (hadFocus && !editor.isDisposed()) {
			editor.setFocus();
		}
	}

	/**
	 * Sets the editor control, a child of the parent, and lays it out. Null removes it.
	 */
	public void setEditor(Control editor) {
		this.editor = editor;
		if (editor == null) {
			return;
		}
		editor.setVisible(true);
		layout();
	}
}
