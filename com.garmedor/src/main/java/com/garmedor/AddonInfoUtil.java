package com.garmedor;

import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * The edition the program runs as and the texts naming editions. The program holds no licence
 * and has no way to obtain one, so it always runs as {@link Addon.Edition#UNLICENSED}.
 */
public final class AddonInfoUtil {

	private AddonInfoUtil() {
		// no instances
	}

	/**
	 * @return the edition the program runs as: UNLICENSED
	 */
	public static Addon.Edition edition() {
		return Addon.Edition.UNLICENSED;
	}

	/**
	 * @param availableIn the editions that include a feature; an empty set puts no restriction
	 * @return whether the feature is available in the edition the program runs as
	 */
	public static boolean isAvailable(Set<Addon.Edition> availableIn) {
		return availableIn.isEmpty() || availableIn.contains(edition());
	}

	/**
	 * @param editions the editions that include a feature
	 * @return the suffix appended to the label of a feature that is not available, e.g.
	 *         " (Professional edition)"; empty for no editions
	 */
	public static String constructSuffix(Set<Addon.Edition> editions) {
		if (editions.isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		return NLS.bind(Msg.AddonInfoUtil_suffix, editionList(editions));
	}

	/**
	 * @return the editions named for a sentence, e.g. "Standard and Professional editions"
	 */
	static String editionList(Set<Addon.Edition> editions) {
		StringBuilder names = new StringBuilder();
		int ix = 0;
		for (Addon.Edition edition : editions) {
			if (ix > 0) {
				names.append(ix == editions.size() - 1 ? Msg.AddonInfoUtil_lastSeparator : ", "); //$NON-NLS-1$
			}
			names.append(edition.displayName());
			ix++;
		}
		return NLS.bind(editions.size() == 1 ? Msg.AddonInfoUtil_edition : Msg.AddonInfoUtil_editions,
				names.toString());
	}
}
