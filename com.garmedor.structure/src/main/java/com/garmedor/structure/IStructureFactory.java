/*
 * Declares a factory that builds an IStruct from a text document, with an extension point id
 * constant.
 */
package com.garmedor.structure;

import com.garmedor.IStruct;
import com.garmedor.text.ITextDoc;

public interface IStructureFactory {

	static final String STRUCTURE_FACTORY_EXTENSION_POINT_ID = "com.garmedor.structure.structureFactories";
	
	IStruct createStructure(ITextDoc doc);

}
