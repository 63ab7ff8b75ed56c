/*
 * Keeps the node filters for a structure delta model and decides whether a diff node matches them.
 * Adding or removing a filter triggers a FILTERED update on the model and then a
 * VIEW_FILTERS_CHANGED event naming that filter. matches walks the node tree. A node matches only
 * when at least one filter matches it and, if it has children, every descendant matches as well.
 * The copy-on-write list lets matching iterate a snapshot while filters change.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.DeltaModelEvent;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.INodeFilter;
import com.garmedor.structure.IStructDeltaModelImpl;
import com.garmedor.structure.StructDeltaModel;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Filters for filtering out some nodes from different kinds of diff views
 */
public class NodeFilters
{
	private static final Logger LOG = LoggerFactory.getLogger( NodeFilters.class );
	/**
	 * Fixed when the class loads, so changing the log level later does not turn tracing on or off.
	 */
	private static final boolean TRACE = LOG.isInfoEnabled();

	
	//===== Members
	
	private final List<INodeFilter> filters = new CopyOnWriteArrayList<INodeFilter>();
	private final StructDeltaModel model;   //Used when firing model events

	
	//===== Construction
	
	
	public NodeFilters( StructDeltaModel model )
	{
		this.model = model;
	}
	
	
	//===== Methods
	
	
	public boolean isEmpty()
	{
		return filters.isEmpty();
	}
	
	
	public void addFilter( INodeFilter filter )
	{
		if( filter == null )
			throw new NullPointerException("filter");
		
		// A filter already in the list, by its equals, is ignored and fires no event.
		if( !filters.contains( filter ) )
		{
			filters.add( filter );
			fireFiltersChanged( filter );
		}
	}
	
	
	public boolean contains( INodeFilter filter )
	{
		if( filter == null )
			throw new NullPointerException("filter");
		
		return filters.contains( filter );
	}
	
	
	private void fireFiltersChanged( INodeFilter filter )
	{
		// The model update runs before listeners are notified of the change.
		model.update( EnumSet.of( IStructDeltaModelImpl.Update.FILTERED ) );
		model.fireUiEvent( DeltaModelEvent.Type.VIEW_FILTERS_CHANGED, filter );
	}
	
	
	private boolean isLeafMatch( IDiffNode node )
	{
		for( INodeFilter filter : filters )
		{
			if( filter.matches( node ))
				return true;
		}
		return false;
	}
	
	
	private boolean isMatch( IDiffNode node )
	{
		IDiffNode[] children = node.getChildren( false );
		if( children.length > 0 )
		{
			// The node itself and all the children have to match.
			if( isLeafMatch( node ) && isRecursiveMatch( children ))
				return true;
			return false;
		}
		
		return isLeafMatch( node );
		
	}
	
	
	private boolean isRecursiveMatch( IDiffNode[] nodes )
	{
		// An empty array would yield false, but isMatch calls this only with at least one child.
		boolean match = false;
		for( IDiffNode node : nodes )
		{
			match = isMatch( node );
			if( !match )
				return false;
		}
		return match;
	}
	

	public boolean matches( IDiffNode node )
	{
		// With no filters, every node is reported as not matching.
		if( filters.isEmpty() )
			return false;
		
		final boolean match = isMatch( node); 
		if( TRACE )
			LOG.info( "Overall match=" + match + "   for:" + node );
		return match;
	}
	
	
	public void removeFilter( INodeFilter filter )
	{
		// A filter not in the list, including null, is ignored and fires no event.
		if( filters.contains( filter ) )
		{
			filters.remove( filter );
			fireFiltersChanged( filter );
		}
	}
	
	
	@Override
	public String toString()
	{
		return filters.toString();
	}
	
}
