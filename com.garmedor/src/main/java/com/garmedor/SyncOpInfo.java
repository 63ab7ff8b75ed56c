package com.garmedor;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;

/**
 * One step of a synchronization, as planned by a dry run: what is done to which node, from which
 * side to which. Steps that depend on each other are chained: a parent step (e.g. creating the
 * parent folder) comes before its children.
 */
public class SyncOpInfo {

	/**
	 * What the step does.
	 */
	public enum Type {
		/** Copies the source element into the destination (new or replacing). */
		ADD,
		/** Deletes the destination element. */
		DELETE,
		/** Merges the node's texts into the destination. */
		MERGE
	}

	private final IDiffNode node;
	private final Type type;
	private final Role source;
	private final Role destination;
	private final SyncOpInfo parent;

	/**
	 * A step that depends on no other step.
	 */
	public SyncOpInfo(IDiffNode node, Type type, Role source, Role destination) {
		this(node, type, source, destination, null);
	}

	/**
	 * @param node the node the step works on
	 * @param type what it does
	 * @param source the side copied from, null for a delete
	 * @param destination the side changed
	 * @param parent the step this one depends on, or null
	 */
	public SyncOpInfo(IDiffNode node, Type type, Role source, Role destination, SyncOpInfo parent) {
		if (node == null) {
			throw new NullPointerException("node"); //$NON-NLS-1$
		}
		if (type == null) {
			throw new NullPointerException("type"); //$NON-NLS-1$
		}
		this.node = node;
		this.type = type;
		this.source = source;
		this.destination = destination;
		this.parent = parent;
	}

	public IDiffNode node() {
		return node;
	}

	public Type type() {
		return type;
	}

	public Role source() {
		return source;
	}

	public Role destination() {
		return destination;
	}

	/**
	 * The step this one depends on, or null.
	 */
	public SyncOpInfo parent() {
		return parent;
	}

	@Override
	public String toString() {
		return type + " " + source + "->" + destination + " " + node; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
