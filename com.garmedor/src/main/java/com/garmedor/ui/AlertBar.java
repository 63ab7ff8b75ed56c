package com.garmedor.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import com.garmedor.BoldFontCache;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * The alert bar of a comparison view: one row per alert, newest last. Takes no height while it
 * holds no alert. The service may be used from any thread; the rows change on the UI thread.
 */
class AlertBar extends Composite implements IAlertService {

	private final Map<String, IAlert> alerts = new LinkedHashMap<>();
	private final Map<String, Composite> rows = new LinkedHashMap<>();
	private final Runnable onLayout;
	private int keyCount;

	/**
	 * @param onLayout run after the bar changed its height
	 */
	AlertBar(Composite parent, Runnable onLayout) {
		super(parent, SWT.NONE);
		this.onLayout = onLayout;
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 1;
		setLayout(gl);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		if (rows.isEmpty())
			return new Point(wHint != SWT.DEFAULT ? wHint : 0, 0);
		return super.computeSize(wHint, hHint, changed);
	}

	@Override
	public IAlert getAlert(String key) {
		synchronized (alerts) {
			return key != null ? alerts.get(key) : null;
		}
	}

	/**
	 * Callable from any thread: the alert is known at once, its row is made on the UI thread.
	 */
	@Override
	public String addAlert(final IAlert alert) {
		final String key;
		synchronized (alerts) {
			String aKey = alert.getKey();
			if (aKey == null) {
				aKey = "alert." + (++keyCount); //$NON-NLS-1$
				if (alert instanceof Alert)
					((Alert)alert).setKey(aKey);
			}
			key = aKey;
			alerts.put(key, alert);
		}
		if (alert instanceof Alert) {
			((Alert)alert).setChangeListener(() -> runInUi(() -> {
				if (getAlert(key) == alert)
					showRow(key, alert);
			}));
		}
		runInUi(() -> {
			if (getAlert(key) == alert) {
				removeRow(key);
				showRow(key, alert);
			}
		});
		return key;
	}

	/**
	 * Callable from any thread.
	 */
	@Override
	public void removeAlert(final String key) {
		if (key == null)
			return;
		IAlert alert;
		synchronized (alerts) {
			alert = alerts.remove(key);
		}
		if (alert instanceof Alert)
			((Alert)alert).setChangeListener(null);
		runInUi(() -> {
			if (getAlert(key) == null && removeRow(key))
				relayout();
		});
	}

	/**
	 * Runs the widget work now on the UI thread, else later on it; nothing once the bar is gone.
	 */
	private void runInUi(final Runnable runnable) {
		if (isDisposed())
			return;
		if (Display.getCurrent() == getDisplay()) {
			runnable.run();
			return;
		}
		getDisplay().asyncExec(() -> {
			if (!isDisposed())
				runnable.run();
		});
	}

	private boolean removeRow(String key) {
		Composite row = rows.remove(key);
		if (row == null)
			return false;
		row.dispose();
		return true;
	}

	/**
	 * Creates or rebuilds the row of an alert.
	 */
	private void showRow(String key, IAlert alert) {
		Composite row = rows.get(key);
		if (row == null) {
			row = new Composite(this, SWT.BORDER);
			row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			rows.put(key, row);
		} else {
			for (Control child : row.getChildren())
				child.dispose();
		}
		Alert richAlert = alert instanceof Alert ? (Alert)alert : null;
		int actionCount = richAlert != null ? richAlert.getActions().size() : 0;
		boolean closable = richAlert != null && richAlert.isClosable();
		GridLayout gl = new GridLayout(2 + actionCount + (closable ? 1 : 0), false);
		gl.marginHeight = 2;
		row.setLayout(gl);

		Label lblIcon = new Label(row, SWT.NONE);
		lblIcon.setImage(getDisplay().getSystemImage(richAlert != null ? richAlert.getIcon() : SWT.ICON_INFORMATION));
		lblIcon.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));

		Label lblText = new Label(row, SWT.WRAP);
		lblText.setText(alert.getText());
		GridData gdText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gdText.widthHint = 200;
		lblText.setLayoutData(gdText);

		if (richAlert != null) {
			for (AlertAction alertAction : richAlert.getActions()) {
				final IAction action = alertAction.action();
				Button btn = new Button(row, SWT.PUSH);
				btn.setText(action.getText() != null ? action.getText().replace("&", "") : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				btn.setToolTipText(action.getToolTipText());
				btn.setEnabled(action.isEnabled());
				if (alertAction.isPrimary())
					btn.setFont(BoldFontCache.get(btn.getFont()));
				btn.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
				btn.addListener(SWT.Selection, e -> {
					if (action.isEnabled())
						action.runWithEvent(e);
				});
			}
			if (closable) {
				Button btnClose = new Button(row, SWT.PUSH | SWT.FLAT);
				btnClose.setText("\u00d7"); //$NON-NLS-1$
				btnClose.setToolTipText(UIMsg.Alert_close);
				btnClose.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
				btnClose.addListener(SWT.Selection, e -> removeAlert(key));
			}
		}
		relayout();
	}

	private void relayout() {
		if (isDisposed())
			return;
		layout(true, true);
		if (onLayout != null)
			onLayout.run();
	}
}
