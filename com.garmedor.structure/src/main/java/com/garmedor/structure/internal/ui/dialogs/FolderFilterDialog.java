/*
 * Dialog that creates or edits one folder filter. The title shows whether a filter was passed in.
 * createDialogArea picks the FolderFilterComposite subclass for the filter's type, or for
 * filterType when the filter is null, and adds a hint and web help. OK closes the dialog only when
 * that composite reports valid input; filter() then returns the composite's filter, and otherwise
 * still returns the one passed in.
 */
package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.structure.FolderFilter;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.StructContextId;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.TrayDialogEx;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class FolderFilterDialog extends TrayDialogEx
{
	private FolderFilterComposite cmpFilter;
	private FolderFilter filter;
	private final FolderFilter.Type filterType;
	private IPreferenceStore prefs;

	public FolderFilterDialog(Shell parent, IPreferenceStore prefs,
		FolderFilter filter, FolderFilter.Type filterType)
	{
		super(parent);
		this.prefs = prefs;
		this.filter = filter;
		this.filterType = filterType;
	}

	@Override protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		UiUtil.setHelpContextId(newShell, StructContextId.FOLDER_FILTER_DIALOG);
		newShell.setText(filter == null ? StructMsg.FolderFilterDialog_newFilter
			: StructMsg.FolderFilterDialog_editFilter);
	}

	@Override protected Control createDialogArea(Composite parent)
	{
		Composite dialogArea = (Composite)super.createDialogArea(parent);

		Label hint = new Label(dialogArea, SWT.NONE);

		// An existing filter's own type wins over the filterType argument.
		FolderFilter.Type type = filter != null ? filter.type() : filterType;
		// For ALIGN and ATTRIBUTE the suffix "n" is passed as the hint's first argument, with the
		// type's text as the second.
		String ending =
			type == FolderFilter.Type.ALIGN || type == FolderFilter.Type.ATTRIBUTE ? "n" : "";
		hint.setText(NLS.bind(StructMsg.FolderFilterDialog_hint, ending, type
			.toString()));

		switch (type)
		{
		case ALIGN:
			cmpFilter = new AlignFilterComposite(dialogArea, prefs, filter);
			break;
		case ATTRIBUTE:
			cmpFilter = new AttributeFilterComposite(dialogArea, prefs, filter);
			break;
		case PATH:
			cmpFilter = new PathFilterComposite(dialogArea, prefs, filter);
			break;
		case SIZE:
			cmpFilter = new SizeFilterComposite(dialogArea, prefs, filter);
			break;
		case TIME:
			cmpFilter = new TimeFilterComposite(dialogArea, prefs, filter);
			break;
		}
		cmpFilter.setLayoutData(new GridData(GridData.FILL_BOTH));

		applyDialogFont(dialogArea);
		attachWebHelp(dialogArea, UiUtil.HelpContext.DIALOG, cmpFilter.helpTopic());
		return dialogArea;
	}

	public FolderFilter filter()
	{
		return filter;
	}

	@Override protected int getShellStyle()
	{
		// RESIZE lets the user enlarge the dialog, and SHEET is added on top of the inherited
		// style bits.
		return super.getShellStyle() | SWT.RESIZE | SWT.SHEET;
	}

	/**
	 * When validation fails the dialog stays open and the filter field is left unchanged.
	 */
	@Override protected void okPressed()
	{
		if (cmpFilter.isFilterInfoValid())
		{
			filter = cmpFilter.getFilter();
			super.okPressed();
		}
	}
}
