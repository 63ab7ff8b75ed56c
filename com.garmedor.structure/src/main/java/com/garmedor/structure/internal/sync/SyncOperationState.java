package com.garmedor.structure.internal.sync;

/** Lifecycle states of a sync operation. */
public enum SyncOperationState {
	/**
	 * Declaration order does not follow the lifecycle: QUEUED comes last. Do not use ordinal() as
	 * progress.
	 */
	PENDING, RUNNING, CANCELLING, CANCELLED, FAILED, DONE, QUEUED;

	public boolean isTerminal() {
		return this == CANCELLED || this == FAILED || this == DONE;
	}

	public boolean isActive() {
		return !isTerminal();
	}

	/**
	 * Whether this state holds an admission slot: {@code PENDING}, {@code RUNNING}
	 * and {@code CANCELLING} do; {@code QUEUED} and all terminal states do not.
	 */
	public boolean holdsAdmissionSlot() {
		// A QUEUED op waits without a slot until it moves to PENDING.
		return this == PENDING || this == RUNNING || this == CANCELLING;
	}
}
