package com.garmedor.structure.internal.ui;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;
import com.garmedor.structure.IStructDeltaModelImpl;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.TreeFilter;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.garmedor.structure.ui.StructDeltaView;
import com.norvabex.StringUtil;

import java.util.EnumSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Filters the single (ref) deltatree's nodes. Since delta is modelled as a bidirectional mapping
 * between two file-systems (ref and one) the filters for a single tree must also apply to the
 * other.
 */
public class TreeFilterBoss extends TreeFilter
{
	/**
	 * A single filter instance serves both roles, because a filter on the REF tree must also apply
	 * to the ONE side.
	 */
	private final PatternNodeFilter		patternFilter	= new PatternNodeFilter();
	private StructDeltaView		sdView;

	public TreeFilterBoss(final String toolTip)
	{
		super(toolTip);
	}

	@Override
	public void dispose()
	{
		super.dispose();
		sdView = null;
	}

	public Font getBoldFont(final Object element, final PatternNodeFilter filter,
		final Role role)
	{
		// Note: The filter filters by DIFF node element so we cast to IDiffNode before
		// filter.matches
		if(textChanged && !StringUtil.isEmpty(text))
		{
			// The pattern is set on the filter that was passed in, which need not be
			// patternFilter, so it is set again on every call.
			filter.setPattern(getFilterText());           // note: it is essential to set the pattern here
			// Throws ClassCastException if element is not an IDiffNode; the bold font is returned
			// when matches is false, and null keeps the default font.
			if(!filter.matches((IDiffNode)element))
			{
               return getBoldFont();
			}
		}
		return null;
	}

	protected TreeItem getFirstMatchingItem(final TreeItem[] items, final Role role)
	{
		// Note: The filter filters by DIFF node element so we cast to IDiffNode before
		// filter.matches
		final PatternNodeFilter filter = patternFilter;
		// Depth-first pre-order: a parent is checked before its children, and the first item for
		// which matches is false is returned.
		for(final TreeItem item : items)
		{
			if(!filter.matches((IDiffNode)item.getData()))
            {
               return item;
            }
			final TreeItem child = getFirstMatchingItem(item.getItems(), role);
			if(child != null)
			{
               return child;
			}
		}
		return null;
	}

	public Font getFont()
	{
		return tree.getFont();
	}

	/**
	 * Role is ignored; both sides share patternFilter.
	 */
	public PatternNodeFilter getPatternFilter(final Role role)
	{
		return patternFilter;
	}

	public void initialize(final StructDeltaView structView)
	{
		super.initialize(structView.treeView(Role.REF));
		sdView = structView;
	}

	protected boolean isDisposed()
	{
		// A null sdView means before initialize or after dispose; the short-circuit keeps tree()
		// from being called on it.
		return null == sdView || tree().isDisposed();
	}

	protected IStatus runRefreshJob(final IProgressMonitor monitor)
	{
		if(isDisposed())
		{
			return Status.CANCEL_STATUS;
		}
		final String text = getFilterText();
		final boolean hasFilterText = null != text && 0 < text.length();
		try
		{
			final StructDeltaModel sdModel = (StructDeltaModel)sdView.deltaModel();
			final NodeFilters dFilter = sdModel.nodeFilters();
			// The contains check keeps patternFilter from being registered in the model's filters
			// more than once across refreshes.
			if(!dFilter.contains(patternFilter))
			{
				dFilter.addFilter(patternFilter);
			}
			if(null != txtSearch)
			{
				// When the text has not changed, the pattern is cleared to null.
				patternFilter.setPattern(textChanged ? text : null);
				sdModel.update(EnumSet.of(IStructDeltaModelImpl.Update.FILTERED));
			}
		}
		finally
		{
			// Runs in finally, so the tree and bird's-eye view are redrawn even if the model
			// update throws.
			sdView.treeView(Role.REF).fullUpdate();
			sdView.birdsEye().redraw();
			if(textChanged || textCleared)
			{
				showClearButton(hasFilterText && !textCleared);
			}
		}
		return Status.OK_STATUS;
	}

	@Override
	public TreeView tree()
	{
		return sdView.treeView(Role.REF);
	}
}
