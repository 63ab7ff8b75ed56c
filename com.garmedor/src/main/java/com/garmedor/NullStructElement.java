package com.garmedor;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Stands for the missing side of a node (an element that exists on other sides only): no name,
 * no image, no properties, no parent. It is not a resource.
 */
public class NullStructElement implements IStructElement {

	@Override
	public String getName() {
		return ""; //$NON-NLS-1$
	}

	@Override
	public Image getImage() {
		return null;
	}

	@Override
	public IStruct getParent() {
		return null;
	}

	@Override
	public List<StructProperty> getProperties() {
		return Collections.emptyList();
	}

	@Override
	public Object getValue(StructProperty property) {
		return null;
	}

	@Override
	public String toString() {
		return "<null>"; //$NON-NLS-1$
	}
}
