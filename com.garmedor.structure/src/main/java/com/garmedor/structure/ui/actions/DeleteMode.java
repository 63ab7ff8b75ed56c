package com.garmedor.structure.ui.actions;

import com.garmedor.resources.IResource;

import java.util.Collection;

public enum DeleteMode
{
    TRASH,
    PERMANENT;

    /**
     * One resource without trash support makes the whole batch PERMANENT. An empty collection
     * gives TRASH.
     */
    public static DeleteMode classify( Collection<? extends IResource> resources )
    {
        for( IResource res : resources )
        {
            if( !res.file().isMoveToTrashSupported() )
                return PERMANENT;
        }
        return TRASH;
    }

    /**
     * True iff {@code resources} contains at least one trash-capable resource.
     * Used to decide whether the permanent-delete dialog should use the
     * mixed-mode wording.
     */
    public static boolean hasAnyTrashCapable( Collection<? extends IResource> resources )
    {
        for( IResource r : resources )
        {
            if( r.file().isMoveToTrashSupported() )
                return true;
        }
        return false;
    }
}
