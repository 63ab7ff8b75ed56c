package com.garmedor.ui;

import com.garmedor.PrefUtil;
import com.garmedor.interfaces.IDeltaDoc;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * A titled panel of the dashboard whose client shows or hides with a click on the title; whether
 * it is expanded is kept in the global preference of {@link #expandPrefKey()}.
 */
public class BaseExpandable extends Composite implements IMvcView {

	private static final String EXPANDED = "\u25be"; //$NON-NLS-1$
	private static final String COLLAPSED = "\u25b8"; //$NON-NLS-1$

	/** The view whose dashboard shows the panel. */
	protected final DeltaView view;
	/** The buttons of the panel by the id of their action or setting. */
	protected final Map<String, Button> buttons = new LinkedHashMap<>();

	private final Composite header;
	private final Label lblToggle;
	private final Label lblTitle;
	private final Composite client;
	private boolean expanded = true;
	private IMvcModel model;

	public BaseExpandable(Composite parent, int style, DeltaView view) {
		super(parent, style);
		this.view = view;
		setLayout(new GridLayout(1, false));

		header = new Composite(this, SWT.NONE);
		GridLayout glHeader = new GridLayout(2, false);
		glHeader.marginWidth = 0;
		glHeader.marginHeight = 0;
		header.setLayout(glHeader);
		header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		lblToggle = new Label(header, SWT.NONE);
		lblToggle.setText(EXPANDED);
		lblTitle = new Label(header, SWT.NONE);
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (Control control : new Control[] { header, lblToggle, lblTitle }) {
			control.addListener(SWT.MouseUp, this::onHeaderClick);
			control.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		}

		client = new Composite(this, SWT.NONE);
		GridLayout glClient = new GridLayout(1, false);
		glClient.marginHeight = 0;
		glClient.horizontalSpacing = 12;
		client.setLayout(glClient);
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/**
	 * @return the composite holding the panel's contents
	 */
	public Composite client() {
		return client;
	}

	public void setText(String text) {
		lblTitle.setText(text != null ? text : ""); //$NON-NLS-1$
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		lblTitle.setFont(font);
	}

	/**
	 * Shows or hides the client.
	 */
	public void setExpanded(boolean expanded) {
		if (this.expanded == expanded || isDisposed())
			return;
		this.expanded = expanded;
		lblToggle.setText(expanded ? EXPANDED : COLLAPSED);
		((GridData)client.getLayoutData()).exclude = !expanded;
		client.setVisible(expanded);
		layout(true, true);
		view.layoutDashboard();
	}

	private void onHeaderClick(Event event) {
		if (event.button != 1)
			return;
		String key = expandPrefKey();
		if (key != null)
			// The dashboard centre hears the change and expands or collapses the panel.
			PrefUtil.getGlobalPrefs().setValue(key, !expanded);
		else
			setExpanded(!expanded);
	}

	/**
	 * @return the global preference that keeps whether the panel is expanded, <code>null</code>
	 *         when it is not kept
	 */
	protected String expandPrefKey() {
		return null;
	}

	/**
	 * @return whether the buttons of the panel run the action with the event (else plainly)
	 */
	protected boolean shouldRunWithEvent(IAction action) {
		return false;
	}

	/**
	 * @return whether separators are drawn between the sections of the panel
	 */
	protected boolean showSeparators() {
		return true;
	}

	/**
	 * Makes a vertical line that separates two sections.
	 * @param width the width of the line's column
	 */
	public static Control createCompositeSeparator(Composite parent, int width) {
		Label separator = new Label(parent, SWT.SEPARATOR | SWT.VERTICAL);
		GridData gd = new GridData(SWT.CENTER, SWT.FILL, false, true);
		gd.widthHint = width;
		separator.setLayoutData(gd);
		return separator;
	}

	/**
	 * @return the document the panel shows, <code>null</code> while not connected
	 */
	public IDeltaDoc model() {
		return model instanceof IDeltaDoc ? (IDeltaDoc)model : null;
	}

	@Override
	public void connect(IMvcModel model, IMvcController controller) {
		this.model = model;
		String key = expandPrefKey();
		if (key != null)
			setExpanded(PrefUtil.getGlobalPrefs().getBoolean(key));
		updateUI();
	}

	@Override
	public void disconnect() {
		model = null;
	}

	/**
	 * A setting changed.
	 * @return whether the panel took the change
	 */
	public boolean prefChanged(IPreferenceStore prefs, String key) {
		return false;
	}

	/**
	 * Brings the buttons of actions up to date with their actions.
	 */
	protected void updateUI() {
		DeltaActionController controller = view.controller();
		if (controller == null)
			return;
		for (Map.Entry<String, Button> entry : buttons.entrySet()) {
			IAction action = controller.getAction(entry.getKey());
			Button button = entry.getValue();
			if (action == null || button.isDisposed())
				continue;
			button.setEnabled(action.isEnabled());
			if (action.getStyle() == IAction.AS_CHECK_BOX)
				button.setSelection(action.isChecked());
		}
	}

	/**
	 * Registers the button of an action of the panel.
	 */
	void addActionButton(IAction action, Button button) {
		if (action.getId() != null)
			buttons.put(action.getId(), button);
	}

	/**
	 * Runs the action as the panel wants it.
	 */
	void run(IAction action, Event event) {
		if (shouldRunWithEvent(action))
			action.runWithEvent(event);
		else
			action.run();
	}

	/**
	 * @return the panel the control is in, <code>null</code> for none
	 */
	static BaseExpandable of(Control control) {
		for (Control c = control; c != null; c = c.getParent())
			if (c instanceof BaseExpandable)
				return (BaseExpandable)c;
		return null;
	}
}
