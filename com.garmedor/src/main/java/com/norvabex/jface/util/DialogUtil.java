package com.norvabex.jface.util;

import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Spinner;

/**
 * Builds the controls of dialogs, preference pages and dashboard sections on grid layouts. Check
 * boxes and spinners bound to a preference carry the preference key as their data.
 */
public final class DialogUtil {

	private DialogUtil() {
	}

	/**
	 * @param numColumns the number of columns
	 * @param marginWidth the left and right margin
	 * @param marginHeight the top and bottom margin
	 * @param spacing the horizontal and vertical spacing between cells
	 * @return a grid layout with columns of unequal width
	 */
	public static GridLayout createGridLayout(int numColumns, int marginWidth, int marginHeight, int spacing) {
		GridLayout layout = new GridLayout(numColumns, false);
		layout.marginWidth = marginWidth;
		layout.marginHeight = marginHeight;
		layout.horizontalSpacing = spacing;
		layout.verticalSpacing = spacing;
		return layout;
	}

	/**
	 * @return grid data filling the cell and taking extra space in both directions
	 */
	public static GridData createFillGridData() {
		return new GridData(SWT.FILL, SWT.FILL, true, true);
	}

	/**
	 * @return a composite for one section of a dashboard: one column, no margins, at the top of
	 *         its cell
	 */
	public static Composite createSectionComposite(Composite parent) {
		Composite cmp = new Composite(parent, SWT.NONE);
		cmp.setLayout(createGridLayout(1, 0, 0, 2));
		cmp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		return cmp;
	}

	/**
	 * Adds a bold title spanning the parent's columns.
	 *
	 * @param separator true to add a horizontal line under the title
	 * @return the title's label
	 */
	public static Label createSectionTitle(Composite parent, String title, boolean separator) {
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setText(title);
		LocalResourceManager resources = new LocalResourceManager(JFaceResources.getResources(), lbl);
		lbl.setFont(resources.create(FontDescriptor.createFrom(parent.getFont()).setStyle(SWT.BOLD)));
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalSpan = columns(parent);
		lbl.setLayoutData(gd);
		if (separator) {
			Label line = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
			gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd.horizontalSpan = columns(parent);
			line.setLayoutData(gd);
		}
		return lbl;
	}

	/**
	 * @return a composite for a group of controls on a preference page: one column (callers may
	 *         change the number), no margins, filling the width
	 */
	public static Composite createPageComposite(Composite parent) {
		Composite cmp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		cmp.setLayout(layout);
		cmp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		return cmp;
	}

	/**
	 * Adds a check box bound to a boolean preference: its data is the key, and
	 * {@link #initializeFromPrefsAndNotify(Control, IPreferenceStore)} checks it from the store.
	 *
	 * @param text the label
	 * @param key the preference key
	 * @param toolTip the tool tip, or null
	 * @param hSpan the number of columns it spans
	 * @param listener notified when it is selected, or null
	 * @return the check box
	 */
	public static Button addButton(Composite parent, String text, String key, String toolTip, int hSpan,
			SelectionListener listener) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setData(key);
		if (toolTip != null) {
			button.setToolTipText(toolTip);
		}
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.horizontalSpan = hSpan;
		button.setLayoutData(gd);
		if (listener != null) {
			button.addSelectionListener(listener);
		}
		return button;
	}

	/**
	 * Adds a spinner from 0 to maximum; its data is the key's string form (null without key).
	 *
	 * @param key the preference the spinner is bound to (its toString() is the key), or null
	 * @param listener notified when the value changes, or null
	 * @return the spinner
	 */
	public static Spinner createSpinner(Composite parent, Object key, int maximum, SelectionListener listener) {
		Spinner spinner = new Spinner(parent, SWT.BORDER);
		spinner.setMinimum(0);
		spinner.setMaximum(maximum);
		spinner.setData(key == null ? null : key.toString());
		if (listener != null) {
			spinner.addSelectionListener(listener);
		}
		return spinner;
	}

	/**
	 * Sets the check boxes and spinners under the control whose data is a preference key to the
	 * store's values, and sends each a selection event so that its listeners (e.g. ones enabling
	 * dependent controls) see the value.
	 */
	public static void initializeFromPrefsAndNotify(Control control, IPreferenceStore prefs) {
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				initializeFromPrefsAndNotify(child, prefs);
			}
		}
		if (!(control.getData() instanceof String key)) {
			return;
		}
		if (control instanceof Button button && (button.getStyle() & (SWT.CHECK | SWT.TOGGLE)) != 0) {
			button.setSelection(prefs.getBoolean(key));
			button.notifyListeners(SWT.Selection, new Event());
		} else if (control instanceof Spinner spinner) {
			spinner.setSelection(prefs.getInt(key));
			spinner.notifyListeners(SWT.Selection, new Event());
		}
	}

	/**
	 * Adds an empty row of half a line's height spanning the parent's columns.
	 */
	public static void insertSpace(Composite parent) {
		insertSpace(parent, false);
	}

	/**
	 * Adds an empty row spanning the parent's columns.
	 *
	 * @param small true for a quarter of a line's height, false for half of it
	 */
	public static void insertSpace(Composite parent, boolean small) {
		Label spacer = new Label(parent, SWT.NONE);
		GC gc = new GC(spacer);
		int lineHeight;
		try {
			lineHeight = gc.getFontMetrics().getHeight();
		} finally {
			gc.dispose();
		}
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.heightHint = small ? lineHeight / 4 : lineHeight / 2;
		gd.horizontalSpan = columns(parent);
		spacer.setLayoutData(gd);
	}

	/**
	 * Adds an indented composite on a grid layout without margins.
	 *
	 * @param numColumns the composite's number of columns
	 * @param hSpan the number of the parent's columns it spans
	 * @return the composite; its layout data is a GridData
	 */
	public static Composite createIndentComposite(Composite parent, int numColumns, int hSpan) {
		return createIndentComposite(parent, numColumns, hSpan, -1, -1);
	}

	/**
	 * Adds an indented composite on a grid layout without margins.
	 *
	 * @param numColumns the composite's number of columns
	 * @param hSpan the number of the parent's columns it spans
	 * @param marginTop the top margin, or -1 for none
	 * @param vSpacing the vertical spacing, or -1 for the layout's default
	 * @return the composite; its layout data is a GridData
	 */
	public static Composite createIndentComposite(Composite parent, int numColumns, int hSpan, int marginTop,
			int vSpacing) {
		Composite cmp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(numColumns, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginLeft = LayoutConstants.getIndent();
		if (marginTop >= 0) {
			layout.marginTop = marginTop;
		}
		if (vSpacing >= 0) {
			layout.verticalSpacing = vSpacing;
		}
		cmp.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.horizontalSpan = hSpan;
		cmp.setLayoutData(gd);
		return cmp;
	}

	private static int columns(Composite parent) {
		Layout layout = parent.getLayout();
		return layout instanceof GridLayout ? ((GridLayout) layout).numColumns : 1;
	}
}
