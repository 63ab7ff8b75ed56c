/*
 * Location chooser for folder comparisons. It reports FOLDER as its type, accepts directories and
 * files whose name has an archive extension, and offers one extra action taken from the shared
 * action accessor.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.FileSystemUriChooser;
import com.garmedor.ui.UiUtil;
import com.norvabex.io.FileInfo;
import com.norvabex.io.FileType;
import com.norvabex.io.VfsUtil;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Composite;

public class FolderUriChooser extends FileSystemUriChooser
{

	public FolderUriChooser( Composite parent, int style, Role role,  
		boolean pastable, DeltaView deltaView )
	{
		super( parent, style, role, pastable, deltaView );
	}


	public FileType type()
	{
		return FileType.FOLDER;
	}
	
	
	/*
	 * Folder comparison accepts directories and files with an archive extension.
	 */
	public boolean accepts( FileInfo fileInfo )
	{
		// Directories pass at once; for anything else only the name's extension is checked,
		// without looking inside the file.
		if( fileInfo.isDirectory() )
			return true;
		
		if( VfsUtil.hasArchiveExtension( fileInfo.name() ) )
			return true;
		
		return false;
	}
	
	
	protected List<IAction> actions()
	{
		List<IAction> actions = new LinkedList<IAction>();
		actions.add( UiUtil.actionAccessor().getAction( "openMB" ) );
		return actions;
	}

	
}
