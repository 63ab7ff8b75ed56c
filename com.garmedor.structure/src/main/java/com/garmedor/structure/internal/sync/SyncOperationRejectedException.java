package com.garmedor.structure.internal.sync;

import java.util.UUID;

/**
 * Thrown when a new sync is rejected for a {@link CompareSessionId}.
 *
 * <p>The exception carries the blocking operation's id and the rejection
 * reason so the UI can render a precise message.
 */
public class SyncOperationRejectedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Why the admission check rejected the new sync. */
	public enum Reason {
		/** A non-terminal sync-operation already exists on the same {@link CompareSessionId}. */
		ACTIVE_OPERATION_EXISTS,
		/** The wait queue for the session is full. */
		QUEUE_FULL
	}

	/** The {@link CompareSessionId} whose active operation caused the rejection. */
	private final CompareSessionId compareSessionId;
	/** The {@link UUID} of the blocking operation (identifies which sync is active). */
	private final UUID existingOperationId;
	/** Why the admission was rejected. */
	private final Reason reason;

	/**
	 * @param compareSessionId   session that was contested
	 * @param existingOperationId id of the operation already holding the slot
	 * @param reason             rejection reason (see {@link Reason})
	 * @param message            human-readable detail
	 */
	public SyncOperationRejectedException(
			CompareSessionId compareSessionId,
			UUID existingOperationId,
			Reason reason,
			String message) {
		// Unchecked, so callers need not declare it. No argument is checked, so any getter may
		// return null.
		super(message);
		this.compareSessionId  = compareSessionId;
		this.existingOperationId = existingOperationId;
		this.reason            = reason;
	}

	/** Returns the {@link CompareSessionId} that was contested. */
	public CompareSessionId compareSessionId() {
		return compareSessionId;
	}

	/** Returns the id of the operation that already holds the slot. */
	public UUID existingOperationId() {
		// Always returns the id given to the constructor, whatever the reason.
		return existingOperationId;
	}

	/** Returns the reason the admission check rejected the request. */
	public Reason reason() {
		return reason;
	}
}
