/*
 * Edits the folder-comparison display preferences: which columns to show, what happens when a
 * comparison ends, the file window limit and replace confirmation. Edits go into an
 * OverlayPrefStore that sits over the page's preference store. createContents builds that overlay
 * from OVERLAY_KEYS, loads and starts it, builds the control groups and then fills them from it.
 * The checkbox and spinner listeners read the preference key from the widget's data and write the
 * new selection into the overlay. performOk propagates the overlay to the real store and saves
 * application state, performDefaults reloads defaults into overlay and widgets, and dispose stops
 * the overlay.
 */
package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.App;
import com.garmedor.BoldFontCache;
import com.garmedor.PrefKey;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.StructContextId;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.OverlayPrefStore.OverlayKey;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.PrefProviderPage;
import com.norvabex.jface.util.DialogUtil;
import com.norvabex.util.OS;

import org.eclipse.jface.dialogs.Dialog;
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
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class FolderDisplayPrefPage extends PrefProviderPage implements
		IWorkbenchPreferencePage
{
	/**
	 * Shared by every checkbox: writes the button's boolean selection into the overlay under the
	 * key held in the widget's data; any other widget type reaches assert false, which only fails
	 * when assertions are enabled.
	 */
	private final SelectionListener onSelect = new SelectionAdapter()
	{
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			Widget widget = e.widget;
			if (widget instanceof Button)
			{
				String key = (String)widget.getData();
				overlayPrefs.setValue(key, ((Button)widget).getSelection());
			}
			else
				assert false;
		}
	};

	/**
	 * The widget is cast to Spinner without a check, so this listener must only be attached to
	 * spinners; the int selection is stored under the key from the widget's data.
	 */
	private final SelectionListener onSpinner = new SelectionAdapter()
	{
		@Override
		public void widgetSelected(SelectionEvent event)
		{
			Widget widget = event.widget;
			String key = (String)widget.getData();
			overlayPrefs.setValue(key, ((Spinner)widget).getSelection());
		}
	};

	/**
	 * Created in createContents; dispose, performOk and performDefaults all dereference it, so
	 * they depend on the contents having been built first.
	 */
	private OverlayPrefStore overlayPrefs;

	/**
	 * Declares the overlay type of each key the page's controls write: D_MAX_FILE_WND_COUNT, the
	 * spinner's value, is INT and the other twelve are BOOLEAN, so a new control needs a matching
	 * entry here.
	 */
	private static final OverlayKey[] OVERLAY_KEYS = new OverlayKey[] {
		new OverlayKey(OverlayPrefStore.BOOLEAN, //
				PrefKey.D_EXPAND_FOLDERS_ON_END.toString()), //
		new OverlayKey(OverlayPrefStore.BOOLEAN, //
				PrefKey.D_CHIME_ON_END.toString()), //
		new OverlayKey(OverlayPrefStore.BOOLEAN, //
				PrefKey.D_LIST_FOLDERS_FIRST.toString()), //
		new OverlayKey(OverlayPrefStore.BOOLEAN, //
				PrefKey.D_SHOW_DATE_MODIFIED_COLUMN.toString()), //
		new OverlayKey(OverlayPrefStore.BOOLEAN, //
				PrefKey.D_SHOW_ATTRIBUTES_COLUMN.toString()), //
		new OverlayKey(OverlayPrefStore.BOOLEAN, //
				PrefKey.D_SHOW_SIZE_COLUMN.toString()), //
		new OverlayKey(OverlayPrefStore.BOOLEAN, //
				PrefKey.D_SHOW_DATE_CREATED_COLUMN.toString()), //
		new OverlayKey(OverlayPrefStore.BOOLEAN, //
				PrefKey.D_SHOW_DATE_OPENED_COLUMN.toString()), //
		new OverlayKey(OverlayPrefStore.BOOLEAN, //
				PrefKey.D_SHOW_OWNER_COLUMN.toString()), //
		new OverlayKey(OverlayPrefStore.BOOLEAN, //
				PrefKey.D_SHOW_GROUP_COLUMN.toString()), //
		new OverlayKey(OverlayPrefStore.BOOLEAN, //
				PrefKey.D_MAX_FILE_WND_COUNT_ON.toString()), //
		new OverlayKey(OverlayPrefStore.INT, //
				PrefKey.D_MAX_FILE_WND_COUNT.toString()), //
		new OverlayKey(OverlayPrefStore.BOOLEAN, //
				PrefKey.D_CONFIRM_REPLACE.toString()), //
	};

	private void createConfirmReplaceControls(Composite parent)
	{
		Composite cmp = DialogUtil.createPageComposite(parent);
		DialogUtil.addButton(cmp, StructMsg.FolderPrefPage_confirmReplace, //
				PrefKey.D_CONFIRM_REPLACE.toString(), null, 1, onSelect);
	}

	@Override protected Control createContents(Composite parent)
	{
		UiUtil.setHelpContextId(parent, StructContextId.FOLDER_DISPLAY_PREF_PAGE);
		overlayPrefs =
			new OverlayPrefStore(getPreferenceStore(), OVERLAY_KEYS);
		// load fills the overlay from the store before start; the widgets are only initialized
		// afterwards, at the end of this method.
		overlayPrefs.load();
		overlayPrefs.start();

		Composite cmpPage = DialogUtil.createPageComposite(parent);
		createControls(cmpPage);
		Dialog.applyDialogFont(cmpPage);

		// Runs after createControls so every checkbox and the spinner exists when values are
		// pushed into the page.
		DialogUtil.initializeFromPrefsAndNotify(getControl(), overlayPrefs);
		return cmpPage;
	}

	private void createControls(Composite parent)
	{
		DialogUtil.insertSpace(parent);
		createDisplayControls(parent);

		DialogUtil.insertSpace(parent);
		createTreeDisplayControls(parent);

		DialogUtil.insertSpace(parent);
		createWindowLimitControls(parent);

		DialogUtil.insertSpace(parent);
		createConfirmReplaceControls(parent);

		// The layout is set after the groups are added, with zero margins so the groups line up
		// with the page edges.
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		parent.setLayout(gridLayout);
	}

	private void createDisplayControls(Composite parent)
	{
		Composite cmp = DialogUtil.createPageComposite(parent);

		final Label lbl = new Label(cmp, SWT.NONE);
		lbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		lbl.setFont(BoldFontCache.get(lbl.getFont()));
		lbl.setText(StructMsg.FolderPrefPage_showColumn);

		// Three columns make the seven column checkboxes wrap into rows of 3, 3 and 1.
		Composite cmpIndent = DialogUtil.createIndentComposite(cmp, 1, 1);
		GridLayout layout = (GridLayout)cmpIndent.getLayout();
		layout.numColumns = 3;
		DialogUtil.addButton(cmpIndent, StructMsg.FolderPrefPage_size, //
				PrefKey.D_SHOW_SIZE_COLUMN.toString(), null, 1, onSelect);
		DialogUtil.addButton(cmpIndent, StructMsg.FolderPrefPage_dateModified, //
				PrefKey.D_SHOW_DATE_MODIFIED_COLUMN.toString(), null, 1, onSelect);
		DialogUtil.addButton(cmpIndent, StructMsg.FolderPrefPage_dateCreated, //
				PrefKey.D_SHOW_DATE_CREATED_COLUMN.toString(), null, 1, onSelect);
		DialogUtil.addButton(cmpIndent, StructMsg.FolderPrefPage_dateOpened, //
				PrefKey.D_SHOW_DATE_OPENED_COLUMN.toString(), null, 1, onSelect);

		// Windows gets the attributes wording and other systems the permissions wording; both bind
		// into the same message and store under the same key.
		final String attr =
			OS.WIN ? StructMsg.FolderPrefPage_attributes
				: StructMsg.FolderPrefPage_permissions;
		final String label = NLS.bind(StructMsg.FolderPrefPage_attrOrPerm, attr);
		DialogUtil.addButton(cmpIndent, label, //
				PrefKey.D_SHOW_ATTRIBUTES_COLUMN.toString(), null, 1, onSelect);
		DialogUtil.addButton(cmpIndent, StructMsg.FolderPrefPage_owner, //
				PrefKey.D_SHOW_OWNER_COLUMN.toString(), null, 1, onSelect);
		DialogUtil.addButton(cmpIndent, StructMsg.FolderPrefPage_group, //
				PrefKey.D_SHOW_GROUP_COLUMN.toString(), null, 1, onSelect);
	}

	private void createTreeDisplayControls(Composite parent)
	{
		Composite cmp = DialogUtil.createPageComposite(parent);

		final Label lbl = new Label(cmp, SWT.NONE);
		lbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		lbl.setFont(BoldFontCache.get(lbl.getFont()));
		lbl.setText(StructMsg.FolderPrefPage_uponCompletion);

		Composite cmpIndent = DialogUtil.createIndentComposite(cmp, 1, 1);
		DialogUtil.addButton(cmpIndent, StructMsg.FolderPrefPage_expandDiffs, //
			PrefKey.D_EXPAND_FOLDERS_ON_END.toString(), null, 1, onSelect);
		DialogUtil.addButton(cmpIndent, StructMsg.FolderPrefPage_playSound, //
			PrefKey.D_CHIME_ON_END.toString(), null, 1, onSelect);

		// This checkbox goes into cmp, not cmpIndent, so it sits below the indented completion
		// options rather than among them.
		DialogUtil.insertSpace(cmp, true);
		DialogUtil.addButton(cmp, StructMsg.FolderPrefPage_listFoldersFirst, //
			PrefKey.D_LIST_FOLDERS_FIRST.toString(), null, 1, onSelect);
	}

	private void createWindowLimitControls(Composite parent)
	{
		Composite cmp = DialogUtil.createPageComposite(parent);
		GridLayout layout = (GridLayout)cmp.getLayout();
		// Three columns put the checkbox, spinner and trailing label on one row.
		layout.numColumns = 3;

		// A one-element array lets the listener below reach the spinner even though the spinner is
		// only created after the checkbox that uses the listener.
		final Spinner[] spnWndCount = new Spinner[1];
		// This local onSelect hides the field of the same name; it stores the value through the
		// field's listener, then enables the spinner from it.
		SelectionListener onSelect = new SelectionAdapter()
		{
			@Override public void widgetSelected(SelectionEvent e)
			{
				// Storing through the shared listener first means getBoolean below reads the new
				// checkbox state, not the old one.
				FolderDisplayPrefPage.this.onSelect.widgetSelected(e);
				spnWndCount[0].setEnabled(overlayPrefs
					.getBoolean(PrefKey.D_MAX_FILE_WND_COUNT_ON.toString()));
			}
		};
		DialogUtil.addButton(cmp, //
			StructMsg.FolderPrefPage_chbWindowLimit, //
			PrefKey.D_MAX_FILE_WND_COUNT_ON.toString(), null, 1, onSelect);

		spnWndCount[0] =
			DialogUtil.createSpinner(cmp, PrefKey.D_MAX_FILE_WND_COUNT, 100, onSpinner);
		// Minimum 1 keeps the window count from being set to zero.
		spnWndCount[0].setMinimum(1);

		final Label lbl = new Label(cmp, SWT.NONE);
		lbl.setText(StructMsg.FolderPrefPage_lblWindowLimit);
	}

	@Override public void dispose()
	{
		try
		{
			// try/finally makes super.dispose run even if stopping the overlay throws.
			overlayPrefs.stop();
		}
		finally
		{
			super.dispose();
		}
	}

	@Override public void init(IWorkbench workbench)
	{
	}

	@Override protected void performDefaults()
	{
		super.performDefaults();

		overlayPrefs.loadDefaults();
		DialogUtil.initializeFromPrefsAndNotify(getControl(), overlayPrefs);

		// Defaults are saved straight away unless this is a session page.
		if (!isSessionPage())
			App.instance().stateBoss().saveState();
	}

	@Override public void performHelp()
	{
		UiUtil.showHelp("folder-comparisons-display", UiUtil.HelpContext.PREF_PAGE);
	}

	@Override public boolean performOk()
	{
		Control composite = getControl();
		if (OS.OSX && !composite.isDisposed())
		{
			/* On OS X, post a Tab key press while a spinner has focus so that
			 * its edited value is committed before the preferences are saved */
			Display display = composite.getDisplay();
			Control focusControl = display.getFocusControl();
			if (focusControl instanceof Spinner)
			{
				Event event = new Event();
				event.keyCode = SWT.TAB;
				event.type = SWT.KeyDown;
				display.post(event);
				// Each posted event is dispatched before the next is posted, so KeyDown is handled
				// before KeyUp.
				display.readAndDispatch();
				event.type = SWT.KeyUp;
				display.post(event);
				display.readAndDispatch();
			}
		}

		// The overlay values reach the real store only here, and the page always reports success.
		overlayPrefs.propagate();
		App.instance().stateBoss().saveState();
		return true;
	}
}
