/*
 * Check-box action that hides or shows the nodes matching one criterion by adding or removing its
 * own filter in the delta model's filter set. The check mark is the inverse of the filter being
 * present, and that presence is stored as a boolean preference keyed by view name and criterion.
 * The constructor restores the stored state and then refreshes the check mark.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.interfaces.INodeFilter;
import com.garmedor.interfaces.IPrefSerializer;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.internal.NodeFilter;
import com.garmedor.structure.internal.ui.NodeFilters;
import com.garmedor.structure.ui.StructDeltaView;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Show-filter action : toggles the node filter of a criterion.
 */
public class ShowAction extends StructAction implements IPrefSerializer {
	
	private final INodeFilter.Criterion criterion;
	private final INodeFilter            filter;
	
	public ShowAction(StructDeltaView sdView, ResourceBundle bundle, INodeFilter.Criterion criterion) {
		super(sdView, bundle, "Show" + criterion + "Action.", IAction.AS_CHECK_BOX);
		this.criterion = criterion;
		setId(criterion.actionId());
		// One filter instance per action; contains, add and remove all work on this instance.
		filter = new NodeFilter(criterion);
		fromPrefs();
		update();
	}
	
	private String constructPrefName() {
		// A view named V with criterion C gives the key V.ShowCAction.
		return structView().getName() + ".Show" + criterion + "Action";
	}
	
	private NodeFilters nodeFilters() {
		StructDeltaModel sdModel = (StructDeltaModel) structView().deltaModel();
		return sdModel != null ? sdModel.nodeFilters() : null;
	}
	
	@Override
	public void fromPrefs() {
		NodeFilters cmpFilter = nodeFilters();
		if (cmpFilter == null) {
			return;
		}
		IPreferenceStore prefs = structView().preferences();
		String key = constructPrefName();
		// A stored true means nodes of this criterion are hidden; a key with no value reads the
		// store's default for it, or false if none.
		if (prefs.getBoolean(key)) {
			cmpFilter.addFilter(filter);
		}
		else {
			// filter not set in preferences
			cmpFilter.removeFilter(filter);
		}
	}
	
	@Override
	public void run() {
		NodeFilters filters = nodeFilters();
		if (filters.contains(filter)) {
			filters.removeFilter(filter);
		}
		else {
			filters.addFilter(filter);
		}
		// Saves right after each toggle so the preference matches the filter set.
		toPrefs();
	}
	
	@Override
	public void update() {
		NodeFilters filters = nodeFilters();
		if (filters != null) {
			// Checked means the nodes are shown, that is, the filter is absent.
			setChecked(!nodeFilters().contains(filter));
			setEnabled(true);
		}
		else {
			setEnabled(false);
		}
	}
	
	@Override
	public void toPrefs() {
		NodeFilters cmpFilter = nodeFilters();
		if (cmpFilter == null) {
			return;
		}
		IPreferenceStore prefs = structView().preferences();
		String key = constructPrefName();
		prefs.setValue(key, cmpFilter.contains(filter));
	}
}
