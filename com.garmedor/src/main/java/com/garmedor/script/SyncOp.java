package com.garmedor.script;

/**
 * The synchronisations of a folder comparison: COPY and MOVE the nodes from the source to the
 * destination, MIRROR makes the destination equal to the source (copies, and deletes what the
 * source lacks), UPDATE copies what is missing or newer in the source, SYNC merges the
 * non-conflicting changes.
 */
public enum SyncOp {
	COPY, MOVE, MIRROR, UPDATE, SYNC
}
