/*
 * Status-line summary group for folder comparisons, adding an instance-tagged toString and
 * singular or plural tooltips on the four count panels.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.structure.StructMsg;
import com.garmedor.ui.IDeltaSummaryProvider;
import com.garmedor.ui.SummaryStatusLineGroup;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;

public class FolderSummaryStatusLineGroup extends SummaryStatusLineGroup
{

	
	public FolderSummaryStatusLineGroup( Shell shell, IActionBars bars )
	{
		super( shell, bars );
	}
	
	public FolderSummaryStatusLineGroup( Shell shell, IActionBars bars, String contributionIdSuffix )
	{
		super( shell, bars, contributionIdSuffix );
	}

	
	@Override
	public String toString()
	{
		// The hashCode sets apart several instances of this group in log output.
		return "Folder (" + hashCode() + ") " + super.toString(); 
	}
	

	protected void updatePanelTooltips( IDeltaSummaryProvider dsProvider,
		String deletedCount, String addedCount, String changedCount, String conflictCount )
	{
		// Counts arrive as strings, so the singular form is chosen by comparing with the text "1":
		// deletedCount "1" selects SummaryPanel_deletion, "3" selects SummaryPanel_deletions, and
		// NLS.bind inserts the count into the chosen message.
		String one = String.valueOf( 1 );
		String msg;

		msg = deletedCount.equals( one ) ? StructMsg.SummaryPanel_deletion : StructMsg.SummaryPanel_deletions;      
		deletedItem().setTooltip(  NLS.bind( msg, deletedCount ) );
		
		msg = addedCount.equals( one ) ? StructMsg.SummaryPanel_addition : StructMsg.SummaryPanel_additions;      
		addedItem().setTooltip(  NLS.bind( msg, addedCount ) );
		
		msg = changedCount.equals( one ) ? StructMsg.SummaryPanel_change : StructMsg.SummaryPanel_changes;  
		changedItem().setTooltip(  NLS.bind( msg, changedCount ) );
		
		msg = conflictCount.equals( one ) ? StructMsg.SummaryPanel_conflict : StructMsg.SummaryPanel_conflicts;   
		conflictItem().setTooltip(  NLS.bind( msg, conflictCount ) );
	}
	

}
