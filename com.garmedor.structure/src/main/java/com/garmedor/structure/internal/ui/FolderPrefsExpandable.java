/*
 * Preferences panel for folder comparisons, built on the common preferences panel. It adds a
 * "Compare by" section that hosts a FolderPrefPageComposite, then the ignore and filters sections.
 * The client grid is set to three columns before any section is created. On connect, the page
 * composite receives both the store in use before connect and the store in use after it.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.PrefKey;
import com.garmedor.structure.internal.ui.dialogs.FolderPrefPageComposite;
import com.garmedor.structure.ui.actions.StructAction;
import com.garmedor.ui.BaseExpandable;
import com.garmedor.ui.CommonPrefsExpandable;
import com.garmedor.ui.DeltaView;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.jface.util.DialogUtil;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class FolderPrefsExpandable extends CommonPrefsExpandable
{
	private FolderPrefPageComposite cmpFolderPage;

	
	public FolderPrefsExpandable( Composite parent, DeltaView deltaView )
	{
		super( parent, SWT.NONE, deltaView );
		
		// Assumes the superclass gave client() a GridLayout; any other layout makes this cast
		// throw.
		GridLayout gl = (GridLayout)client().getLayout();
		gl.numColumns = 3;

		createMethodSection();
		createIgnoreSection();
		createFiltersSection();
	}

	
	@Override
	public void connect( IMvcModel model, IMvcController controller )
	{
		// Read before super.connect, which may replace the inherited prefs field, so the page can
		// be given both the old store and the new one.
		IPreferenceStore oldPrefs = prefs;
		super.connect( model, controller );
		cmpFolderPage.setPreferences( oldPrefs, prefs );
	}

	
	private void createMethodSection()
	{
		Composite cmpSection = DialogUtil.createSectionComposite( client() ); 
	    Composite cmp = new Composite( cmpSection, SWT.NONE );
	    // With separators shown, two columns hold the page column and the separator created at the
	    // end of this method; without them, one column suffices.
	    cmp.setLayout( DialogUtil.createGridLayout( showSeparators() ? 2: 1, 0, 0, 2 ) ); //2 columns, if separator has to be drawn
	    cmp.setLayoutData( DialogUtil.createFillGridData() );

	    Composite cmpCol1 = new Composite( cmp, SWT.NONE );
	    cmpCol1.setLayout( DialogUtil.createGridLayout( 1, 0, 0, 0 ) );
	    cmpCol1.setLayoutData( new GridData( SWT.BEGINNING, SWT.FILL, true, true ) );
	    DialogUtil.createSectionTitle( cmpCol1, "Compare by", false );      //Sub-title
	    
		cmpFolderPage = new FolderPrefPageComposite( cmpCol1, SWT.NONE, prefs, FolderPrefPageComposite.Host.PREF_DASHBOARD );

		if( showSeparators() )
			BaseExpandable.createCompositeSeparator( cmp, 2 );
	}
	
	
	protected String expandPrefKey()
	{
		return PrefKey.D_EXPAND_SETTINGS.toString(); 
	}
	

	/**
	 * Only StructAction instances are reported as needing to run with an event.
	 */
	protected boolean shouldRunWithEvent( IAction action )
	{
		return action instanceof StructAction;
	}
	
	
}
