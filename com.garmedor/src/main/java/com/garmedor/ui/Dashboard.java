package com.garmedor.ui;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The top of a comparison view: its panels one below the other (the workflow strip, the header
 * with the tool bar and the alerts, the centre with the settings and actions).
 */
public class Dashboard extends Composite {

	/**
	 * The panels of the dashboard, top to bottom.
	 */
	public enum Panel {
		WORKFLOW, HEADER, CENTER
	}

	private final Map<Panel, Control> panels = new EnumMap<>(Panel.class);

	public Dashboard(Composite parent, int style) {
		super(parent, style);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		setLayout(gl);
	}

	/**
	 * Puts a control (a child of the dashboard) in as a panel; its layout data is left alone when
	 * it has some.
	 */
	void setPanel(Panel panel, Control control) {
		if (control == null)
			return;
		if (control.getLayoutData() == null)
			control.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		panels.put(panel, control);
	}

	public boolean hasPanel(Panel panel) {
		Control control = panels.get(panel);
		return control != null && !control.isDisposed();
	}

	/**
	 * @return the control of the panel, <code>null</code> when the dashboard has none
	 */
	public Control getPanel(Panel panel) {
		return hasPanel(panel) ? panels.get(panel) : null;
	}
}
