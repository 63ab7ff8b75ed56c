package com.garmedor.structure.internal.sync;

/**
 * Gate for sync-lifecycle audit logging, switched on by the
 * {@code dw.sync.audit} system property.
 */
public final class SyncAudit {

	public static final String PROP = "dw.sync.audit";

	/**
	 * Read once at class load, so setting the property later has no effect.
	 */
	public static final boolean ENABLED = Boolean.getBoolean(PROP);

	private SyncAudit() { }
}
