package com.garmedor.structure;

import com.garmedor.DeltaModelEvent;
import com.garmedor.IStructElement;
import com.garmedor.differencer.Differencer;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.structure.internal.DiffNodeWorker;
import com.garmedor.structure.internal.IDiffNodeImpl;
import com.garmedor.structure.internal.ui.NodeFilters;

import java.util.EnumSet;
import java.util.Map;

/**
 * Internal side of the structure model, used by the package's node and worker classes.
 */
public interface IStructDeltaModelImpl extends IStructDeltaModel {
	/**
	 * Kinds of view refresh; update() takes a set so that several kinds can be requested in one
	 * call.
	 */
	public enum Update {
		EXPANDED, FILTERED, SELECTED
	}

	IDiffNodeImpl createNode(Map<Role, IStructElement> entries);

	Differencer differencer();

	void fireEvent(DeltaModelEvent.Type type, Object data);

	DiffNodeWorker getWorker();

	NodeFilters nodeFilters();

	/**
	 * Receives every kind of refresh wanted at once, not one call per kind.
	 */
	void update(EnumSet<Update> updateType);

	void notifyStructureChildrenChanged(IDiffNode node);

	void notifyFilterAffectingChildrenChanged(IDiffNode node);

	void notifyViewableExpansionChanged(IDiffNode node);

	boolean isUiUpdateDeferred();

	/**
	 * Opens a bulk children update (windows nest): node events of worker threads are then
	 * published in throttled batches rather than one by one.
	 */
	void beginBulkChildrenUpdate();

	/**
	 * Closes a bulk children update; the outermost close publishes what is pending.
	 */
	void endBulkChildrenUpdate();

	/**
	 * Returns if a bulk children update is open.
	 */
	boolean isBulkChildrenUpdateActive();
}
