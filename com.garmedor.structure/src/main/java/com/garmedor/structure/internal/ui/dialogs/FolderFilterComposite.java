/*
 * Abstract base for the panel that edits one folder filter inside FolderFilterDialog. It keeps the
 * preference store and the filter being edited, which is null for a new filter. The constructor
 * sets a four-column grid through createControls; subclasses add the action and target combos and
 * their own fields, then initializeControls selects combo items from the filter. createControls
 * runs from the constructor, before any subclass field initializers.
 */
package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.structure.FolderFilter;
import com.garmedor.ui.dialogs.AlertComposite;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public abstract class FolderFilterComposite extends AlertComposite
{
	protected Combo cbAction;
	protected Combo cbTarget;
	private FolderFilter filter;
	protected final IPreferenceStore prefs;

	public FolderFilterComposite(Composite parent, IPreferenceStore prefs,
		FolderFilter filter)
	{
		super(parent, SWT.NONE);
		this.prefs = prefs;
		this.filter = filter;
		createControls();
	}

	protected void createActionCombo()
	{
		cbAction = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		cbAction.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		// Index 0 is EXCLUDE and 1 is INCLUDE; getSelectedAction and initializeControls convert
		// through fromInt and toInt, so this order must match those mappings.
		cbAction.add(FolderFilter.Action.EXCLUDE.toString());
		cbAction.add(FolderFilter.Action.INCLUDE.toString());
	}

	protected void createControls()
	{
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		layout.marginWidth = 0;
		setLayout(layout);
		setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	protected void createTargetCombo()
	{
		cbTarget = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		cbTarget.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		// Indices 0, 1 and 2 are BOTH, FILES and FOLDERS, and must match Target.fromInt and toInt.
		FolderFilter.Target[] targets = { FolderFilter.Target.BOTH,
			FolderFilter.Target.FILES, FolderFilter.Target.FOLDERS };
		for (FolderFilter.Target target : targets)
			cbTarget.add(target.toString());
	}

	public FolderFilter getFilter()
	{
		return filter;
	}

	protected IPreferenceStore getPreferences()
	{
		return prefs;
	}

	protected FolderFilter.Action getSelectedAction()
	{
		return FolderFilter.Action.fromInt(cbAction.getSelectionIndex());
	}

	protected FolderFilter.Target getSelectedTarget()
	{
		return FolderFilter.Target.fromInt(cbTarget.getSelectionIndex());
	}

	public String getText()
	{
		return getType().toString();
	}

	abstract public FolderFilter.Type getType();
	abstract public String helpTopic();
	abstract protected boolean isFilterInfoValid();

	/**
	 * Both combos must already exist; a null filter selects index 0 in each, which is EXCLUDE and
	 * BOTH.
	 */
	protected void initializeControls()
	{
		FolderFilter filter = getFilter();
		if (filter == null)
		{
			cbAction.select(0);
			cbTarget.select(0);
		}
		else
		{
			cbAction.select(filter.action().toInt());
			cbTarget.select(filter.target().toInt());
		}
	}

	protected void setFilter(FolderFilter filter)
	{
		this.filter = filter;
	}
}
