/*
 * DiffDoc variant built entirely by the parent's Builder, reporting its document type as FOLDER.
 */
package com.garmedor.structure.internal;

import com.garmedor.DiffDoc;
import com.garmedor.DocType;

public class FolderDiffDoc extends DiffDoc {

	public FolderDiffDoc(Builder builder) {
		super(builder);
	}

	@Override
	public DocType docType() {
		return DocType.FOLDER;
	}
}
