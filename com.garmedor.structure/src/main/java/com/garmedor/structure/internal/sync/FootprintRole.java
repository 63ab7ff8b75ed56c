package com.garmedor.structure.internal.sync;

/**
 * Per-{@link NodeRef} role in a sync operation's footprint.
 *
 * <p>Roles allow overlap conflicts to be decided by semantics instead of raw
 * path equality only (read/read overlap can be safe, write overlap is unsafe, etc.).
 */
public enum FootprintRole {
    /** Source-side read footprint. */
    READ_SOURCE,
    /** Target-side write footprint. */
    WRITE_TARGET,
    /** Target-side delete footprint. */
    DELETE_TARGET,
    /** Target-side mirror operation. */
    MIRROR_WRITE,
    /** Target-side update operation. */
    UPDATE_WRITE,
    /** Operation affects a merged source+target domain. */
    SYNC_MERGE,
    /** Unspecified role. */
    UNSPECIFIED;

    /** @return {@code true} for source read footprint roles. */
    public boolean isReadFootprint() {
        // Only READ_SOURCE counts as a read. UNSPECIFIED is none of read, write or delete.
        return this == READ_SOURCE;
    }

    /** @return {@code true} for write-capable roles that can produce mutations. */
    public boolean isWriteFootprint() {
        // DELETE_TARGET is not a write role. Deletes are tested separately through
        // isDeleteFootprint.
        return this == WRITE_TARGET || this == MIRROR_WRITE || this == UPDATE_WRITE || this == SYNC_MERGE;
    }

    /** @return {@code true} for delete footprint roles. */
    public boolean isDeleteFootprint() {
        return this == DELETE_TARGET;
    }
}
