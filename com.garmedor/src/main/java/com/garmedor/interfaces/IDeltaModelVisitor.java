package com.garmedor.interfaces;

/**
 * Visits the nodes of a model, see {@link IDiffNode#accept(IDeltaModelVisitor)}.
 */
public interface IDeltaModelVisitor {

	/** Visits a node; false skips its children. */
	boolean visit(IDiffNode node);
}
