/*
 * Hosts the folder dashboard's actions panel and preferences panel on top of the common dashboard
 * center. The first connect creates both panels and then connects them to the same model and
 * controller. disconnect and dispose detach and release the panels before handing over to the
 * superclass. prefChanged toggles a panel's expanded state for the two expand keys, and otherwise
 * offers the key to the settings panel and then to the actions panel.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.PrefKey;
import com.garmedor.ui.DashboardCenter;
import com.garmedor.ui.DeltaView;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;

public class FolderDashboardCenter extends DashboardCenter
{
	private FolderActionsExpandable expActions;
	private FolderPrefsExpandable expSettings;

	public FolderDashboardCenter( Composite parent, int style, DeltaView deltaView )
	{
		super( parent, style, deltaView );
	}

	
	@Override
	public void connect( IMvcModel model, IMvcController controller )
	{
		super.connect( model, controller );
		createSettingsExpandable();
		createActionsExpandable();
		
		expActions.connect( model, controller );
		expSettings.connect( model, controller );		
	}
	
	
	public void createActionsExpandable()
	{
		// Returns early when the panel exists, so a repeated connect reuses it instead of adding a
		// second child to this composite.
		if( expActions != null )
			return;
		
		expActions = new FolderActionsExpandable( this, deltaView() );
	}
	
	
	public void createSettingsExpandable()
	{
		if( expSettings != null )
			return;
		
		expSettings = new FolderPrefsExpandable( this, deltaView() );
	}
	
	
	@Override
	protected FolderDeltaView deltaView()
	{
		// The cast holds only if the constructor received a FolderDeltaView; any other DeltaView
		// subclass throws ClassCastException here.
		return (FolderDeltaView)super.deltaView();
	}

	
	@Override
	public void disconnect()
	{
		// Before the first connect, which creates both expandables, there is nothing to disconnect.
		if( expActions != null )
			expActions.disconnect();
		if( expSettings != null )
			expSettings.disconnect();
		super.disconnect();
	}
	
	
	@Override
	public void dispose()
	{
		try
		{
			// Panels are detached from the model before their widgets are disposed, and the
			// finally block still runs the superclass dispose if any step throws.
			disconnect();
			
			if( expActions != null )
			{
				expActions.dispose();
				expActions = null;
			}
			
			if( expSettings != null )
			{
				expSettings.dispose();
				expSettings = null;
			}
		}
		finally
		{
			super.dispose();
		}
	}

	
	/**
	 * Dereferences both panels, so it relies on connect having run; returns true when this class
	 * or one of the panels handled the key.
	 */
	protected boolean prefChanged( IPreferenceStore prefs, String key )
	{
		boolean consumed = true;
		
		if( key.equals( PrefKey.D_EXPAND_ACTIONS.toString() ) )
			expActions.setExpanded( prefs.getBoolean( PrefKey.D_EXPAND_ACTIONS.toString() ) );
		
		else if( key.equals( PrefKey.D_EXPAND_SETTINGS.toString() ) )
			expSettings.setExpanded( prefs.getBoolean( PrefKey.D_EXPAND_SETTINGS.toString() ) );
		
		else
		{
			//Settings get the first chance to consume the change, then the actions
			consumed = expSettings.prefChanged( prefs, key );
			
			if( !consumed )
				consumed = expActions.prefChanged( prefs, key );
		}
		
		return consumed;
	}
	
}
