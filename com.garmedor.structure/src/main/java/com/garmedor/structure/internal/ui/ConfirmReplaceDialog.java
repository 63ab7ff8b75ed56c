/*
 * Shows a modal sheet asking whether to replace an item. It offers up to four buttons taken from
 * Choice, plus a checkbox that writes the D_CONFIRM_REPLACE global preference as soon as it is
 * toggled. The constructor stores the texts and looks up the system icon, and JFace then calls
 * configureShell, createDialogArea and createButtonsForButtonBar while open runs. Each button's id
 * is its Choice id, so buttonPressed stores that id as the return code and open hands it back.
 * When the shell is closed without a button, open returns the CANCEL id instead, and Choice.fromId
 * turns any result back into a Choice.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.structure.StructMsg;
import com.norvabex.ui.concurrency.UiExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ConfirmReplaceDialog extends Dialog
{
	/**
	 * Pairs each icon kind with an integer id; QUESTION and WARNING reuse the SWT icon constants.
	 */
	enum Icon
	{
		ERROR(1), INFO(2), NONE(0),
		QUESTION(SWT.ICON_QUESTION), WARNING(SWT.ICON_WARNING);

		private int id;

		private Icon(int id)
		{
			this.id = id;
		}

		public int id()
		{
			return id;
		}
	}

	public static enum Choice
	{
		CANCEL(StructMsg.Choice_cancel, 0), DONT_REPLACE(
			StructMsg.Choice_dontReplace, 1), REPLACE(StructMsg.Choice_replace, 2), REPLACE_ALL(StructMsg.Choice_replaceAll, 3);

		/**
		 * Added to each index, so CANCEL gets 770000 and REPLACE gets 770002; no Choice id can
		 * then equal Window.OK (0) or Window.CANCEL (1), which open handles separately.
		 */
		final static private int ID_BASE = 770000;
		final static private Map<Integer, Choice> intToEnum =
			new HashMap<Integer, Choice>();
		/**
		 * Filled once when the enum class loads, keyed by the offset id rather than the small
		 * index.
		 */
		static
		{
			for (Choice choice : Choice.values())
			{
				intToEnum.put(choice.id, choice);
			}
		}

		/**
		 * Maps a dialog return code back to a Choice; any id no Choice owns, such as 0 or 1,
		 * yields CANCEL rather than null.
		 */
		public static Choice fromId(int choiceId)
		{
			Choice c = intToEnum.get(choiceId);
			return (c != null) ? c : CANCEL;
		}

		private final int id;

		private final String label;

		private Choice(String label, int id)
		{
			this.label = label;
			this.id = ID_BASE + id;
		}

		public int id()
		{
			return id;
		}

		public String label()
		{
			return label;
		}
	};

	/**
	 * Fixes the left-to-right button order whatever order the caller's list uses, with REPLACE
	 * placed last.
	 */
	private static final Choice[] BUTTON_BAR_ORDER =
		new Choice[] {Choice.CANCEL, Choice.DONT_REPLACE, Choice.REPLACE_ALL, Choice.REPLACE};
	private Button checkbox;
	private List<Choice> choices;
	private Choice defChoice;
	private Image image;
	private static final int MARGIN = 20;
	private String headline;
	private String detail;
	private String title;

	/**
	 * iconId goes to Display.getSystemImage, for example SWT.ICON_WARNING. choices decides which
	 * buttons appear, and defChoice becomes the default button only if it is also in choices.
	 */
	public ConfirmReplaceDialog(Shell shell, String title, String headline, String detail, int iconId, List<Choice> choices, Choice defChoice)
	{
		super(shell);
		this.title = title;
		this.choices = choices;
		this.defChoice = defChoice;
		this.headline = headline;
		this.detail = detail;
		this.image = getSWTImage(iconId);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId)
	{
		// buttonId is a Choice id, so this is the value open later returns.
		setReturnCode(buttonId);
		close();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		if (title != null)
			shell.setText(title);
		// Forces a width of at least 480 pixels and leaves the height to the layout.
		shell.setMinimumSize(480, SWT.DEFAULT);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets
	 * .Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// A button is made only for choices that are in both BUTTON_BAR_ORDER and the caller's
		// list, so a duplicate in the list still yields a single button.
		for (Choice choice : BUTTON_BAR_ORDER)
		{
			if (choices.contains(choice))
				createButton(parent, choice.id(), choice.label(), defChoice == choice);
		}

		// The default button exists only if defChoice was among the shown choices; otherwise focus
		// stays where SWT put it.
		Button defaultButton = getShell().getDefaultButton();
		if (defaultButton != null)
			defaultButton.setFocus();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.
	 * Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);

		// Two columns: the icon sits in the first column and spans three rows, while the headline,
		// detail and checkbox stack in the second.
		GridLayoutFactory.fillDefaults().numColumns(2).margins(MARGIN, MARGIN).spacing(MARGIN, 0).applyTo(area);

		// icon
		Label imageLabel = new Label(area, SWT.NONE);
        imageLabel.setImage(image);
		GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.BEGINNING).span(1, 3).applyTo(imageLabel);

		// Message
		int messageWidth = convertHorizontalDLUsToPixels(300);

		// headline
		Label headlineLabel = new Label(area, SWT.WRAP);
		headlineLabel.setText(escapeMnemonics(headline));
		headlineLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
		GridDataFactory.fillDefaults().grab(true, false).hint(messageWidth, SWT.DEFAULT).applyTo(headlineLabel);

		// detail
		Label detailLabel = new Label(area, SWT.WRAP);
		detailLabel.setText(escapeMnemonics(detail));
		GridDataFactory.fillDefaults().grab(true, false).hint(messageWidth, SWT.DEFAULT).indent(0, convertVerticalDLUsToPixels(4)).applyTo(detailLabel);

		// checkbox
		checkbox = new Button(area, SWT.CHECK);
		checkbox.setText(StructMsg.ConfirmReplaceDialog_showWhenShiftDown);
		GridDataFactory.fillDefaults().indent(0, MARGIN).applyTo(checkbox);
		// The checkbox starts from the stored preference, and every toggle is written straight to
		// the global store, whichever button later closes the dialog.
		final IPreferenceStore globalPrefs = PrefUtil.getGlobalPrefs();
		checkbox.setSelection(globalPrefs.getBoolean(PrefKey.D_CONFIRM_REPLACE.toString()));
		checkbox.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				globalPrefs.setValue(PrefKey.D_CONFIRM_REPLACE.toString(), checkbox.getSelection());
			}
		});

		return area;
	}

	/**
	 * text must be non-null, since replace is called on it directly.
	 */
	private static String escapeMnemonics(String text)
	{
		// labelControl.setText will not display any single '&' character and
		// will
		// replace any double '&' characters with a single '&' character, so
		// escape ampersands for display
		return text.replace("&", "&&");
	}

	/**
	 * Called from the constructor, before this dialog has a shell, so it falls back to the parent
	 * shell and then to the current thread's Display. syncExec runs the lookup on the UI thread
	 * and waits for it, so image[0] is set by the time it returns.
	 */
	private Image getSWTImage(final int imageId)
	{
		Shell result = getShell();
		if (result == null)
			result = getParentShell();

		final Display display = (result == null ? Display.getCurrent() : result.getDisplay());
		final Image[] image = new Image[1];
		display.syncExec(new Runnable()
		{
			public void run()
			{
				image[0] = display.getSystemImage(imageId);
			}
		});
		return image[0];
	}

	/**
	 * A convenience method to open the dialog.
	 * 
	 * @return one of the Choice ids.
	 */

	public int open()
	{
		final UiExecutor uiExec = UiExecutor.instance();
		// Checks the calling thread before the modal loop in super.open starts.
		uiExec.requireUiThread();

		int shellStyle = getShellStyle();
		// SWT.SHEET asks for a sheet-style window tied to the parent on platforms that support it.
		shellStyle |= SWT.SHEET;
		setShellStyle(shellStyle );
		int retCode = super.open();
		// Window.CANCEL is 1, which no Choice uses, so it becomes 770000; every other code is
		// already a button's Choice id.
		return retCode == Window.CANCEL ? Choice.CANCEL.id() : retCode;
	}
}
