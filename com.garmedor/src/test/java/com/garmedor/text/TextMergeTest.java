/*
 * Tests a three-way text merge by building REF, ONE and TWO documents, running a range differencer
 * job over them to get kind-tagged delta ranges, and then letting TextDeltaModel.mergeNonConflicts
 * write the changes into REF's document in place. Each test checks REF's resulting text, and two
 * first check the sequence of delta kinds.
 */
package com.garmedor.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garmedor.DocType;
import com.garmedor.PrefUtil;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.differencer.range.RangeDiff;
import com.garmedor.differencer.range.RangeDifferencerJob;
import com.garmedor.script.Role;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.junit.jupiter.api.Test;

/**
 * The three-way merge of a text into its common ancestor (REF), along the text's differences.
 */
class TextMergeTest {

	private static Map<Role, IDocument> documents(String ref, String one, String two) {
		// The EnumMap keys each document by its role, so REF, ONE and TWO are always looked up by
		// role.
		Map<Role, IDocument> documents = new EnumMap<>(Role.class);
		documents.put(Role.REF, new Document(ref));
		documents.put(Role.ONE, new Document(one));
		documents.put(Role.TWO, new Document(two));
		return documents;
	}

	private static DiffRange[] deltas(Map<Role, IDocument> documents) {
		return deltas(documents, null);
	}

	private static DiffRange[] deltas(Map<Role, IDocument> documents, Filters filters) {
		// run() is called directly, so the job finishes on the calling thread and getDeltas can be
		// read right after.
		RangeDifferencerJob job = new RangeDifferencerJob(documents, null, true, PrefUtil.createSessionPrefs(null), filters);
		job.run();
		return job.getDeltas();
	}

	@Test
	void changesOfBothSidesInDifferentPlacesLandInRef() throws BadLocationException {
		// ONE replaces b with B1 and B2, while TWO drops d and appends f, so the changes never
		// touch the same lines.
		Map<Role, IDocument> documents = documents("a\nb\nc\nd\ne\n", "a\nB1\nB2\nc\nd\ne\n", "a\nb\nc\ne\nf\n");
		DiffRange[] deltas = deltas(documents);
		assertEquals(List.of(RangeDiff.Kind.SAME, RangeDiff.Kind.ONE, RangeDiff.Kind.SAME, RangeDiff.Kind.TWO,
				RangeDiff.Kind.SAME, RangeDiff.Kind.TWO), Arrays.stream(deltas).map(DiffRange::kind).toList());
		TextDeltaModel.mergeNonConflicts(documents, deltas);
		assertEquals("a\nB1\nB2\nc\ne\nf\n", documents.get(Role.REF).get());
	}

	@Test
	void aConflictKeepsRefWhileTheRestMerges() throws BadLocationException {
		// Both sides rewrite line b differently, which gives a conflict, while both append the
		// same x, which gives BOTH.
		Map<Role, IDocument> documents = documents("a\nb\nc\nd\ne\n", "a\nONE\nc\nd\ne\nx\n", "a\nTWO\nc\nD\ne\nx\n");
		DiffRange[] deltas = deltas(documents);
		assertEquals(List.of(RangeDiff.Kind.SAME, RangeDiff.Kind.CONFLICT, RangeDiff.Kind.SAME, RangeDiff.Kind.TWO,
				RangeDiff.Kind.SAME, RangeDiff.Kind.BOTH), Arrays.stream(deltas).map(DiffRange::kind).toList());
		TextDeltaModel.mergeNonConflicts(documents, deltas);
		// At the conflict REF keeps b, yet TWO's D and the shared x are still merged.
		assertEquals("a\nb\nc\nD\ne\nx\n", documents.get(Role.REF).get());
	}

	/** Line endings are ignored by default: a line appended after REF's unended last line. */
	@Test
	void textWithoutFinalLineEndAndCrLf() throws BadLocationException {
		// TWO changes only the first line and ONE only appends d, so both land in REF.
		Map<Role, IDocument> documents = documents("a\r\nb\r\nc", "a\r\nb\r\nc\r\nd", "A\r\nb\r\nc");
		TextDeltaModel.mergeNonConflicts(documents, deltas(documents));
		assertEquals("A\r\nb\r\nc\r\nd", documents.get(Role.REF).get());
	}

	/** Lines a filter drops belong to a range, also in a text with no other lines. */
	@Test
	void linesDroppedByAFilterAreMergedOnce() throws BadLocationException {
		Map<Role, IDocument> documents = documents("# note\n", "# note\n", "# note\nadded\n");
		// Lines starting with # are caught by this filter, and the note is the text's only line.
		Filters filters = new Filters(List.of(new RegexFilter("^#", "notes", RegexFilter.Target.LINES, true, "n")), DocType.TEXT);
		TextDeltaModel.mergeNonConflicts(documents, deltas(documents, filters));
		assertEquals("# note\nadded\n", documents.get(Role.REF).get());
	}
}
