package com.garmedor.structure.internal;

import com.garmedor.DeltaDoc;
import com.garmedor.DocType;
import com.garmedor.structure.Sync2WayOp;

public class FolderDeltaDoc extends DeltaDoc
{
    public FolderDeltaDoc(DeltaDoc.Builder builder)
    {
        super(builder);
        // The sync chooser reads the operation of a new document before any is chosen.
        setSync2WayOp(Sync2WayOp.UPDATE_BOTH);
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
