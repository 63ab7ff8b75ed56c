/*
 * Wraps an existing structure element so it also carries the text document it came from. Its name,
 * image, properties and values are passed through to the wrapped element. The document is
 * reachable only through getAdapter.
 */
package com.garmedor.structure.internal;

import com.garmedor.IStruct;
import com.garmedor.IStructElement;
import com.garmedor.StructProperty;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Image;

public class DocumentStructElement implements IAdaptable, IStructElement {

	private final IDocument document;
	private final IStructElement structElement;

	public DocumentStructElement(IStructElement structElement, IDocument document) {
		this.structElement = structElement;
		this.document = document;
	}

	@Override
	public Object getAdapter(Class adapterType) {
		// Only a request for exactly IDocument.class returns the document; any other class, or
		// null, yields null.
		if (IDocument.class.equals(adapterType)) {
			return document;
		} else {
			return null;
		}
	}

	@Override
	public Image getImage() {
		return structElement.getImage();
	}

	@Override
	public String getName() {
		return structElement.getName();
	}

	@Override
	public IStruct getParent() {
		// Returns null rather than asking the wrapped element, so this wrapper never reports a
		// parent.
		return null;
	}

	@Override
	public List<StructProperty> getProperties() {
		return structElement.getProperties();
	}

	@Override
	public Object getValue(StructProperty property) {
		return structElement.getValue(property);
	}
}
