/*
 * Compares small temporary files with a Differencer built from a method set, a session preference
 * store and text filters. It checks the kind reported for the reference-to-one relation and the
 * detail recorded for it: which methods found the difference and the counts of changed lines.
 * Files come from the file helpers with a chosen modification time and a fresh name each.
 * Preferences changed part way through a test apply to every later comparison in that test.
 * Further tests cover three-way comparison, true conflicts and the labels given to property values
 * and difference details.
 */
package com.garmedor.differencer;

import static com.garmedor.script.Delta.Kind.ADDED;
import static com.garmedor.script.Delta.Kind.CHANGED;
import static com.garmedor.script.Delta.Kind.DELETED;
import static com.garmedor.script.Delta.Kind.SAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.DeltaNodeDetail;
import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.Relation;
import com.garmedor.ResourceDelta;
import com.garmedor.StructProperty;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.resources.AbstractResource;
import com.garmedor.resources.IResource;
import com.garmedor.script.Comparison.Method;
import com.garmedor.script.Delta.Kind;
import com.garmedor.text.Filters;
import com.garmedor.text.RegexFilter;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each comparison method on small files: same, changed, added, deleted, and text that is equal
 * after the options and filters; three-way conflicts.
 */
class DifferencerTest {

	/**
	 * A fixed modification time shared by the test files. HOUR is one hour in milliseconds, used
	 * to build daylight and time zone offsets.
	 */
	private static final long TIME = 1_600_000_000_000L;
	private static final long HOUR = 3_600_000L;

	@TempDir
	Path tmp;

	/**
	 * A session store with no source, created per test instance; the preferences changed below are
	 * set on it.
	 */
	private final IPreferenceStore prefs = PrefUtil.createSessionPrefs(null);
	/**
	 * Increments with every file, so no two files in one test share a name.
	 */
	private int count;

	private IResource file(String content, long time) throws IOException {
		return file(content.getBytes(StandardCharsets.UTF_8), time, ".txt");
	}

	private IResource file(byte[] content, long time, String extension) throws IOException {
		// The extension is part of the name, so binary tests can use .dat or .bin instead of .txt.
		Path path = tmp.resolve("f" + count++ + extension);
		Files.write(path, content);
		Files.setLastModifiedTime(path, FileTime.fromMillis(time));
		return AbstractResource.resolve(path.toString());
	}

	private ResourceDelta compare(Object ref, Object one, Method... methods) throws IOException {
		return compare(new Filters(List.of(), DocType.TEXT), ref, one, methods);
	}

	private ResourceDelta compare(Filters filters, Object ref, Object one, Method... methods) throws IOException {
		// EnumSet.of(first, rest) needs at least one method, and methods[0] appearing twice is
		// harmless in a set. Passing false with two null trailing arguments makes a two-way
		// comparison, unlike the three-way calls that pass true.
		return new Differencer(EnumSet.of(methods[0], methods), prefs, filters).compare(false, ref, one, null, null);
	}

	private Kind kind(Object ref, Object one, Method... methods) throws IOException {
		return compare(ref, one, methods).getKind(Relation.REF_ONE);
	}

	@Test
	void sizeAttributesAndPresence() throws IOException {
		IResource abc = file("abc", TIME);
		// Size alone sees two three-byte files as the same, despite different content and a
		// 20-hour time gap.
		assertEquals(SAME, kind(abc, file("xyz", TIME - 20 * HOUR), Method.SIZE));
		ResourceDelta delta = compare(abc, file("abcd", TIME), Method.SIZE, Method.DATE_MODIFIED);
		assertEquals(CHANGED, delta.overallKind());
		// The detail records only SIZE, because the equal times mean date modified found no
		// difference; total is 1.
		DeltaNodeDetail detail = delta.details.get(Relation.REF_ONE);
		assertEquals(EnumSet.of(Method.SIZE), detail.method);
		assertEquals(1, detail.total);
		// One missing side reads as added or deleted, and two missing sides as same.
		assertEquals(ADDED, kind(null, abc, Method.SIZE));
		assertEquals(DELETED, kind(abc, null, Method.SIZE));
		assertEquals(SAME, kind(null, null, Method.SIZE));

		IResource other = file("abc", TIME);
		assertEquals(SAME, kind(abc, other, Method.ATTRIBUTES));
		// The resource is refreshed with updateFileInfo after the permissions change, before it is
		// compared again.
		Files.setPosixFilePermissions(Path.of(other.getPath()), PosixFilePermissions.fromString("rwx------"));
		other.updateFileInfo();
		assertEquals(CHANGED, kind(abc, other, Method.ATTRIBUTES));

		// a folder against a file of the same name differs; two folders leave it to their children
		IResource folder = AbstractResource.resolve(Files.createDirectories(tmp.resolve("d")).toString());
		// A folder against a file differs even by size alone.
		assertEquals(CHANGED, kind(folder, abc, Method.SIZE));
		// Comparing two folders leaves the kind to their children, so no detail is recorded for
		// the pair.
		ResourceDelta folders = compare(folder, folder, Method.BYTE_BY_BYTE);
		assertEquals(SAME, folders.overallKind());
		assertTrue(folders.details.isEmpty());
	}

	@Test
	void dateModifiedWithPrecisionDaylightAndTimeZones() throws IOException {
		IResource base = file("a", TIME);
		// A 2000 ms gap counts as same, while a 3000 ms gap counts as changed and records the gap
		// as timeDelta.
		assertEquals(SAME, kind(base, file("a", TIME + 2000), Method.DATE_MODIFIED));
		ResourceDelta delta = compare(base, file("a", TIME + 3000), Method.DATE_MODIFIED);
		assertEquals(CHANGED, delta.overallKind());
		assertEquals(3000, delta.details.get(Relation.REF_ONE).timeDelta);
		// One hour plus one second, so with daylight differences ignored the leftover second falls
		// within the threshold.
		IResource hourLater = file("a", TIME + HOUR + 1000);
		IResource hoursEarlier = file("a", TIME - 5 * HOUR);
		assertEquals(CHANGED, kind(base, hourLater, Method.DATE_MODIFIED));
		prefs.setValue(PrefKey.D_COMP_IGNORE_DAYLIGHT_DIFFS.toString(), true);
		assertEquals(SAME, kind(base, hourLater, Method.DATE_MODIFIED));
		assertEquals(CHANGED, kind(base, hoursEarlier, Method.DATE_MODIFIED));
		// Ignoring time zones makes a gap of exactly five hours the same. A gap 30 seconds off a
		// whole hour still differs, and so does 25 hours.
		prefs.setValue(PrefKey.D_COMP_IGNORE_TIMEZONE_DIFFS.toString(), true);
		assertEquals(SAME, kind(base, hoursEarlier, Method.DATE_MODIFIED));
		assertEquals(CHANGED, kind(base, file("a", TIME - 5 * HOUR - 30_000), Method.DATE_MODIFIED));
		assertEquals(CHANGED, kind(base, file("a", TIME + 25 * HOUR), Method.DATE_MODIFIED));
		// With the threshold off, even a one-second gap counts as changed.
		prefs.setValue(PrefKey.D_COMP_DATE_THRESHOLD_ON.toString(), false);
		assertEquals(CHANGED, kind(base, file("a", TIME + 1000), Method.DATE_MODIFIED));
	}

	@Test
	void contentByteByByteAndAsText() throws IOException {
		IResource text = file("one\ntwo\nthree\n", TIME);
		// Byte by byte ignores the modification time, here 0 against TIME.
		assertEquals(SAME, kind(text, file("one\ntwo\nthree\n", 0), Method.BYTE_BY_BYTE));
		ResourceDelta bytes = compare(text, file("one\ntwo\nthreE\n", TIME), Method.BYTE_BY_BYTE);
		assertEquals(CHANGED, bytes.overallKind());
		assertEquals(EnumSet.of(Method.BYTE_BY_BYTE), bytes.details.get(Relation.REF_ONE).method);

		// Against the reference, "zero" is added, "two" became "TWO" and "four" is deleted. The
		// total of 3 is one added, one different and one deleted.
		DeltaNodeDetail detail = compare(file("one\ntwo\nthree\nfour\n", TIME), file("zero\none\nTWO\nthree\n", TIME),
				Method.AS_TEXT).details.get(Relation.REF_ONE);
		assertEquals(EnumSet.of(Method.AS_TEXT), detail.method);
		assertEquals(3, detail.total);
		assertEquals(1, detail.added);
		assertEquals(1, detail.different);
		assertEquals(1, detail.deleted);

		// line endings are ignored by default; whitespace and case when asked
		IResource crlf = file("one\r\ntwo\r\nthree\r\n", TIME);
		// CRLF endings match as text by default but differ byte by byte.
		assertEquals(SAME, kind(text, crlf, Method.AS_TEXT));
		assertEquals(CHANGED, kind(text, crlf, Method.BYTE_BY_BYTE));
		// a byte order mark gives the encoding
		IResource utf16 = file("\uFEFFone\ntwo\nthree\n".getBytes(StandardCharsets.UTF_16LE), TIME, ".txt");
		assertEquals(SAME, kind(text, utf16, Method.AS_TEXT));
		assertEquals(SAME, kind(text, file("\uFEFFone\ntwo\nthree\n", TIME), Method.AS_TEXT));
		// Differs in the spaces of the second line and the case of the third, so both options are
		// needed before it matches.
		IResource spaced = file("one\n t w o\nTHREE\n", TIME);
		assertEquals(CHANGED, kind(text, spaced, Method.AS_TEXT));
		prefs.setValue(PrefKey.C_IGNORE_WHITESPACE.toString(), true);
		prefs.setValue(PrefKey.C_IGNORE_CHAR_CASE.toString(), true);
		assertEquals(SAME, kind(text, spaced, Method.AS_TEXT));
		// With line endings no longer ignored, the CRLF file differs as text.
		prefs.setValue(PrefKey.C_IGNORE_LINE_ENDINGS.toString(), false);
		assertEquals(CHANGED, kind(text, crlf, Method.AS_TEXT));

		// a binary file, or one above the threshold, is compared byte by byte
		IResource binary = file(new byte[] { 'o', 0, 'x' }, TIME, ".dat");
		ResourceDelta bin = compare(binary, file(new byte[] { 'o', 0, 'y' }, TIME, ".dat"), Method.AS_TEXT);
		assertEquals(EnumSet.of(Method.BYTE_BY_BYTE), bin.details.get(Relation.REF_ONE).method);
		assertEquals(CHANGED, bin.overallKind());
		// A threshold of 0 sends even the small text file to byte-by-byte comparison.
		prefs.setValue(PrefKey.D_COMP_BBB_THRESHOLD.toString(), 0);
		assertEquals(EnumSet.of(Method.BYTE_BY_BYTE), compare(text, spaced, Method.AS_TEXT).details.get(Relation.REF_ONE).method);
	}

	@Test
	void textEqualAfterFilters() throws IOException {
		// The first lines differ only in their comment, the reference alone has the "#" line, and
		// its third line has trailing spaces.
		IResource text = file("int a; // first\n# note\nint b;   \n", TIME);
		IResource other = file("int a; // second\nint b;\n", TIME);
		RegexFilter comments = new RegexFilter("//.*$", "comments", RegexFilter.Target.CHARS, true, "c");
		RegexFilter notes = new RegexFilter("^#", "notes", RegexFilter.Target.LINES, true, "n");
		RegexFilter trailing = new RegexFilter("\\s+$", "trailing", RegexFilter.Target.CHARS, false, "t");
		Filters filters = new Filters(List.of(comments, notes, trailing), DocType.TEXT);
		assertEquals(CHANGED, compare(filters, text, other, Method.AS_TEXT).overallKind());
		// The trailing filter was given false, so the trailing spaces kept the files apart until
		// it is enabled here.
		filters.setEnabled(trailing, true);
		assertEquals(SAME, compare(filters, text, other, Method.AS_TEXT).overallKind());
		// Without the notes filter, the extra "#" line makes the files differ again.
		filters.setEnabled(notes, false);
		assertEquals(CHANGED, compare(filters, text, other, Method.AS_TEXT).overallKind());
	}

	@Test
	void threeWayKindsAndTrueConflicts() throws IOException {
		Differencer differencer = new Differencer(EnumSet.of(Method.AS_TEXT), prefs, new Filters(List.of(), DocType.TEXT));
		IResource ref = file("1\n2\n3\n4\n5\n", TIME);
		IResource one = file("1\nONE\n3\n4\n5\n", TIME);
		IResource twoApart = file("1\n2\n3\n4\nTWO\n", TIME);
		IResource twoSame = file("1\nTWO\n3\n4\n5\n", TIME);

		ResourceDelta merged = differencer.compare(true, ref, one, twoApart, null);
		assertEquals(CHANGED, merged.getKind(Relation.REF_ONE));
		assertEquals(CHANGED, merged.getKind(Relation.REF_TWO));
		assertEquals(CHANGED, merged.getKind(Relation.ONE_TWO));
		// Every relation changed and the node is a conflict. Because the two edits touch different
		// lines, hasTrueConflicts stays false.
		assertTrue(merged.isConflict());
		assertFalse(merged.hasTrueConflicts);
		ResourceDelta conflict = differencer.compare(true, ref, one, twoSame, null);
		assertTrue(conflict.hasTrueConflicts);

		// One is equal to the reference and two is missing: the overall kind and the one-to-two
		// kind are both deleted.
		ResourceDelta onlyTwo = differencer.compare(true, ref, ref, null, null);
		assertEquals(DELETED, onlyTwo.overallKind());
		assertEquals(DELETED, onlyTwo.getKind(Relation.ONE_TWO));
		// Both sides add the same file, which gives added overall and a pseudo conflict.
		ResourceDelta added = differencer.compare(true, null, one, one, null);
		assertEquals(ADDED, added.overallKind());
		assertTrue(added.isPseudoConflict());
	}

	@Test
	void labelsOfValuesAndDifferences() throws IOException {
		Locale locale = Locale.getDefault();
		// The default locale is set to US so the size uses a dot as decimal separator; the finally
		// block restores the previous locale.
		Locale.setDefault(Locale.US);
		try {
			IResource file = file(new byte[1536], TIME, ".bin");
			Files.setPosixFilePermissions(Path.of(file.getPath()), PosixFilePermissions.fromString("rw-r-----"));
			file.updateFileInfo();
			// 1536 bytes shows as 1.5 KB, which is 1024 bytes to the KB.
			assertEquals("1.5 KB", Differencer.getPropertyValueAsString(file, StructProperty.SIZE));
			assertEquals("-rw-r-----", Differencer.getPropertyValueAsString(file, StructProperty.ATTRIBUTES));
			// The creation date shows as empty, and so does any property of a null resource.
			assertEquals("", Differencer.getPropertyValueAsString(file, StructProperty.DATE_CREATED));
			assertEquals("", Differencer.getPropertyValueAsString(null, StructProperty.SIZE));
		} finally {
			Locale.setDefault(locale);
		}
		// As text shows the total, and byte by byte shows a letter. Property methods show letters
		// joined by "/", and a total of 0 shows nothing.
		assertEquals("3", label(3, Method.AS_TEXT));
		assertEquals("B", label(1, Method.BYTE_BY_BYTE));
		assertEquals("P/D/S", label(3, Method.SIZE, Method.DATE_MODIFIED, Method.ATTRIBUTES));
		assertEquals("D", label(1, Method.DATE_MODIFIED));
		assertEquals("", label(0, Method.SIZE));
	}

	private static String label(int total, Method... methods) {
		DeltaNodeDetail detail = new DeltaNodeDetail(EnumSet.of(methods[0], methods));
		detail.total = total;
		// The proxy answers every IDiffNode call with the detail, so getDeltaDetailAsString gets
		// it whichever method it calls.
		IDiffNode node = (IDiffNode) Proxy.newProxyInstance(DifferencerTest.class.getClassLoader(),
				new Class<?>[] { IDiffNode.class }, (proxy, method, args) -> detail);
		return Differencer.getDeltaDetailAsString(node, Relation.REF_ONE);
	}
}
