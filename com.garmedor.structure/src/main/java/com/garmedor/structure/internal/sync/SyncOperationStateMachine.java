package com.garmedor.structure.internal.sync;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The legal sync-operation state transitions. Terminal states have no
 * outgoing edges.
 */
public final class SyncOperationStateMachine {

	/**
	 * Every constant has an entry, so LEGAL.get never returns null. A new constant needs an entry
	 * here, or every lookup from it throws NullPointerException.
	 */
	private static final Map<SyncOperationState, Set<SyncOperationState>> LEGAL;

	static {
		Map<SyncOperationState, Set<SyncOperationState>> m =
				new EnumMap<>(SyncOperationState.class);
		// Path to running is QUEUED to PENDING to RUNNING. FAILED is reachable only from RUNNING
		// or CANCELLING. CANCELLED is reachable from PENDING, QUEUED or CANCELLING, but not
		// directly from RUNNING.
		m.put(SyncOperationState.PENDING,
				EnumSet.of(SyncOperationState.RUNNING,
						SyncOperationState.QUEUED,
						SyncOperationState.CANCELLED));
		m.put(SyncOperationState.RUNNING,
				EnumSet.of(SyncOperationState.DONE,
						SyncOperationState.FAILED,
						SyncOperationState.CANCELLING));
		m.put(SyncOperationState.CANCELLING,
				EnumSet.of(SyncOperationState.CANCELLED,
						SyncOperationState.FAILED));
		m.put(SyncOperationState.QUEUED,
				EnumSet.of(SyncOperationState.PENDING,
						SyncOperationState.CANCELLED));
		// Terminal states: no outgoing edges.
		m.put(SyncOperationState.CANCELLED, EnumSet.noneOf(SyncOperationState.class));
		m.put(SyncOperationState.FAILED, EnumSet.noneOf(SyncOperationState.class));
		m.put(SyncOperationState.DONE, EnumSet.noneOf(SyncOperationState.class));

		Map<SyncOperationState, Set<SyncOperationState>> immutable =
				new EnumMap<>(SyncOperationState.class);
		for (Map.Entry<SyncOperationState, Set<SyncOperationState>> e : m.entrySet()) {
			// Each set is copied and wrapped, so the tables returned by legalNextStates cannot be
			// changed by callers or through m.
			immutable.put(e.getKey(),
					Collections.unmodifiableSet(EnumSet.copyOf(
							e.getValue().isEmpty()
									? EnumSet.noneOf(SyncOperationState.class)
									: e.getValue())));
		}
		LEGAL = Collections.unmodifiableMap(immutable);
	}

	private SyncOperationStateMachine() {
		// static utilities only
	}

	/** @return whether {@code from -> to} is a legal transition. */
	public static boolean canTransition(SyncOperationState from, SyncOperationState to) {
		Objects.requireNonNull(from, "from");
		Objects.requireNonNull(to, "to");
		return LEGAL.get(from).contains(to);
	}

	/**
	 * Throws {@link IllegalStateException} for an illegal transition.
	 * Self-transitions ({@code X -> X}) are ALWAYS illegal — none of the
	 * enum's states admit them. Transitions out of a terminal state are
	 * illegal by construction (terminal states have no outgoing edges).
	 */
	public static void validateTransition(SyncOperationState from, SyncOperationState to) {
		Objects.requireNonNull(from, "from");
		Objects.requireNonNull(to, "to");
		if (!LEGAL.get(from).contains(to)) {
			throw new IllegalStateException("Illegal sync-operation state transition: "
					+ from + " -> " + to
					+ (from == to ? " (self-transitions are not permitted)"
							: from.isTerminal() ? " (source is a terminal state)" : ""));
		}
	}

	/** @return the states reachable from {@code from} (empty for terminal states). */
	public static Set<SyncOperationState> legalNextStates(SyncOperationState from) {
		Objects.requireNonNull(from, "from");
		return LEGAL.get(from);
	}
}
