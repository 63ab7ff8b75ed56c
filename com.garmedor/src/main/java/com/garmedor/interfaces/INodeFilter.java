package com.garmedor.interfaces;

import java.util.Locale;

/**
 * A filter of the nodes shown in a structure view (by kind of difference, by age, by name).
 */
public interface INodeFilter {

	/**
	 * What a node filter tests. Its string form ("Same", "Added" ...) names the show action's
	 * texts ("Show" + criterion + "Action.") and its preference.
	 */
	enum Criterion {
		SAME, ADDED, DELETED, NEWER, OLDER, PATTERN;

		/** The id of the action that shows or hides the nodes of this criterion, e.g. "showSame". */
		public String actionId() {
			return "show" + this; //$NON-NLS-1$
		}

		@Override
		public String toString() {
			final String name = name();
			return name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT);
		}
	}

	/** True when the filter matches node. */
	boolean matches(IDiffNode node);
}
