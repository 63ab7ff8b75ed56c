package com.garmedor.structure.internal;

import com.garmedor.DeltaDoc;
import com.garmedor.DocType;

public class FolderDeltaDoc extends DeltaDoc
{
    public FolderDeltaDoc(DeltaDoc.Builder builder)
    {
        super(builder);
    }

    /*
     * (non-Javadoc)
     * @see com.garmedor.DeltaDoc#docType()
     */
    @Override
    public DocType docType()
    {
        // Always FOLDER, whatever the builder holds.
        return DocType.FOLDER;
    }
}
