/*
 * Builds the folder-comparison preference panel and keeps its widgets and an IPreferenceStore in
 * sync in both directions. Each check box or radio button carries either a comparison Method or a
 * preference-key string as widget data, and that type decides how it is read and written. Method
 * buttons together form one integer preference, which DiffMethodUtil encodes and decodes. Every
 * other button maps to its own boolean key, and each spinner maps to an int key. Edits go through
 * onSelect or onSpinner into the store, and store changes come back through onProp and
 * updateUIFromPrefs. The dashboard host gets a compact two-column layout, and the other hosts get
 * one column.
 */
package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.App;
import com.garmedor.BoldFontCache;
import com.garmedor.DiffMethodUtil;
import com.garmedor.PrefKey;
import com.garmedor.script.Comparison;
import com.garmedor.script.Comparison.Method;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.StructContextId;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.AlertComposite;
import com.norvabex.jface.util.DialogUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Widget;

public class FolderPrefPageComposite extends AlertComposite {
	
	
	/**
	 * Names the container that embeds the panel; only PREF_DASHBOARD changes the layout and the
	 * shorter labels, and the other two values are treated alike here.
	 */
	public enum Host {
		DEFAULT_PREF_PAGE,
		
		PREF_DASHBOARD,
		
		PREF_PAGE,
	}
	
	private final static Logger LOG = LoggerFactory.getLogger(FolderPrefPageComposite.class);
	
	private Button chbBbbThreshold;
	
	private Button chbContent;
	
	private Button chbDateThreshold;
	
	private Button chbDaylight;
	
	private Button chbTimezone;
	
	/**
	 * Controls that are enabled only while comparison by content is on.
	 */
	List<Control> contentCtls = new LinkedList<Control>();
	
	final Host host;
	
	private Label lblBbbUnit;
	
	/**
	 * Maps each comparison method to its check box or radio button, so the method set can be read
	 * from the UI and written back to it.
	 */
	private Map<Method, Button> method2Btn = new HashMap<Method, Button>();
	
	/** Called when preferences change. */
	private final IPropertyChangeListener onProp =
			new IPropertyChangeListener() {
				
				// Re-reads every widget from the store whenever any property in it changes; the
				// disposed check stops it from touching widgets that are gone.
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					if (isDisposed()) {
						return;
					}
					
					updateUIFromPrefs();
				}
			};
	
	/** Adapter for checkbox change. */
	private final SelectionListener onSelect =
			new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					// String data is a boolean preference key and is written straight away; Method
					// buttons are not written here, because updatePrefsFromUI then rebuilds the
					// whole method set from all method buttons before the enabled states are
					// refreshed.
					Widget widget = e.widget;
					Object data = widget.getData();
					if (data instanceof String key && widget instanceof Button) {
						prefs.setValue(key,
								((Button)widget).getSelection());
					}
					
					updatePrefsFromUI();
					
					updateControlUI();
				}
			};
			
	private final SelectionListener onSpinner =
			new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent event) {
					// The spinner's data is used as the int preference key, so each spinner must
					// be created with its key as data.
					Widget widget = event.widget;
					String key = (String)widget.getData();
					prefs.setValue(key,
							((Spinner)widget).getSelection());
				}
			};
	
	private IPreferenceStore prefs;
	
	/**
	 * Controls that are enabled only while comparison by content is off, that is, the attribute
	 * and date checks.
	 */
	List<Control> quickCtls = new LinkedList<Control>();
	
	private Spinner spnBbbThreshold;
	
	private Spinner spnDateThreshold;
	
	/** Ctor. */
	public FolderPrefPageComposite(Composite parent,
	                               int style,
	                               IPreferenceStore prefs,
	                               Host host) {
		// createControls must run before updateUIFromPrefs, because the refresh finds its widgets
		// by walking the children of this composite. The property listener itself is added only
		// through setPreferences.
		super(parent, style);
		
		this.prefs = prefs;
		this.host = host;
		
		UiUtil.setHelpContextId(parent, StructContextId.FOLDER_PREF_PAGE);
		
		createControls();
		
		Dialog.applyDialogFont(this);
		
		updateUIFromPrefs();
		// A parent's disposal does not call dispose(), so the listener is also removed here.
		addListener(SWT.Dispose, e -> setPreferences(this.prefs, null));
	}
	
	/**
	 * Decodes the stored integer bit set into the set of chosen comparison methods.
	 */
	private Set<Method> chosenMethod() {
		return DiffMethodUtil.fromInt(prefs.getInt(PrefKey.D_COMP_METHOD.toString()));
	}
	
	/**
	 * Lays out the check box, the spinner (capped at 9999) and the unit label in three columns
	 * with no spacing, and returns the indent composite so the caller can set its layout
	 * exclusion.
	 */
	private Composite createBbbThresholdControls(Composite parent) {
		Composite cmpIndent = DialogUtil.createIndentComposite(parent, 3, 1);
		
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.numColumns = 3;
		
		Composite group = new Composite(cmpIndent, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		group.setLayout(layout);
		
		chbBbbThreshold = createButton(group, SWT.CHECK, PrefKey.D_COMP_BBB_THRESHOLD_ON.toString());
		contentCtls.add(chbBbbThreshold);
		chbBbbThreshold.setLayoutData(
				new GridData(SWT.LEFT, SWT.CENTER, false, false));
		chbBbbThreshold.setText(StructMsg.FolderPrefPage_bbbLargerThan);
		
		spnBbbThreshold = DialogUtil.createSpinner(group, PrefKey.D_COMP_BBB_THRESHOLD, 9999, onSpinner);
		spnBbbThreshold.setLayoutData(new GridData(SWT.LEFT,
				SWT.CENTER, false, false));
		contentCtls.add(spnBbbThreshold);
		
		lblBbbUnit = new Label(group, SWT.NONE);
		lblBbbUnit.setLayoutData(
				new GridData(SWT.LEFT, SWT.CENTER, true, false));
		lblBbbUnit.setText(StructMsg.FolderPrefPage_bbbUnits);
		
		return cmpIndent;
	}
	
	/**
	 * Stores a Method as data, so the sync code treats this button as part of the method set.
	 */
	private Button createButton(Composite parent, int style, Method key) {
		Button button = new Button(parent, style);
		button.setData(key);
		button.addSelectionListener(onSelect);
		
		return button;
	}
	
	/**
	 * Stores a preference key as data, so the sync code treats this button as its own boolean
	 * preference.
	 */
	private Button createButton(Composite parent, int style, String key) {
		Button button = new Button(parent, style);
		button.setData(key);
		button.addSelectionListener(onSelect);
		
		return button;
	}
	
	/**
	 * The dashboard passes zero top margin and spacing for a tighter layout; other hosts pass -1
	 * to DialogUtil.
	 */
	private void createContentDiffControls(Composite parent) {
		int marginTop = isDashboardHost() ? 0 : -1;
		int vSpacing = isDashboardHost() ? 0 : -1;
		Composite cmpIndent = DialogUtil.createIndentComposite(parent, 1, 1, marginTop, vSpacing);
		
		// Both radios share one parent composite, so SWT keeps at most one of BYTE_BY_BYTE and
		// AS_TEXT selected.
		Button rbBbb = createButton(cmpIndent, SWT.RADIO, Comparison.Method.BYTE_BY_BYTE);
		rbBbb.setText(StructMsg.FolderPrefPage_bbb);
		contentCtls.add(rbBbb);
		method2Btn.put(Comparison.Method.BYTE_BY_BYTE, rbBbb);
		
		Button rbAsText = createButton(cmpIndent, SWT.RADIO, Comparison.Method.AS_TEXT);
		rbAsText.setText(StructMsg.FolderPrefPage_asText);
		contentCtls.add(rbAsText);
		method2Btn.put(Comparison.Method.AS_TEXT, rbAsText);
		
		// On the dashboard the threshold row is left out of the grid layout.
		Composite bbbThreshold = createBbbThresholdControls(cmpIndent);
		((GridData)bbbThreshold.getLayoutData()).exclude = isDashboardHost();
	}
	
	/** Creates this page's widget tree. */
	protected void createControls() {
		// The dashboard puts the method checks in a left column and the content options in a right
		// column. Other hosts stack a bold heading, the method checks, the content options and an
		// extra-info check box in one column.
		if (isDashboardHost()) {
			Composite cmp = new Composite(this, SWT.NONE);
			cmp.setLayout(DialogUtil.createGridLayout(2, 0, 0, 2));
			cmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			
			Composite cmpCol1 = new Composite(cmp, SWT.NONE);
			cmpCol1.setLayout(DialogUtil.createGridLayout(1, 0, 0, 0));
			cmpCol1.setLayoutData(
					new GridData(SWT.FILL, SWT.FILL, true, true));
			
			Composite cmpCol2 = new Composite(cmp, SWT.NONE);
			cmpCol2.setLayout(DialogUtil.createGridLayout(1, 0, 0, 0));
			cmpCol2.setLayoutData(
					new GridData(SWT.FILL, SWT.FILL, true, true));
			
			createComparisonMethodControls(cmpCol1);
			
			chbContent = createButton(cmpCol2, SWT.CHECK, PrefKey.D_COMP_BY_CONTENT.toString());
			chbContent.setLayoutData(
					new GridData(SWT.FILL, SWT.TOP, true, false));
			// Binding the empty string fills the message's placeholder with nothing.
			chbContent.setText(NLS.bind(StructMsg.FolderPrefPage_content, ""));
			
			createContentDiffControls(cmpCol2);
			
			setLayout(DialogUtil.createGridLayout(1, 0, 0, 0));
			setLayoutData(new GridData());
		} else {
			Label label = new Label(this, SWT.NONE);
			label.setFont(BoldFontCache.get(label.getFont()));
			label.setText(StructMsg.FolderPrefPage_compareBy);
			
			DialogUtil.insertSpace(this);
			
			createComparisonMethodControls(this);
			
			DialogUtil.insertSpace(this);
			
			chbContent = createButton(this, SWT.CHECK, PrefKey.D_COMP_BY_CONTENT.toString());
			chbContent.setLayoutData(
					new GridData(SWT.FILL, SWT.TOP, true, false));
			chbContent.setText(NLS.bind(StructMsg.FolderPrefPage_content, ""));
			
			createContentDiffControls(this);
			
			DialogUtil.insertSpace(this, true);
			
			// This check box also uses onSelect, so its key is written as a boolean and the method
			// set is rebuilt.
			DialogUtil.addButton(this, StructMsg.FolderPrefPage_collectInfoEx, PrefKey.D_COLLECT_INFO_EX.toString(), null, 1, onSelect);
			
			setLayout(new GridLayout());
			setLayoutData(new GridData());
		}
	}
	
	/**
	 * Fills one row of the three-column date grid with a check box, a spinner and a suffix label;
	 * all three are quick controls.
	 */
	private Control createDateTresholdControl(Composite parent) {
		chbDateThreshold = createButton(parent, SWT.CHECK, PrefKey.D_COMP_DATE_THRESHOLD_ON.toString());
		chbDateThreshold.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		chbDateThreshold.setText(isDashboardHost()
				? StructMsg.FolderPrefPage_datePrecisionPreShort
				: StructMsg.FolderPrefPage_datePrecisionPre);
		quickCtls.add(chbDateThreshold);
		
		spnDateThreshold = DialogUtil.createSpinner(parent, PrefKey.D_COMP_DATE_THRESHOLD, 9999, onSpinner);
		// With three digits the spinner shows selection divided by 1000. A stored value of 1500
		// displays as 1.500, each step adds 0.100, and the 9999 cap displays as 9.999.
		spnDateThreshold.setDigits(3);
		spnDateThreshold.setIncrement(100);
		spnDateThreshold.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER, false, false));
		quickCtls.add(spnDateThreshold);
		
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		label.setText(isDashboardHost()
				? StructMsg.FolderPrefPage_datePrecisionPostShort
				: StructMsg.FolderPrefPage_datePrecisionPost);
		quickCtls.add(label);
		
		return chbDateThreshold;
	}
	
	private Control createDaylightDiffsControl(Composite parent) {
		chbDaylight = createButton(parent, SWT.CHECK,
				PrefKey.D_COMP_IGNORE_DAYLIGHT_DIFFS.toString());
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Spanning all three columns of the date grid gives this check box a row of its own.
		gridData.horizontalSpan = 3;
		chbDaylight.setLayoutData(gridData);
		chbDaylight.setText(isDashboardHost()
				? StructMsg.FolderPrefPage_daylightDiffsShort
				: StructMsg.FolderPrefPage_daylightDiffs);
		quickCtls.add(chbDaylight);
		
		return chbDaylight;
	}
	
	private void createComparisonMethodControls(Composite parent) {
		Method[] values = new Method[] {
				Comparison.Method.SIZE,
				Comparison.Method.ATTRIBUTES,
				Comparison.Method.DATE_MODIFIED};
		
		// The texts must match the values array index by index; on Windows the second box reads as
		// attributes, elsewhere as permissions.
		String[] texts = new String[] {
				StructMsg.FolderPrefPage_size,
				OS.WIN
					? StructMsg.FolderPrefPage_attributes
					: StructMsg.FolderPrefPage_permissions,
				StructMsg.FolderPrefPage_date};
		int valueCount = values.length;
		assert(valueCount == texts.length);
		for (int valueIx = 0; valueIx < valueCount; ++valueIx) {
			Method method = values[valueIx];
			Button chb = createButton(parent, SWT.CHECK, method);
			chb.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			chb.setText(texts[valueIx]);
			quickCtls.add(chb);
			
			method2Btn.put(method, chb);
		}
		
		// The date sub-block (timezone, daylight and threshold) is built for every host but left
		// out of the layout on the dashboard.
		int marginTop = isDashboardHost() ? 0 : -1;
		int vSpacing = isDashboardHost() ? 2 : -1;
		Composite cmpDate = DialogUtil.createIndentComposite(parent, 3, 1, marginTop, vSpacing);
		((GridLayout)cmpDate.getLayout()).horizontalSpacing = 0;
		
		createTimezoneDiffsControl(cmpDate);

		createDaylightDiffsControl(cmpDate);
		
		createDateTresholdControl(cmpDate);
		
		((GridData)cmpDate.getLayoutData()).exclude = isDashboardHost();
	}

	/**
	 * Spans the full three-column row, like the daylight box.
	 */
	private Control createTimezoneDiffsControl(Composite parent) {
		chbTimezone = createButton(parent, SWT.CHECK,
				PrefKey.D_COMP_IGNORE_TIMEZONE_DIFFS.toString());
		GridData gridData = new GridData();
		gridData.horizontalSpan = 3;
		chbTimezone.setLayoutData(gridData);
		chbTimezone.setText(isDashboardHost()
				? StructMsg.FolderPrefPage_timezoneDiffsShort
				: StructMsg.FolderPrefPage_timezoneDiffs);
		quickCtls.add(chbTimezone);
		
		return chbTimezone;
	}
	
	/**
	 * Override 
	 * @see Composite#dispose()
	 */
	@Override
	public void dispose() {
		// The finally block makes super.dispose run even if stopping the overlay store or removing
		// the listener throws. Clearing prefs afterwards makes the dispose listener's
		// setPreferences call pass null as its old store.
		try {
			for (Button btn : method2Btn.values()) {
				btn.dispose();
			}
			method2Btn.clear();
			
			if (prefs instanceof OverlayPrefStore overlayPrefs) {
				overlayPrefs.stop();
			}
			
			if (prefs != null) {
				prefs.removePropertyChangeListener(onProp);
			}
			prefs = null;
		} finally {
			super.dispose();
		}
	}
	
	public Host host() {
		return host;
	}
	
	private boolean isDashboardHost() {
		if (host == Host.PREF_DASHBOARD) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only an OverlayPrefStore reloads defaults; any other store is left as it is before the
	 * widgets are refreshed and the application state is saved.
	 */
	public void performDefaults() {
		if (prefs instanceof OverlayPrefStore overlayPrefs) {
			overlayPrefs.loadDefaults();
		}
		updateUIFromPrefs();
		
		App.instance().stateBoss().saveState();
	}
	
	public boolean performOk() {
		// On macOS a focused spinner gets a synthetic TAB key down and key up, each dispatched at
		// once. Any selection event they trigger reaches onSpinner and the store before the
		// overlay propagates.
		if (OS.OSX && !isDisposed()) {
			Display display = getDisplay();
			Control focusControl = display.getFocusControl();
			if (focusControl instanceof Spinner) {
				// Send TAB key traversal to the spinner.
				Event event = new Event();
				event.keyCode = SWT.TAB;
				event.type = SWT.KeyDown;
				display.post(event);
				display.readAndDispatch();
				event.type = SWT.KeyUp;
				display.post(event);
				display.readAndDispatch();
			}
		}
		
		// Only an overlay store pushes its values on; for any other store this method just returns
		// true.
		if (prefs instanceof OverlayPrefStore overlayPrefs) {
			overlayPrefs.propagate();
		}
		return true;
	}
	
	/**
	 * Moves onProp from the old store to the new one. A null new store leaves prefs null and skips
	 * the refresh, which is how the dispose listener detaches.
	 */
	public void setPreferences(IPreferenceStore oldPrefs, IPreferenceStore newPrefs) {
		if (oldPrefs != null) {
			oldPrefs.removePropertyChangeListener(onProp);
		}
		
		if (newPrefs != null) {
			newPrefs.addPropertyChangeListener(onProp);
		}
		
		prefs = newPrefs;
		
		if (newPrefs != null) {
			updateUIFromPrefs();
		}
	}
	
	/**
	 * The byte-threshold widgets need both AS_TEXT in the method set and content comparison on.
	 * The spinner also needs its own check box preference, so AS_TEXT plus content on with the
	 * threshold off enables the box and label but not the spinner.
	 */
	private void updateBbbThresholdControlUI() {
		Set<Method> method = chosenMethod();
		boolean enabled =
				method.contains(Method.AS_TEXT)
				&& prefs.getBoolean(PrefKey.D_COMP_BY_CONTENT.toString());
		
		chbBbbThreshold.setEnabled(enabled);
		
		spnBbbThreshold.setEnabled(enabled
				&& prefs.getBoolean(PrefKey.D_COMP_BBB_THRESHOLD_ON.toString()));

		lblBbbUnit.setEnabled(enabled);
	}
	
	/**
	 * Whole groups are toggled first; the two narrower updates then run last so their finer
	 * enabled states win for the threshold and date widgets, which sit in these lists too.
	 */
	private void updateControlUI() {
		boolean enable = prefs.getBoolean(PrefKey.D_COMP_BY_CONTENT.toString());
		
		for (Control control : quickCtls) {
			control.setEnabled(!enable);
		}
		
		for (Control control : contentCtls) {
			control.setEnabled(enable);
		}
		
		// If byte-by-byte is not selected, AS_TEXT is selected so one radio always shows as
		// chosen; this changes only the widget, not the stored method set.
		if (!method2Btn.get(Method.BYTE_BY_BYTE).getSelection()) {
			method2Btn.get(Method.AS_TEXT).setSelection(true);
		}
		updateBbbThresholdControlUI();

		updateDateControlUI();
	}
	
	/**
	 * Date options need DATE_MODIFIED chosen and content comparison off. For example, with SIZE
	 * and DATE_MODIFIED chosen and content off, all three are enabled, and the spinner is enabled
	 * only if the threshold check is on.
	 */
	private void updateDateControlUI() {
		Set<Method> method = chosenMethod();
		boolean enabled = method.contains(Method.DATE_MODIFIED)
				&& !prefs.getBoolean(PrefKey.D_COMP_BY_CONTENT.toString());

		chbDaylight.setEnabled(enabled);
		chbTimezone.setEnabled(enabled);
		chbDateThreshold.setEnabled(enabled);
		spnDateThreshold.setEnabled(enabled
				&& prefs.getBoolean(PrefKey.D_COMP_DATE_THRESHOLD_ON.toString()));
	}
	
	/**
	 * Collects every selected method button, check box or radio, into one set. For example, Size
	 * and Date checked with As Text selected stores the encoding of {SIZE, DATE_MODIFIED,
	 * AS_TEXT}.
	 */
	private void updatePrefsFromUI() {
		Set<Method> methods = EnumSet.noneOf(Method.class);
		
		for (Method dm : method2Btn.keySet()) {
			Button btn = method2Btn.get(dm);
			if (btn.getSelection()) {
				methods.add(dm);
			}
		}
		
		prefs.setValue(PrefKey.D_COMP_METHOD.toString(), DiffMethodUtil.toInt(methods));
	}
	
	/**
	 * Runs the refresh through the UiExecutor. Only check and radio buttons are synced, by method
	 * membership or by their boolean key, and then every spinner is set from its int key.
	 */
	public void updateUIFromPrefs() {
		UiExecutor.instance().execute(new Runnable() {
			
			@Override
			public void run() {
				Control[] children = ControlUtil.getChildren(FolderPrefPageComposite.this, Button.class);
				
				Set<Method> method = chosenMethod();
				if (LOG.isInfoEnabled()) {
					LOG.info(method + " : " + method);
				}
				
				for (Control child : children) {
					Button button = (Button)child;
					
					int style = button.getStyle();
					if (SWT.CHECK == (style & SWT.CHECK)
							|| SWT.RADIO == (style & SWT.RADIO)) {
						Object data = button.getData();
						if (data instanceof Method dm) {
							if (LOG.isInfoEnabled()) {
								LOG.info(button + " selected: " + method.contains(dm));
							}
							
							button.setSelection(method.contains(dm));
						} else if (data instanceof String key) {
							button.setSelection(prefs.getBoolean(key));
						} else {
							assert(false);
						}
					}
					
					// The enabled states are recomputed from the store after each button is
					// updated.
					updateControlUI();
				}
				
				children = ControlUtil.getChildren(FolderPrefPageComposite.this, Spinner.class);
				for (Control control : children) {
					Spinner child = (Spinner)control;
					String key = (String)control.getData();
					if (LOG.isInfoEnabled()) {
						LOG.info(child + " value: " + prefs.getInt(key));
					}
					child.setSelection(prefs.getInt(key));
					if (LOG.isInfoEnabled()) {
						LOG.info(child + " value: " + child.getSelection());
					}
				}
			}
		});
	}
	
}
