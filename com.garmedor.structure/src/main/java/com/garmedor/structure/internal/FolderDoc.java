/*
 * Folder document whose root element comes from a snapshot tree when its URI carries a snapshot
 * path, and otherwise from the resource it currently holds.
 */
package com.garmedor.structure.internal;

import com.garmedor.Doc;
import com.garmedor.DocType;
import com.garmedor.IStructElement;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.resources.IResource;
import com.garmedor.resources.SnapshotFile;
import com.garmedor.resources.SnapshotFolderResource;
import com.garmedor.script.Role;
import com.garmedor.structure.IStructDoc;
import com.norvabex.io.ContentType;
import com.norvabex.io.IFile;
import com.norvabex.io.StructFileInfo;

public class FolderDoc extends Doc implements IStructDoc
{
    public FolderDoc(IDeltaDoc dDoc, Role role, IResource resource, ContentType cType)
    {
        super(dDoc, role, resource, cType);
    }

    public DocType getType()
    {
        return DocType.FOLDER;
    }

    /*
     * (non-Javadoc)
     * @see com.garmedor.IStruct#isSnapshot()
     */
    @Override
    public boolean isSnapshot()
    {
        UriInfo uriInfo = uriInfo();
        // A non-empty snapshot path marks the document as a snapshot.
        return !uriInfo.snapshotPath().isEmpty();
    }

    /*
     * (non-Javadoc)
     * @see com.garmedor.IStruct#rootElement()
     */
    @Override
    public IStructElement rootElement()
    {
        UriInfo uriInfo = uriInfo();
        if (!uriInfo.snapshotPath().isEmpty())
        {
            // Picks the snapshot tree for this document's role. With no tree for the role, the
            // current resource is kept.
            StructFileInfo root = uriInfo.snapshotTrees().get(role());
            if (root != null)
            {
                IFile ssFile = new SnapshotFile(root, null);
                IResource resource = new SnapshotFolderResource(ssFile, null, false, false);
                // Each call builds a new snapshot folder resource and stores it in place of the
                // old one before returning it.
                setResource(resource);
            }
        }
        return resource();
    }
}
