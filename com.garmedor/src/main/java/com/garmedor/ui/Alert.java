package com.garmedor.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;

/**
 * An alert of the alert bar: a message with an icon (<code>SWT.ICON_*</code>), a style
 * (<code>SWT.CLOSE</code> lets the user close it) and optional action buttons.
 */
public class Alert implements IAlert {

	private String key;
	private String text;
	private final int icon;
	private final int style;
	private List<AlertAction> actions = Collections.emptyList();
	private Runnable onChange;

	/**
	 * @param key the key, or <code>null</code> to let the alert service make one
	 * @param text the message
	 * @param icon one of <code>SWT.ICON_ERROR</code>, <code>SWT.ICON_INFORMATION</code>,
	 *        <code>SWT.ICON_QUESTION</code>, <code>SWT.ICON_WARNING</code>
	 * @param style <code>SWT.CLOSE</code> or <code>SWT.NONE</code>
	 */
	public Alert(String key, String text, int icon, int style) {
		this.key = key;
		this.text = text != null ? text : ""; //$NON-NLS-1$
		this.icon = icon;
		this.style = style;
	}

	@Override
	public String getKey() {
		return key;
	}

	void setKey(String key) {
		this.key = key;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setText(String text) {
		this.text = text != null ? text : ""; //$NON-NLS-1$
		changed();
	}

	public int getIcon() {
		return icon;
	}

	public boolean isClosable() {
		return (style & SWT.CLOSE) != 0;
	}

	public List<AlertAction> getActions() {
		return actions;
	}

	/**
	 * Sets the buttons of the alert; an alert that is shown is updated at once.
	 */
	public void setActions(List<AlertAction> actions) {
		this.actions = actions != null ? new ArrayList<>(actions) : Collections.<AlertAction>emptyList();
		changed();
	}

	void setChangeListener(Runnable onChange) {
		this.onChange = onChange;
	}

	private void changed() {
		if (onChange != null)
			onChange.run();
	}

	@Override
	public String toString() {
		return "Alert[" + key + ": " + text + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
