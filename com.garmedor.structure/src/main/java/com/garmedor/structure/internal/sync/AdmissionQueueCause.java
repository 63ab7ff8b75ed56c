package com.garmedor.structure.internal.sync;

/** Why an enqueued sync op is not yet running. */
public enum AdmissionQueueCause {
    /**
     * The op is not waiting on any admission condition.
     */
    NONE,
    /** Another op holds the compare session. */
    SESSION_BUSY,
    /** The root pair is locked. */
    ROOT_PAIR_BUSY,
    /** A canonical-prefix subtree is busy. */
    SUBTREE_BUSY
}
