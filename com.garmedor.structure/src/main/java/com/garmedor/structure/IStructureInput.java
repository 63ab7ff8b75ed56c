/*
 * Marks an input that, beyond IInput, also yields an IStructure.
 */
package com.garmedor.structure;

import com.garmedor.IInput;
import com.garmedor.IStructure;

public interface IStructureInput extends IInput {
	public IStructure getStructure();
}
