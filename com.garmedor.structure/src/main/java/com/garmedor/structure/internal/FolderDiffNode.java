/*
 * Diff node for folder trees that keeps a size per role and pushes changes up the parent chain.
 * When a node without children finishes the COMPARE pass, its element's size is recorded and added
 * to each ancestor. When its children are disposed or a child is removed, invalidateSizes zeroes
 * the node's own size and subtracts it from each ancestor. Sizes live in three fields indexed by
 * role number and are read and written under the node's monitor, and every ancestor with a model
 * is cast to FolderDiffNode.
 */
package com.garmedor.structure.internal;

import com.garmedor.IStruct;
import com.garmedor.IStructElement;
import com.garmedor.NullStructElement;
import com.garmedor.Relation;
import com.garmedor.StructException;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.DiffNode;
import com.garmedor.structure.IStructDeltaModelImpl;
import com.garmedor.structure.StructDeltaModel;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class FolderDiffNode extends DiffNode
{

    public FolderDiffNode(IStructDeltaModelImpl sdModel, Map<Role, IStructElement> elements)
    {
        super(sdModel, elements);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garmedor.structure.DiffNode#disposeChildren(boolean)
     */
    @Override
    protected Runnable disposeChildren(boolean async)
    {
        Runnable runnable;
        try
        {
            // Sizes are taken out of the ancestors first; finally makes the disposal run even if
            // that throws.
            invalidateSizes();
        }
        finally
        {
            runnable = super.disposeChildren(async);
        }
        return runnable;
    }

    @Override
    protected boolean doRun(Pass pass, IProgressMonitor pm) throws IOException, StructException
    {
        // Without a model no pass runs and the sizes stay untouched.
        if (sdModel == null)
        {
            return false;
        }

        boolean doRun = super.doRun(pass, pm);
        // Only nodes without children contribute, so each size is counted once, at its leaf.
        // Example: a leaf of size 100 under a/b adds 100 to b, to a and to the root for that role.
        if (doRun && pass == Pass.COMPARE && !hasChildren(true))
        {
            // Let parent folder(s) know about this folders size.
            Set<Role> roles = Relation.roles(sdModel.isThreeWay());
            for (Role role : roles)
            {
                IStructElement element = getElement(role);
                // A missing side (null or NullStructElement) adds nothing for that role. Any other
                // element is cast to IResource.
                if (element != null && !(element instanceof NullStructElement))
                {
                    IResource resource = (IResource)element;
                    long size = resource.getSize();
                    setSize(role, size);
                    for (IDiffNode dNode = getParent(); dNode != null; dNode = dNode.getParent())
                    {
                        // Each ancestor is locked only for its own read-add-write, so two leaves
                        // finishing at once do not lose an update. An ancestor with no model is
                        // skipped.
                        synchronized (dNode)
                        {
                            if (dNode.model() != null)
                            {
                                FolderDiffNode fdNode = (FolderDiffNode)dNode;
                                long parentSize = fdNode.getSize(role);
                                fdNode.setSize(role, parentSize + size);
                            }
                        }
                    }
                }
            }
            // The model is told once per leaf, after every role has been added.
            if (sdModel instanceof StructDeltaModel)
            {
                ((StructDeltaModel)sdModel).onFolderAggregatedSizeMayHaveChanged();
            }
        }
        return doRun;
    }

    /**
     * Instead of this node's size fields, this fills in each ancestor's resource size from the sum
     * of its children's resource sizes when that size is not yet positive.
     */
    protected boolean doRunX(Pass pass, IProgressMonitor pm) throws IOException, StructException
    {
        boolean doRun = super.doRun(pass, pm);
        if (doRun && pass == Pass.COMPARE && !hasChildren(true))
        {
            Set<Role> roles = Relation.roles(sdModel.isThreeWay());
            for (Role role : roles)
            {
                for (IDiffNode dNode = getParent(); dNode != null; dNode = dNode.getParent())
                {
                    synchronized (dNode)
                    {
                        if (dNode.model() != null)
                        {
                            IResource rParent = (IResource)dNode.getElement(role);
                            if (rParent != null)
                            {
                                long parentSize = rParent.getSize();
                                if (rParent.getSize() <= 0)
                                {
                                    // No parent size yet; add up the children's sizes.
                                    IDiffNode[] children = dNode.getChildren(false);
                                    for (IDiffNode child : children)
                                    {
                                        IResource rChild = (IResource)child.getElement(role);
                                        if (rChild != null)
                                        {
                                            parentSize += rChild.getSize();
                                        }
                                    }
                                    rParent.setSize(parentSize);
                                }
                            }
                        }
                    }
                }
            }
        }
        return doRun;
    }

    /**
     * Reads the field for the role's index. An index outside 0 to 2 throws
     * IllegalArgumentException.
     */
    public long getSize(Role role)
    {
        synchronized(this)
        {
            return sizeAt(role.toInt());
        }
    }

    private void invalidateSizes()
    {
        if (sdModel == null)
        {
            return;
        }

        Set<Role> roles = Relation.roles(sdModel.isThreeWay());
        for (Role role : roles)
        {
            // Zero sizes are skipped, so a second call does nothing until a new size is set.
            long size = getSize(role);
            if (size == 0L)
            {
                continue;
            }
            setSize(role, 0L);
            for (IDiffNode dNode = getParent(); dNode != null; dNode = dNode.getParent())
            {
                synchronized (dNode)
                {
                    if (dNode.model() != null)
                    {
                        FolderDiffNode fdNode = (FolderDiffNode)dNode;
                        // Floored at zero. Example: an ancestor at 300 and a node at 100 give 200;
                        // an ancestor at 50 gives 0, not -50.
                        long parentSize = Math.max(0L, fdNode.getSize(role) - size);
                        fdNode.setSize(role, parentSize);
                    }
                }
            }
        }
    }


    /**
     * Works on the resources directly: a directory resource is reset to 0, and each ancestor's
     * resource for the role is set to 0.
     */
    private void invalidateSizesX()
    {
        Set<Role> roles = Relation.roles(sdModel.isThreeWay());
        for (Role role : roles)
        {
            IResource resource = (IResource)getElement(role);
            if (resource == null)
            {
                continue;
            }
            long size = resource.getSize();
            if (size == 0L)
            {
                continue;
            }
            if (resource.isDirectory())
            {
                resource.setSize(0L);
            }
            for (IDiffNode dNode = getParent(); dNode != null; dNode = dNode.getParent())
            {
                synchronized (dNode)
                {
                    if (dNode.model() != null)
                    {
                        IResource parent = (IResource)dNode.getElement(role);
                        parent.setSize(0L);
                    }
                }
            }
        }
    }

    @Override
    protected boolean preserveChildOrder()
    {
        return false;
    }
    /*
     * (non-Javadoc)
     *
     * @see com.garmedor.structure.DiffNode#removeChild(com.garmedor.interfaces.IDiffNode, boolean)
     */
    @Override
    public boolean removeChild(IDiffNode node, boolean recompare)
    {
        if (super.removeChild(node, recompare))
        {
            // Removal zeroes this folder's own size, not only the removed child's, and subtracts
            // it from the ancestors.
            invalidateSizes();
            return true;
        }
        return false;
    }

    private void setSize(Role role, long size)
    {
        synchronized (this)
        {
            setSizeAt(role.toInt(), size);
        }

        IResource resource = (IResource)getElement(role);
        // Only IStruct elements receive the value; other resources keep their own size.
        if (resource instanceof IStruct)
        {
            resource.setSize(size);
        }
    }

    /**
     * Size per role index 0, 1 and 2, read and written only under this node's monitor through
     * getSize and setSize.
     */
    private long size0;
    private long size1;
    private long size2;

    private long sizeAt(int roleIx)
    {
        switch (roleIx)
        {
            case 0: return size0;
            case 1: return size1;
            case 2: return size2;
            default: throw new IllegalArgumentException("Invalid role index: " + roleIx);
        }
    }

    private void setSizeAt(int roleIx, long size)
    {
        switch (roleIx)
        {
            case 0: size0 = size; break;
            case 1: size1 = size; break;
            case 2: size2 = size; break;
            default: throw new IllegalArgumentException("Invalid role index: " + roleIx);
        }
    }
}
