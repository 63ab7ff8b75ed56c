/*
 * Name-pattern node filter. matches returns false as soon as any role's label contains the
 * pattern, and true when no label does. A node without a model is always matched. Once a model
 * exists, a cleared pattern makes every node unmatched.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.Relation;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.INodeFilter;
import com.garmedor.script.Role;
import com.garmedor.structure.ui.DeltaViewLabelProvider;

import java.util.Set;

import org.eclipse.core.text.StringMatcher;

/**
 * Node filter based on a name pattern
 */
public class PatternNodeFilter implements INodeFilter
{
	private StringMatcher matcher;


	public Criterion criterion()
	{
		return Criterion.PATTERN;
	}
	

	@Override
	public boolean matches( IDiffNode node )
	{
		IDeltaModel tree = node.model();
		
		if( tree == null )
			return true;
		
		if( matcher == null )
			return false;
		
		Set<Role> roles = Relation.roles( tree.isThreeWay() );
		for( Role role : roles )
		{
			final String name = DeltaViewLabelProvider.getText( role, node );
			if( nameMatches( name ))
				return false;
		}
		return true;
	}


	private boolean nameMatches( String name )
	{
		if( name == null )
			return false;
		
		return matcher.match( name );
	}
	
	
	public void setPattern( String patternString )
	{
		if( patternString != null && !patternString.isEmpty() )
		{
			// Wrapped in wildcards so the text may occur anywhere, e.g. "log" becomes "*log*" and
			// matches "build.log"; the true argument makes matching ignore case.
			String pattern = "*" + patternString + "*";
			matcher = new StringMatcher( pattern, true, false );
		}
		else
		{
			// Null or empty input clears the matcher, after which matches returns false for any
			// node that has a model.
			matcher = null;
		}
	}

}
