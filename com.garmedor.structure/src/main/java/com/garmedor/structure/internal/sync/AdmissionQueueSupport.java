/*
 * Writes an info log whenever an admission policy's queue reaches its soft cap; the cap only
 * triggers logging and nothing is rejected.
 */
package com.garmedor.structure.internal.sync;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

/** Shared helpers for admission policies. */
final class AdmissionQueueSupport {

    private static final Logger LOG = LoggerFactory.getLogger(AdmissionQueueSupport.class);

    private AdmissionQueueSupport() {}

    static void logSoftCapExceeded(String policyName, int queueSize, int maxQueueDepth) {
        // A cap of zero or less means no cap. Otherwise logging starts once the size reaches the
        // cap: size 50 with cap 50 logs, size 49 does not.
        if (maxQueueDepth <= 0 || queueSize < maxQueueDepth) return;
        if (!SyncAudit.ENABLED && !LOG.isInfoEnabled()) return;
        LOG.info(String.format("[sync-orch] policy=%s queue soft-cap size=%d cap=%d (still enqueueing)",
                policyName, queueSize, maxQueueDepth));
    }
}
