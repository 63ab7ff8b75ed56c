package com.garmedor.text;

import com.garmedor.Doc;
import com.garmedor.DocFactory;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;

/**
 * The document factory of text comparisons (DocType.TEXT: file pairs and triples): plain sides
 * holding their file, compared by a TextDeltaModel.
 */
public class TextDocFactory extends DocFactory {

	@Override
	public IDeltaModel createDiffModel(IDeltaDoc dDoc) {
		return new TextDeltaModel(dDoc);
	}

	@Override
	public IDoc createDoc(IDeltaDoc dDoc, Role role, IResource res, ContentType cType) {
		return new Doc(dDoc, role, res, cType);
	}
}
