/*
 * Abstract compare summary for a structure delta model. Subclasses add their items in createItems,
 * which the constructor calls, often through createDeltaSubItems. Each such item holds one count
 * per delta kind from DeltaUtil.deltas: the number of nodes of that overall kind that a filter
 * accepts.
 */
package com.garmedor.structure.ui;

import com.garmedor.Delta;
import com.garmedor.DeltaUtil;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.ui.DeltaSummary;
import com.garmedor.ui.DeltaSummaryItem;
import com.garmedor.ui.UIMsg;

import java.util.Set;

public abstract class StructDeltaSummary extends DeltaSummary {

	public interface IDeltaItemFilter {
		boolean matches(IDiffNode node);
	}
	
	public StructDeltaSummary(StructDeltaModel sdModel) {
		super(sdModel.isThreeWay());
		
		setDescription(UIMsg.CompareSummary_description);
		
		// Runs inside this constructor, before any subclass fields are initialized, so createItems
		// must not rely on them.
		createItems(sdModel);
	}

	protected void createDeltaSubItems(String name, IStructDeltaModel sdModel, IDeltaItemFilter filter) {
		DeltaSummaryItem dsItem = new DeltaSummaryItem();
		dsItem.setName(name);
		
		// create the sub-items
		Set<Delta> deltas = DeltaUtil.deltas();
		for (Delta delta : deltas) {
			// For example, if three nodes have this overall kind and the filter accepts two, the
			// value shown under the kind's display name is 2.
			Set<IDiffNode> nodes = sdModel.getDeltasOfOverallKind( delta );
			dsItem.setValue( DeltaUtil.displayName(delta), getCount(nodes, filter) );
		}
		
		addItem( dsItem );
	}

	protected abstract void createItems(StructDeltaModel sdModel);
	
	/**
	 * Returns 0 for an empty set. The filter is called once per node, so it must not be null
	 * whenever nodes is non-empty.
	 */
	private int getCount(Set<IDiffNode> nodes, IDeltaItemFilter filter) {
		int count = 0;
		for (IDiffNode node : nodes) {
			if (filter.matches(node))
				count++;
		}
		return count;
	}
	
}
