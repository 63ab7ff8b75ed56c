/*
 * Builds the folder comparison summary. Per-file delta items come first, from the inherited
 * sub-item support. Then createItems adds one section per overall delta kind. For each kind it
 * takes the model's nodes of that kind, and createCountAndSizeSummary asks
 * createCountAndSizeSummaryItem for one item per role. Roles with nothing to count are dropped. A
 * kind whose roles all come back empty gets no section.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.Delta;
import com.garmedor.DeltaUtil;
import com.garmedor.Relation;
import com.garmedor.StructProperty;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.ui.StructDeltaSummary;
import com.garmedor.ui.DeltaSummary;
import com.garmedor.ui.DeltaSummaryItem;
import com.garmedor.ui.IDeltaSummary;
import com.garmedor.ui.IDeltaSummaryItem;
import com.norvabex.eclipse.util.SizeFormatter;
import com.norvabex.io.FileType;

import java.util.Set;

import org.eclipse.osgi.util.NLS;

public class FolderDeltaSummary extends StructDeltaSummary
{
	private static final String FILES = StructMsg.FolderDiffSummary_files;
	private static final String FOLDERS = StructMsg.FolderDiffSummary_folders;
	
	
	public FolderDeltaSummary( StructDeltaModel dModel )
	{
		super( dModel );
		setTitle( StructMsg.FolderDiffSummary_title );
	}

	
	private IDeltaSummary createCountAndSizeSummary( Set<IDiffNode> nodes, Delta kind )
	{
		Set<Role> roles = Relation.roles( threeWay );
		// Sized for one item per role at most; itemCount tracks how many slots were actually
		// filled.
		IDeltaSummaryItem[] items = new IDeltaSummaryItem[ roles.size() ];
		int itemCount = 0;
		
		for( Role role : roles )
		{
			IDeltaSummaryItem item = createCountAndSizeSummaryItem( role, nodes, kind );
			if( item != null )
				items[ itemCount++ ] = item;
		}
		
		DeltaSummary summary;
		// Returns null instead of an empty summary, so createItems can skip this kind.
		if( itemCount > 0 )
		{
			summary = new DeltaSummary( new String[] { FILES, FOLDERS }, threeWay );
			summary.setTitle( DeltaUtil.displayName( kind ) );
			for( int itemIx = 0;  itemIx < itemCount;  itemIx++ )
				summary.addItem( items[ itemIx ] );
		}
		else
			summary = null;
		
		return summary;
	}
	
	
	private IDeltaSummaryItem createCountAndSizeSummaryItem( Role role, Set<IDiffNode> nodes, Delta kind )
	{
		int fileCount = 0;
		long size = 0;
		int folderCount = 0;
		
		for( IDiffNode node : nodes )
		{
			Object element = node.getElement( role );
			
			// Skipped are nodes with no element for this role and elements that are not IResource;
			// only FILE and FOLDER types are counted, and only files add to the size.
			if( element instanceof IResource )
			{
				IResource resource = (IResource)element;
				FileType fType = resource.getType();
				
				if( fType == FileType.FILE )
				{
					fileCount++;
					size += resource.getSize();
				}
				
				else if( fType == FileType.FOLDER )
					folderCount++;
			}
		}
		
		// Example: files of 1000 and 500 bytes plus one folder give fileCount 2, size 1500,
		// folderCount 1; with neither a file nor a folder the role yields no item.
		if( fileCount == 0 && folderCount == 0 )
			return null;
		
		DeltaSummaryItem countItem = new DeltaSummaryItem();
		countItem.setName( StructMsg.FolderDiffSummary_count );
		countItem.setValue( FILES, fileCount );
		countItem.setValue( FOLDERS, folderCount );
		
		DeltaSummaryItem sizeItem = new DeltaSummaryItem();
		sizeItem.setName( StructProperty.SIZE.toString() );
		sizeItem.setValue( FILES, SizeFormatter.format( size, 2 ) );  //Set in the FILES column; getValue below combines it with the count
		
		// The anonymous subclass answers the FILES column with count and formatted size together,
		// and the FOLDERS column with the bare count, while its two children keep the separate
		// values.
		IDeltaSummaryItem result = new DeltaSummaryItem( role.getDisplayName( threeWay ), new IDeltaSummaryItem[] { countItem, sizeItem } )
		{
			//-- Count over files: "234 (23.45 Mb)".  Count over folders "34"
			@Override
			public Object getValue( String prop )
			{
				if( FOLDERS.equals( prop ) )         //Return the "folders" entry from the count item
					return countItem.getValue( prop );
				
				if( FILES.equals( prop ) )    //but the "files" entry has to be compiled from countItem & sizeItem
					return NLS.bind( StructMsg.FolderDiffSummary_countInSize, countItem.getValue( prop ), sizeItem.getValue( prop ) );  //"12345 (12.5 Mb)"
				
				return super.getValue( prop );
			}
		};
		
		return result;
	}

	

	@Override
	protected void createItems( final StructDeltaModel sdModel )
	{
		// Nodes for which isStructure is false become the files sub-items.
		createDeltaSubItems( StructMsg.FolderDiffSummary_files, sdModel, new IDeltaItemFilter()
		{
			@Override
			public boolean matches( IDiffNode node )
			{
				return !node.isStructure();
			}
		});

		//----- Add one dir-item per overall kind
		
		Set<Delta> deltas = DeltaUtil.deltas();
		
		for( Delta kind : deltas )
		{
			Set<IDiffNode> nodes = sdModel.getDeltasOfOverallKind( kind );
			
			IDeltaSummary nextSummary = createCountAndSizeSummary( nodes, kind );
			// Each non-null section is passed to setNextSummary in the order DeltaUtil.deltas
			// iterates; kinds with no countable resources add nothing.
			if( nextSummary != null )
				setNextSummary( nextSummary );
		}
	}

}
