package com.garmedor.structure.internal.ui;

import com.garmedor.ui.ViewerFactory;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Creates instances of file name and structure viewer for the GarmeDor
 * GUI. This class does nothing other than creating a new viewer.
 */
public class FolderMergeViewerFactory
	extends ViewerFactory
{
	/*-------------------------------------------------------------------------
	 * ViewerFactory Methods
	 */
	@Override
	public Viewer createViewer(Composite parent)
	{
		// Each call creates a new viewer under the given parent; the factory keeps no reference to
		// it.
		return new p(parent);
	}
}
