package com.garmedor.structure.internal.sync;

import com.garmedor.interfaces.SyncBatchResult;
import com.garmedor.structure.StructMsg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * A checked exception that carries every failed item. The message spells out at most MAX_LISTED of
 * them.
 */
public class SyncBatchFailedException extends IOException {

	private static final long serialVersionUID = 1L;

	/** Max failures spelled out in the message; the rest are summarised. */
	static final int MAX_LISTED = 10;

	private final List<SyncBatchResult.ItemFailure> failures;

	/**
	 * @param failures the failed items of the batch; may be null
	 */
	public SyncBatchFailedException(List<SyncBatchResult.ItemFailure> failures) {
		super(SyncBatchFailedException.buildMessage(failures),
		      SyncBatchFailedException.firstCause(failures));
		// Copied and read-only. A null list becomes empty, so failures() never returns null and
		// failureCount() is 0.
		this.failures = Collections.unmodifiableList(
			failures == null ? new ArrayList<>(0) : new ArrayList<>(failures));
	}

	public List<SyncBatchResult.ItemFailure> failures() {
		return failures;
	}

	/** Number of failed items in the batch. */
	public int failureCount() {
		return failures.size();
	}

	/** First carried cause, for the exception chain; may be null. */
	private static Throwable firstCause(List<SyncBatchResult.ItemFailure> failures) {
		if (failures == null) {
			return null;
		}
		// Skips null entries and entries without a cause. The first one that has a cause wins.
		Iterator<SyncBatchResult.ItemFailure> iterator = failures.iterator();
		while (iterator.hasNext()) {
			SyncBatchResult.ItemFailure f = iterator.next();
			if (f != null && f.cause() != null) {
				return f.cause();
			}
		}
		return null;
	}

	private static String buildMessage(List<SyncBatchResult.ItemFailure> failures) {
		int total = (failures == null) ? 0 : failures.size();
		StringBuilder listed = new StringBuilder();
		int shown = 0;
		if (failures != null) {
			for (SyncBatchResult.ItemFailure f : failures) {
				if (shown == MAX_LISTED) {
					break;
				}
				if (listed.length() > 0) {
					listed.append(", ");
				}
				listed.append(describe(f));
				shown++;
			}
		}
		// Example: 13 failures list the first 10, followed by the "and more" text with 3.
		if (total > shown) {
			if (listed.length() > 0) {
				listed.append(", ");
			}
			listed.append(NLS.bind(StructMsg.SyncBatchFailed_andMore,
				Integer.valueOf(total - shown)));
		}
		return NLS.bind(StructMsg.SyncBatchFailed_msg, Integer.valueOf(total), listed.toString());
	}

	/** Describes one failed item; falls back to the phase text when nothing more is known. */
	private static String describe(SyncBatchResult.ItemFailure f) {
		// Null entries are still counted and listed, shown as the phase text.
		if (f == null) {
			return StructMsg.SyncBatchFailed_phase;
		}
		String detail = f.detail();
		// A detail that is only whitespace counts as absent and falls through to the node.
		if (detail != null && !detail.trim().isEmpty()) {
			return detail;
		}
		if (f.hasNode()) {
			return String.valueOf(f.node());
		}
		return StructMsg.SyncBatchFailed_phase;
	}
}
