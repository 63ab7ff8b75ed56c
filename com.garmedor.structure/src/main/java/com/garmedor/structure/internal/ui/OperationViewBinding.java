package com.garmedor.structure.internal.ui;

import com.garmedor.structure.internal.sync.ISyncOperation;

/**
 * Binding between a specific operation instance and the visual container created for it.
 * <p>
 * A binding stays {@linkplain #isCurrent(OperationViewBinding) current} until it is invalidated or
 * replaced by another binding instance.
 * </p>
 */
final class OperationViewBinding
{
	final ISyncOperation operation;
	final long generation;
	/**
	 * Volatile, so an invalidate on one thread is seen by isCurrent on another.
	 */
	private volatile boolean attached = true;

	OperationViewBinding( ISyncOperation operation, long generation )
	{
		this.operation = operation;
		this.generation = generation;
	}


	/**
	 * Marks this binding as detached, so it will not consider itself {@linkplain #isCurrent(OperationViewBinding)
	 * current} any more.
	 */
	void invalidate()
	{
		this.attached = false;
	}


	/**
	 * Returns <code>true</code> if this binding is not invalidated yet and the given current binding
	 * is this instance.
	 */
	boolean isCurrent( OperationViewBinding current )
	{
		// Identity check: another binding with the same operation and generation is still not
		// current.
		return attached && current == this;
	}


	@Override
	public String toString()
	{
		// The operation may be null here.
		return "OperationViewBinding[gen=" + generation + ",attached=" + attached + ",oid="
			+ (operation != null ? operation.id() : "null") + "]";
	}
}
