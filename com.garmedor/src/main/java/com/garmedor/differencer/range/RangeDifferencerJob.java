package com.garmedor.differencer.range;

import com.garmedor.PrefKey;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.script.Role;
import com.garmedor.text.RegexFilter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

/**
 * Compares the text documents of two or three roles line by line, after the enabled text filters
 * and the ignore options of the preferences, and gives the differences as document ranges. A
 * role without a document counts as an empty text.
 */
public class RangeDifferencerJob implements Runnable {

	private Map<Role, IDocument> documents;
	private IProgressMonitor pm;
	private final boolean threeWay;
	private IPreferenceStore prefs;
	private IFilters filters;
	private DiffRange[] deltas;

	/**
	 * @param documents the document of each role (REF is the common ancestor in three-way)
	 * @param pm a monitor whose cancel ends the search early, or null
	 * @param threeWay whether TWO takes part
	 * @param prefs the preferences with the ignore options and the optimal differencer option, or
	 *            null for none
	 * @param filters the filters whose enabled text filters apply, or null for none
	 */
	public RangeDifferencerJob(Map<Role, IDocument> documents, IProgressMonitor pm, boolean threeWay,
			IPreferenceStore prefs, IFilters filters) {
		this.documents = documents;
		this.pm = pm;
		this.threeWay = threeWay;
		this.prefs = prefs;
		this.filters = filters;
	}

	@Override
	public void run() {
		List<RegexFilter> textFilters = new ArrayList<RegexFilter>();
		if (filters != null) {
			for (IFilter filter : filters.getAllAsList()) {
				if (filter.isEnabled() && filter instanceof RegexFilter) {
					textFilters.add((RegexFilter) filter);
				}
			}
		}
		boolean ignoreLineEndings = getBoolean(PrefKey.C_IGNORE_LINE_ENDINGS);
		boolean ignoreWhitespace = getBoolean(PrefKey.C_IGNORE_WHITESPACE);
		boolean ignoreCase = getBoolean(PrefKey.C_IGNORE_CHAR_CASE);

		Map<String, Integer> keys = new HashMap<String, Integer>();
		Map<Role, IRangeComparator> comparators = new EnumMap<Role, IRangeComparator>(Role.class);
		Role[] roles = threeWay ? new Role[] {Role.REF, Role.ONE, Role.TWO} : new Role[] {Role.REF, Role.ONE};
		for (Role role : roles) {
			IDocument document = documents.get(role);
			if (document == null) {
				document = new Document();
			}
			comparators.put(role, new LineComparator(document, textFilters, ignoreLineEndings,
					ignoreWhitespace, ignoreCase, keys));
		}

		RangeDiff[] diffs = new RangeDifferencer(prefs).findAllDeltas(pm, comparators,
				RangeDifferencer.Target.LINES);

		DiffRange[] ranges = new DiffRange[diffs.length];
		for (int diffIx = 0; diffIx < diffs.length; diffIx++) {
			RangeDiff diff = diffs[diffIx];
			int[] offsets = new int[3];
			int[] lengths = new int[3];
			for (Role role : roles) {
				LineComparator comparator = (LineComparator) comparators.get(role);
				int start = diff.start(role);
				offsets[role.toInt()] = comparator.offset(start);
				lengths[role.toInt()] = comparator.end(start + diff.length(role)) - offsets[role.toInt()];
			}
			ranges[diffIx] = new DiffRange(diff.kind(), offsets, lengths);
		}
		deltas = ranges;
	}

	private boolean getBoolean(PrefKey key) {
		return prefs != null && prefs.getBoolean(key.toString());
	}

	/**
	 * @return the differences found by run(), all ranges in order, or null before run()
	 */
	public DiffRange[] getDeltas() {
		return deltas;
	}

	/**
	 * Lets go of the documents, preferences and filters.
	 */
	public void dispose() {
		documents = null;
		pm = null;
		prefs = null;
		filters = null;
	}
}
