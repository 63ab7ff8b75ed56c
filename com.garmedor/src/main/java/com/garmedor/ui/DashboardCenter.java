package com.garmedor.ui;

import com.garmedor.PrefUtil;
import com.garmedor.interfaces.IDeltaDoc;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * The centre panel of a comparison view's dashboard, connected to the view's document: it follows
 * the document's settings and the global ones through {@link #prefChanged(IPreferenceStore, String)}.
 */
public class DashboardCenter extends Composite implements IMvcView {

	private final DeltaView deltaView;
	private IMvcModel model;
	private IPreferenceStore docPrefs;

	private final IPropertyChangeListener onPrefs = new IPropertyChangeListener() {
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			if (Display.getCurrent() == null) {
				if (!isDisposed())
					getDisplay().asyncExec(() -> propertyChange(event));
				return;
			}
			if (isDisposed() || model == null)
				return;
			if (prefChanged((IPreferenceStore)event.getSource(), event.getProperty()))
				deltaView.layoutDashboard();
		}
	};

	public DashboardCenter(Composite parent, int style, DeltaView deltaView) {
		super(parent, style);
		this.deltaView = deltaView;
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 2;
		setLayout(gl);
	}

	protected DeltaView deltaView() {
		return deltaView;
	}

	/**
	 * Shows the document (an {@link IDeltaDoc}) and follows its settings.
	 */
	@Override
	public void connect(IMvcModel model, IMvcController controller) {
		removePrefListeners();
		this.model = model;
		if (model instanceof IDeltaDoc) {
			docPrefs = ((IDeltaDoc)model).preferences();
			if (docPrefs != null)
				docPrefs.addPropertyChangeListener(onPrefs);
		}
		PrefUtil.getGlobalPrefs().addPropertyChangeListener(onPrefs);
	}

	@Override
	public void disconnect() {
		removePrefListeners();
		model = null;
	}

	private void removePrefListeners() {
		if (docPrefs != null)
			docPrefs.removePropertyChangeListener(onPrefs);
		docPrefs = null;
		PrefUtil.getGlobalPrefs().removePropertyChangeListener(onPrefs);
	}

	/**
	 * A setting changed.
	 * @param prefs the store that changed
	 * @param key the key of the setting
	 * @return whether the panel changed its contents (and the dashboard must be laid out anew)
	 */
	protected boolean prefChanged(IPreferenceStore prefs, String key) {
		return false;
	}

	@Override
	public void dispose() {
		removePrefListeners();
		model = null;
		super.dispose();
	}
}
