package com.garmedor.ui;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.IFiltersListener;
import com.garmedor.interfaces.IFolderFilter;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;

import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * The "Settings" panel of the dashboard with the sections every kind of comparison has: what text
 * comparisons ignore, and the filters in use. Its settings are those of the connected document.
 */
public class CommonPrefsExpandable extends BaseExpandable {

	/** The settings shown: the connected document's, else the global ones. */
	protected IPreferenceStore prefs;

	private Composite cmpFilters;
	private IFilters filters;
	private final IFiltersListener onFilters = this::filtersChanged;

	public CommonPrefsExpandable(Composite parent, int style, DeltaView view) {
		super(parent, style, view);
		prefs = view.preferences();
		setText(UIMsg.CommonPrefsExpandable_title);
	}

	/**
	 * Adds the section with the check boxes of what text comparisons ignore.
	 */
	protected void createIgnoreSection() {
		Composite cmp = createSection(UIMsg.CommonPrefsExpandable_ignore);
		addPrefButton(cmp, UIMsg.CommonPrefsExpandable_ignoreCase, PrefKey.C_IGNORE_CHAR_CASE);
		addPrefButton(cmp, UIMsg.CommonPrefsExpandable_ignoreWhitespace, PrefKey.C_IGNORE_WHITESPACE);
		addPrefButton(cmp, UIMsg.CommonPrefsExpandable_ignoreLineEndings, PrefKey.C_IGNORE_LINE_ENDINGS);
	}

	/**
	 * Adds the section that lists the enabled filters of the document.
	 */
	protected void createFiltersSection() {
		cmpFilters = createSection(UIMsg.CommonPrefsExpandable_filters);
		updateFilters();
	}

	private Composite createSection(String title) {
		Composite cmp = new Composite(client(), SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 2;
		cmp.setLayout(gl);
		cmp.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		Label lblTitle = new Label(cmp, SWT.NONE);
		lblTitle.setText(title);
		return cmp;
	}

	private void addPrefButton(Composite parent, String text, PrefKey key) {
		final String keyName = key.toString();
		final Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setData(keyName);
		button.setSelection(prefs.getBoolean(keyName));
		button.addListener(SWT.Selection, e -> prefs.setValue(keyName, button.getSelection()));
		buttons.put(keyName, button);
	}

	@Override
	public void connect(IMvcModel model, IMvcController controller) {
		IDeltaDoc dDoc = model instanceof IDeltaDoc ? (IDeltaDoc)model : null;
		prefs = dDoc != null && dDoc.preferences() != null ? dDoc.preferences() : PrefUtil.getGlobalPrefs();
		setFilters(dDoc != null ? dDoc.filters() : null);
		super.connect(model, controller);
		updatePrefButtons();
	}

	@Override
	public void disconnect() {
		setFilters(null);
		super.disconnect();
	}

	@Override
	public boolean prefChanged(IPreferenceStore prefs, String key) {
		Button button = buttons.get(key);
		if (button == null || button.isDisposed() || prefs != this.prefs && !PrefUtil.getGlobalPrefs().equals(prefs))
			return false;
		button.setSelection(this.prefs.getBoolean(key));
		return true;
	}

	private void updatePrefButtons() {
		for (Button button : buttons.values())
			if (!button.isDisposed() && button.getData() instanceof String && (button.getStyle() & SWT.CHECK) != 0)
				button.setSelection(prefs.getBoolean((String)button.getData()));
	}

	private void setFilters(IFilters newFilters) {
		if (filters == newFilters)
			return;
		if (filters != null)
			filters.removeFilterListener(onFilters);
		filters = newFilters;
		if (filters != null)
			filters.addFilterListener(onFilters);
		updateFilters();
	}

	private void filtersChanged(Set<? extends IFilter> changed) {
		if (Display.getCurrent() != null)
			updateFilters();
		else if (!isDisposed())
			getDisplay().asyncExec(this::updateFilters);
	}

	/**
	 * Lists the enabled filters, one a line.
	 */
	private void updateFilters() {
		if (cmpFilters == null || cmpFilters.isDisposed())
			return;
		Control[] children = cmpFilters.getChildren();
		for (int ix = 1; ix < children.length; ix++)
			children[ix].dispose();
		int count = 0;
		if (filters != null) {
			for (IFilter filter : filters.getAllAsList()) {
				if (!filter.isEnabled())
					continue;
				Label lbl = new Label(cmpFilters, SWT.NONE);
				lbl.setText(filter instanceof IFolderFilter ? ((IFolderFilter)filter).getDisplayExpression() : filter.toString());
				count++;
			}
		}
		if (count == 0)
			new Label(cmpFilters, SWT.NONE).setText(UIMsg.CommonPrefsExpandable_noFilters);
		cmpFilters.layout(true);
		layout(true, true);
		view.layoutDashboard();
	}

	@Override
	public void dispose() {
		setFilters(null);
		super.dispose();
	}
}
