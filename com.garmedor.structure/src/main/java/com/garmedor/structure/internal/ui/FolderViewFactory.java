/*
 * Factory hook that makes the shared view machinery build a FolderDeltaView for each requested
 * view index.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.ui.ViewFactory;

import org.eclipse.swt.widgets.Composite;

/**
 * Creates the folder specific diff view. 
 */
public class FolderViewFactory extends ViewFactory
{

	@Override
	public FolderDeltaView createDiffView( Composite parent, int viewIx )
	{
		return new FolderDeltaView( parent, viewIx );
	}

}
