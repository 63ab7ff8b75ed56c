/*
 * Wraps a comparison document as the input of a workbench editor, deriving its name and tool tip
 * from the document's title. Two inputs are equal only when they hold the very same document
 * instance.
 */
package com.garmedor.ui;

import com.garmedor.DeltaDoc;
import com.garmedor.interfaces.IDeltaDoc;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * The input of a comparison editor: the comparison document.
 */
public class DeltaEditorInput implements IEditorInput {

	private final IDeltaDoc dDoc;

	public DeltaEditorInput(IDeltaDoc dDoc) {
		if (dDoc == null)
			throw new NullPointerException("dDoc"); //$NON-NLS-1$
		this.dDoc = dDoc;
	}

	public IDeltaDoc deltaDoc() {
		return dDoc;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		// An empty document is called untitled; otherwise it takes the title with the flag false,
		// where the tool tip passes true.
		return dDoc.isEmpty() ? UIMsg.DeltaEditor_untitled : DeltaDoc.constructFullTitle(dDoc, false);
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return DeltaDoc.constructFullTitle(dDoc, true);
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Only types the document itself implements are answered; any other gives null.
		return adapter.isInstance(dDoc) ? adapter.cast(dDoc) : null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DeltaEditorInput && ((DeltaEditorInput)obj).dDoc == dDoc;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(dDoc);
	}
}
