package com.garmedor;

import java.util.EventObject;

/**
 * An event of a delta model: its type and a detail whose meaning depends on the type.
 */
public class DeltaModelEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * What happened in the model.
	 */
	public enum Type {
		/** A comparison began; detail: the comparing job. */
		BEGIN_COMPARE,
		/** A comparison ended; detail: its result status. */
		END_COMPARE,
		/** Nodes were added or removed; detail: the parent node, or null for the whole tree. */
		CHILDREN_CHANGED,
		/** The delta information of nodes changed; detail: a node or an array of nodes. */
		DIFF_INFO_CHANGED,
		/** Nodes were expanded or collapsed, or their order changed; detail: the model. */
		EXPANDED_CHANGED,
		/** The selection changed; detail: the list of selected nodes. */
		SELECTED_CHANGED,
		/** The filters that decide which nodes are shown changed. */
		VIEW_FILTERS_CHANGED,
		/** Whether the enabled inclusion filters leave files or folders out; detail: a Boolean. */
		NO_INCLUSION_FILTERS
	}

	private final Type type;
	private final Object detail;

	/**
	 * @param source the model
	 * @param type what happened
	 * @param detail the detail, may be null
	 */
	public DeltaModelEvent(Object source, Type type, Object detail) {
		super(source);
		this.type = type;
		this.detail = detail;
	}

	public Type getType() {
		return type;
	}

	public Object getDetail() {
		return detail;
	}

	@Override
	public String toString() {
		return type + " (" + detail + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
