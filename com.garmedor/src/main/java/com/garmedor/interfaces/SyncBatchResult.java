package com.garmedor.interfaces;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The outcome of one batch of a synchronisation (copy, move or delete of many nodes): the nodes
 * it changed and the items that failed, the batch going on after each failure.
 */
public class SyncBatchResult {

	/**
	 * One failed item: the node it concerns (absent when the failure belongs to a phase of the
	 * batch rather than to a node), a description and the cause.
	 */
	public static final class ItemFailure {

		private final Throwable cause;
		private final String detail;
		private final IDiffNode node;

		private ItemFailure(final IDiffNode node, final String detail, final Throwable cause) {
			this.node = node;
			this.detail = detail;
			this.cause = cause;
		}

		/** A failure of a node; detail describes it (may be null). */
		public static ItemFailure forNode(final IDiffNode node, final String detail, final Throwable cause) {
			if (node == null) {
				throw new NullPointerException("node"); //$NON-NLS-1$
			}
			return new ItemFailure(node, detail, cause);
		}

		/** A failure of a phase of the batch, not of one node; detail describes it (may be null). */
		public static ItemFailure forPhase(final String detail, final Throwable cause) {
			return new ItemFailure(null, detail, cause);
		}

		/** The cause, or null. */
		public Throwable cause() {
			return cause;
		}

		/** The description, or null. */
		public String detail() {
			return detail;
		}

		/** True when the failure concerns a node. */
		public boolean hasNode() {
			return node != null;
		}

		/** The node, or null for a failure of a phase. */
		public IDiffNode node() {
			return node;
		}

		@Override
		public String toString() {
			return (detail != null ? detail : String.valueOf(node)) + ": " + cause; //$NON-NLS-1$
		}
	}

	private final Set<IDiffNode> affected;
	private final List<ItemFailure> failures;

	/**
	 * @param affected the nodes the batch changed; null is taken as none
	 * @param failures the failed items; null is taken as none
	 */
	public SyncBatchResult(final Set<IDiffNode> affected, final List<ItemFailure> failures) {
		this.affected = affected == null ? Collections.emptySet()
				: Collections.unmodifiableSet(new LinkedHashSet<>(affected));
		this.failures = failures == null ? Collections.emptyList() : List.copyOf(failures);
	}

	/** The nodes the batch changed (read-only). */
	public Set<IDiffNode> affected() {
		return affected;
	}

	/** The failed items in the order they failed (read-only). */
	public List<ItemFailure> failures() {
		return failures;
	}
}
