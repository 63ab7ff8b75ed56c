package com.garmedor.structure;

import com.norvabex.io.IFile;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.osgi.util.NLS;

/**
 * Filters entries by their last-modified time: older or newer than an absolute instant, or than a
 * span of time before the moment of matching.
 */
public class TimeFilter extends FolderFilter {

	/** How the entry's time relates to the filter's; toInt() is the index in the combo. */
	public enum Relation {
		OLDER, NEWER;

		public int toInt() {
			return ordinal();
		}

		public static Relation fromInt(int index) {
			return values()[index];
		}

		@Override
		public String toString() {
			return displayName(this);
		}
	}

	private final Relation relation;
	private final long time;
	private final boolean absolute;

	/**
	 * @param action include or exclude the matched entries
	 * @param target the entries the filter applies to
	 * @param relation older or newer
	 * @param time an instant in epoch milliseconds when absolute, else a span in milliseconds
	 * @param absolute true for an instant, false for a span before now
	 * @param enabled true if the filter is on
	 * @param id the filter's id
	 */
	public TimeFilter(Action action, Target target, Relation relation, long time, boolean absolute,
			boolean enabled, String id) {
		super(Type.TIME, action, target, enabled, id);
		this.relation = relation;
		this.time = time;
		this.absolute = absolute;
	}

	public long getTime() {
		return time;
	}

	public boolean isAbsolute() {
		return absolute;
	}

	public Relation relation() {
		return relation;
	}

	/**
	 * Returns the instant entries are compared with, in epoch milliseconds.
	 */
	private long threshold() {
		return absolute ? time : System.currentTimeMillis() - time;
	}

	@Override
	public String getDisplayExpression() {
		String when = absolute
				? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time))
				: NLS.bind(text("TimeFilter.ago"), formatSpan(time)); //$NON-NLS-1$
		return NLS.bind(text("TimeFilter.expression"), relation, when); //$NON-NLS-1$
	}

	@Override
	protected boolean meets(IFile file) {
		long modified = file.lastModified();
		return relation == Relation.OLDER ? modified < threshold() : modified > threshold();
	}

	private static String formatSpan(long millis) {
		long seconds = millis / 1000;
		if (seconds % 86400 == 0) {
			return NLS.bind(text("TimeFilter.days"), seconds / 86400); //$NON-NLS-1$
		}
		if (seconds % 3600 == 0) {
			return NLS.bind(text("TimeFilter.hours"), seconds / 3600); //$NON-NLS-1$
		}
		if (seconds % 60 == 0) {
			return NLS.bind(text("TimeFilter.minutes"), seconds / 60); //$NON-NLS-1$
		}
		return NLS.bind(text("TimeFilter.seconds"), seconds); //$NON-NLS-1$
	}
}
