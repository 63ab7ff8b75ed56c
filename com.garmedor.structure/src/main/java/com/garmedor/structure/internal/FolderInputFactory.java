/*
 * Supplies the folder-comparison input for each request by building a new object from the
 * composite, role, params and resource it is given, keeping no state between calls.
 */
package com.garmedor.structure.internal;

import com.garmedor.ICompositeInput;
import com.garmedor.IInput;
import com.garmedor.IOParams;
import com.garmedor.InputFactory;
import com.garmedor.Role;
import com.garmedor.resources.IResource;

/**
 * Creates instances of {@link IInput} for folder structure comparison.
 */
public class FolderInputFactory
	extends InputFactory
{
	/*-------------------------------------------------------------------------
	 * InputFactory Methods
	 */
	@Override
	public IInput createInput(
		ICompositeInput composite,
		Role role,
		IOParams mergeGUIObject,
		IResource resource)
	{
		// A fresh object is made per call, so no two requests share one.
		return new k(composite, role, mergeGUIObject, resource);
	}
}
