/*
 * Supplies the folder-specific objects for the generic DocFactory: a delta doc from a
 * DeltaDoc.Builder, a delta model over that delta doc, and per-role documents, each created fresh
 * on every call.
 */
package com.garmedor.structure.internal;

import com.garmedor.DeltaDoc;
import com.garmedor.DocFactory;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;

/*
 * folder specific factory
 */
public class FolderDocFactory extends DocFactory {

	/**
	 * Narrows the return type to FolderDeltaDoc, so callers that hold this factory need no cast.
	 */
	@Override
	public FolderDeltaDoc createDiffDoc(DeltaDoc.Builder b) {
		return new FolderDeltaDoc(b);
	}
	
	public IDeltaModel createDiffModel(IDeltaDoc dDoc) {
		return new FolderDeltaModel(dDoc);
	}

	public IDoc createDoc(IDeltaDoc sdDoc, Role role, IResource res, ContentType cType) {
		return new FolderDoc(sdDoc, role, res, cType);
	}
	
	public String id() {
		return "com.garmedor.structure.folderDocFactory";
	}
	
}
