package com.garmedor.internal;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The perspective of the GarmeDor window: the editor area, where each comparison is a part.
 */
public class Perspective implements IPerspectiveFactory {

	public static final String ID = "com.garmedor.perspective"; //$NON-NLS-1$

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(true);
		layout.setFixed(true);
	}
}
