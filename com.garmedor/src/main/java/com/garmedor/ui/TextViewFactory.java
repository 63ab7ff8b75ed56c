package com.garmedor.ui;

import org.eclipse.swt.widgets.Composite;

/**
 * Makes the views of text comparisons (DocType.TEXT, a file pair or triple).
 */
public class TextViewFactory extends ViewFactory {

	@Override
	public DeltaView createDiffView(Composite parent, int viewIx) {
		return new TextDeltaView(parent, viewIx);
	}
}
