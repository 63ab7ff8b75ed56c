/*
 * Logs every state transition of each operation it listens to as one INFO line with both states,
 * the formatted compare-session id and the operation id.
 */
package com.garmedor.structure.internal.sync;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

public final class SyncAuditListener implements IOperationStateListener {
	/**
	 * Holds no state, so one instance can serve all operations.
	 */
	public static final SyncAuditListener INSTANCE = new SyncAuditListener();
	private static final Logger LOG = LoggerFactory.getLogger(SyncAuditListener.class);

	private SyncAuditListener() {}

	@Override
	public void onStateChanged(ISyncOperation operation, SyncOperationState from, SyncOperationState to) {
		// Logs every state transition when auditing is on or INFO is enabled.
		if (SyncAudit.ENABLED || LOG.isInfoEnabled()) {
			LOG.info(String.format("[sync-lifecycle] state=%s->%s sid=%s oid=%s", from, to, CompareSessionId.formatForLog(operation.compareSessionId()), operation.id())); }
	}
}
