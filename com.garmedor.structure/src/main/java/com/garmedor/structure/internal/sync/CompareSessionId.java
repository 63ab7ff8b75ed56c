package com.garmedor.structure.internal.sync;

import com.garmedor.interfaces.IDeltaDoc;

import java.util.Objects;
import java.util.UUID;

/**
 * Strongly-typed identifier for a compare session.
 *
 * <p>Wraps the {@link UUID} stored on {@link IDeltaDoc#getId()} so that a compare-session UUID
 * is not confused with other UUIDs.</p>
 *
 * <p>Constructed only via {@link #of(IDeltaDoc)} or {@link #of(UUID)}.</p>
 */
public final class CompareSessionId {

	/**
	 * Sentinel string used by {@link #formatForLog(CompareSessionId)} when no
	 * {@link CompareSessionId} is available.
	 */
	public static final String UNKNOWN_FOR_LOG = "<unknown>";

	/**
	 * Equality, hash and toString all derive from this UUID alone.
	 */
	private final UUID id;

	private CompareSessionId(final UUID id) {
		this.id = Objects.requireNonNull(id, "id");
	}

	/**
	 * Builds a {@link CompareSessionId} from a live {@link IDeltaDoc}. The session id is derived
	 * from {@link IDeltaDoc#getId()}.
	 *
	 * @throws NullPointerException if {@code doc} is null or if its id is null
	 */
	public static CompareSessionId of(final IDeltaDoc doc) {
		Objects.requireNonNull(doc, "doc");
		final UUID uuid = doc.getId();
		if (uuid == null) {
			// Thrown with its own message so a missing document id can be told apart from a null
			// document.
			throw new NullPointerException("IDeltaDoc.getId() returned null; cannot derive CompareSessionId");
		}
		return new CompareSessionId(uuid);
	}

	/**
	 * Wraps a raw {@link UUID} whose origin is already known to be a compare-session id.
	 */
	public static CompareSessionId of(final UUID id) {
		return new CompareSessionId(id);
	}

	/** Returns the underlying {@link UUID}. Never null. */
	public UUID asUuid() {
		return id;
	}

	/**
	 * Returns a log-safe string representation. Accepts a nullable {@link CompareSessionId} and
	 * falls back to {@link #UNKNOWN_FOR_LOG} when the id is absent, so call sites do not need
	 * ternary guards.
	 */
	public static String formatForLog(final CompareSessionId sid) {
		// Gives the same "compare:<uuid>" text as toString, or "<unknown>" for null.
		return (sid != null) ? sid.toString() : UNKNOWN_FOR_LOG;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof CompareSessionId)) { return false; }
		// Two ids built separately from the same document compare equal, so the type can be used
		// as a map key.
		return id.equals(((CompareSessionId)o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "compare:" + id;
	}
}
