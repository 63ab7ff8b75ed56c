/*
 * Tests the folder filters' matching rules against in-memory entries rather than real files. The
 * Entry record supplies every attribute a filter reads, file and folder build the plain case, and
 * path and attribute build exclusion filters. The tests give entries with chosen paths, times,
 * sizes and flags to a filter's matches and assert the outcome. The last test also checks how
 * IFolderFilter.passes combines inclusion, exclusion, disabled and align filters.
 */
package com.garmedor.structure;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.junit.jupiter.api.Test;

import com.garmedor.interfaces.IFolderFilter;
import com.garmedor.structure.FolderFilter.Action;
import com.garmedor.structure.FolderFilter.Target;
import com.norvabex.io.IFile;

/**
 * The matching rules of the folder filters.
 */
class FolderFilterRulesTest {

	/** A file or folder as the filters see it. */
	private record Entry(String getPath, boolean isDirectory, long lastModified, long length, boolean isHidden,
			boolean canWrite, boolean canExecute) implements IFile {
		/**
		 * A plain entry has zero time and length, is not hidden, is writable and is not
		 * executable, so only the path and the kind vary.
		 */
		Entry(String path, boolean folder) {
			this(path, folder, 0, 0, false, true, false);
		}

		@Override
		public String getName() {
			// The name is the part after the last '/'. A path without '/' gives lastIndexOf -1, so
			// the whole path becomes the name.
			return getPath.substring(getPath.lastIndexOf('/') + 1);
		}

		@Override
		public boolean isSymbolicLink() {
			return false;
		}

		@Override
		public String scheme() {
			return "file"; //$NON-NLS-1$
		}

		@Override
		public boolean isReadable() {
			return true;
		}

		@Override
		public boolean isMoveToTrashSupported() {
			return false;
		}
	}

	private static Entry file(String path) {
		return new Entry(path, false);
	}

	private static Entry folder(String path) {
		return new Entry(path, true);
	}

	private static PathFilter path(Target target, String expression, boolean regex, boolean caseSensitive) {
		// Every filter built by this helper excludes, and the pattern flags pass through
		// unchanged.
		return new PathFilter(Action.EXCLUDE, target, expression, regex, caseSensitive, true);
	}

	@Test
	void pathPatterns() {
		// a wildcard pattern matches the whole name, '*' not across '/', any case by default
		PathFilter names = path(Target.BOTH, "*.txt; ?.c", false, false);
		assertTrue(names.matches(file("/r/a.TXT")));
		assertTrue(names.matches(file("/r/b.c")));
		assertFalse(names.matches(file("/r/a.txt.bak")));
		// '?' stands for exactly one character, so the two-letter stem ab fails.
		assertFalse(names.matches(file("/r/ab.c")));
		assertFalse(path(Target.BOTH, "*.TXT", false, true).matches(file("/r/a.txt")));
		// a pattern with '/' matches the end of the path from a '/' on
		PathFilter paths = path(Target.BOTH, "src/*.c", false, false);
		assertTrue(paths.matches(file("/r/src/a.c")));
		assertTrue(paths.matches(file("/r/x/src/a.c")));
		assertFalse(paths.matches(file("/r/xsrc/a.c")));
		assertFalse(paths.matches(file("/r/src/sub/a.c")));
		// a regular expression matches the whole name; a bad one is refused
		assertTrue(path(Target.BOTH, "a\\d+\\.log", true, true).matches(file("/r/a12.log")));
		// a\d+ matches only a12, stopping before .log, and a partial match is not enough.
		assertFalse(path(Target.BOTH, "a\\d+", true, true).matches(file("/r/a12.log")));
		assertFalse(path(Target.BOTH, "[a-z]+", true, true).matches(file("/r/ABC")));
		assertTrue(path(Target.BOTH, "[a-z]+", true, false).matches(file("/r/ABC")));
		assertThrows(PatternSyntaxException.class, () -> path(Target.BOTH, "a(", true, false));
		// the target picks files or folders
		assertFalse(path(Target.FILES, "sub", false, false).matches(folder("/r/sub")));
		assertTrue(path(Target.FOLDERS, "sub", false, false).matches(folder("/r/sub")));
		assertFalse(path(Target.FOLDERS, "sub", false, false).matches(file("/r/sub")));
	}

	@Test
	void timeSizeAndAttributes() {
		long now = System.currentTimeMillis();
		// old is five hours old (18,000,000 ms), 1024 bytes, hidden, read-only and executable.
		// young is one minute old, 1025 bytes, writable, and neither hidden nor executable.
		Entry old = new Entry("/r/old", false, now - 3_600_000L * 5, 1024, true, false, true);
		Entry young = new Entry("/r/young", false, now - 60_000L, 1025, false, true, false);
		// This is a relative limit of two hours: old at five hours matches, young at one minute
		// does not.
		TimeFilter olderThan2h = new TimeFilter(Action.EXCLUDE, Target.FILES, TimeFilter.Relation.OLDER,
				3_600_000L * 2, false, true, "");
		assertTrue(olderThan2h.matches(old));
		assertFalse(olderThan2h.matches(young));
		// Here the limit is the instant one hour before now, so only young, at one minute old, is
		// newer.
		TimeFilter newerThanInstant = new TimeFilter(Action.EXCLUDE, Target.FILES, TimeFilter.Relation.NEWER,
				now - 3_600_000L, true, true, "");
		assertFalse(newerThanInstant.matches(old));
		assertTrue(newerThanInstant.matches(young));

		// 1 KBYTES counts as 1024 bytes and the comparison is strict: old at exactly 1024 is not
		// larger, young at 1025 is.
		SizeFilter largerThan1K = new SizeFilter(Action.EXCLUDE, SizeFilter.Relation.LARGER, 1, SizeFilter.Unit.KBYTES,
				true, "");
		assertFalse(largerThan1K.matches(old));
		assertTrue(largerThan1K.matches(young));
		assertTrue(new SizeFilter(Action.EXCLUDE, SizeFilter.Relation.SMALLER, 1025, SizeFilter.Unit.BYTES, true, "")
				.matches(old));

		assertTrue(attribute(AttributeFilter.Attribute.HIDDEN, Target.BOTH).matches(old));
		assertFalse(attribute(AttributeFilter.Attribute.HIDDEN, Target.BOTH).matches(young));
		// old was built with canWrite false, which is what READ_ONLY detects.
		assertTrue(attribute(AttributeFilter.Attribute.READ_ONLY, Target.BOTH).matches(old));
		assertFalse(attribute(AttributeFilter.Attribute.READ_ONLY, Target.BOTH).matches(young));
		// executable applies to files only
		AttributeFilter executable = attribute(AttributeFilter.Attribute.EXECUTABLE, Target.BOTH);
		assertTrue(executable.matches(old));
		assertFalse(executable.matches(new Entry("/r/dir", true, 0, 0, false, true, true)));
	}

	private static AttributeFilter attribute(AttributeFilter.Attribute attribute, Target target) {
		return new AttributeFilter(Action.EXCLUDE, attribute, target, true, "");
	}

	@Test
	void alignPairsNamesAndTakesNoPartInInclusion() {
		AlignFilter align = new AlignFilter("*.log", "*.txt;*.md", false, false, "logs", true, "");
		// The first name is tested against *.log and the second against *.txt;*.md, so the swapped
		// order fails and so does a null second name.
		assertTrue(align.matches("a.log", "b.md"));
		assertFalse(align.matches("b.md", "a.log"));
		assertFalse(align.matches("a.log", null));
		// The folder name is compared without case. A filter with an empty folder pattern applies
		// to src as well.
		assertTrue(align.appliesToFolder("LOGS"));
		assertFalse(align.appliesToFolder("src"));
		assertTrue(new AlignFilter("*.log", "*.txt", false, false, "", true, "").appliesToFolder("src"));
		assertTrue(align.requiresRecompare());
		assertFalse(path(Target.BOTH, "*", false, false).requiresRecompare());

		// an entry passes when an enabled inclusion filter matches it and no enabled exclusion does
		PathFilter all = new PathFilter(Action.INCLUDE, Target.BOTH, "*", false, false, true);
		PathFilter noBak = path(Target.FILES, "*.bak", false, false);
		// a.log gets in through the include-all filter; align neither adds it nor removes it.
		assertTrue(IFolderFilter.passes(List.of(all, noBak, align), file("/r/a.log")));
		assertFalse(IFolderFilter.passes(List.of(all, noBak), file("/r/a.bak")));
		noBak.setEnabled(false);
		assertTrue(IFolderFilter.passes(List.of(all, noBak), file("/r/a.bak")));
		// With no inclusion filter in the list, a.log fails, so align does not count as an
		// inclusion.
		assertFalse(IFolderFilter.passes(List.of(align), file("/r/a.log")));
	}
}
