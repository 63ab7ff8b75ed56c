/*
 * Wraps a structure element, together with its diff node and the role group it sits in, so the
 * delete confirmation dialog can show it as a leaf of that group. Sets of adapters therefore keep
 * one entry per element, even when the nodes or groups differ.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.IStructElement;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IElement;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class ElementWorkbenchAdapter
    implements IWorkbenchAdapter, IAdaptable
{
    private static final Object[] NO_CHILDREN = new Object[0];

    public final IStructElement   element;
    public final IDiffNode        node;
    private final Object          parent;

    public ElementWorkbenchAdapter( IStructElement element, IDiffNode node, Object parent )
    {
        this.element = element;
        this.node = node;
        this.parent = parent;
    }

    /**
     * Equality, like the hash code, depends only on element; node and parent are ignored.
     */
    @Override
    public boolean equals( Object object )
    {
        if( !this.getClass().isInstance( object ) )
        {
            return false;
        }

        ElementWorkbenchAdapter other = (ElementWorkbenchAdapter) object;
        if( element == null )
        {
            if( other.element != null )
            {
                return false;
            }
        }
        else
        {
            if( !element.equals( other.element ) )
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return element != null ? element.hashCode() : 0;
    }

    @Override
    public <T> T getAdapter( Class<T> adapter )
    {
        // Only the workbench adapter type is served, by the adapter itself; any other type yields
        // null.
        return IWorkbenchAdapter.class.equals( adapter ) ? (T) this : null;
    }

    @Override
    public Object[] getChildren( Object object )
    {
        return NO_CHILDREN;
    }

    @Override
    public ImageDescriptor getImageDescriptor( Object object )
    {
        // The image comes from the argument passed in, not from the wrapped element, and is null
        // for anything that is not an IElement.
        if( object instanceof IElement )
        {
            return ImageDescriptor.createFromImage( ( (IElement) object ).getImage() );
        }
        return null;
    }

    @Override
    public String getLabel( Object object )
    {
        return object instanceof IElement ? element.getName() : null;
    }

    @Override
    public Object getParent( Object o )
    {
        // Returns the group given at construction whatever the argument, just as getChildren
        // always returns an empty array.
        return parent;
    }

    @Override
    public String toString()
    {
        return element.toString();
    }
}
