package com.garmedor.structure;

import com.norvabex.io.IFile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Filters entries by name or path. The expression holds sub-expressions, wildcard patterns or
 * regular expressions: one without '/' is matched against the entry's name, one with '/' against
 * the ends of the entry's path that start after a '/' (so "src/main" matches a folder main in a
 * folder src at any depth).
 */
public class PathFilter extends FolderFilter {

	/** Predefined patterns of files worth including (sources and texts). */
	public static final String[] INCLUDE_FILES = { "*.c", "*.cpp", "*.cs", "*.css", "*.h", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"*.htm", "*.html", "*.java", "*.js", "*.json", "*.properties", "*.py", "*.sql", "*.txt", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"*.xml" }; //$NON-NLS-1$
	/** Predefined patterns of files worth excluding (backups, temporaries, build output). */
	public static final String[] EXCLUDE_FILES = { "*.bak", "*.class", "*.obj", "*.swp", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"*.tmp", ".DS_Store", "Thumbs.db" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** Predefined patterns of folders worth excluding (version control and tool data). */
	public static final String[] EXCLUDE_FOLDERS = { ".bzr", ".git", ".hg", ".idea", ".svn", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"CVS", "__pycache__" }; //$NON-NLS-1$ //$NON-NLS-2$

	private final String expression;
	private final boolean regexType;
	private final boolean caseSensitive;
	private final List<Pattern> namePatterns = new ArrayList<>();
	private final List<Pattern> pathPatterns = new ArrayList<>();

	/**
	 * @param action include or exclude the matched entries
	 * @param target the entries the filter applies to
	 * @param expression the patterns, separated by RegexUtil.SUB_EXPRESSION_SEPARATOR
	 * @param regexType true for regular expressions, false for wildcard patterns
	 * @param caseSensitive true to match case
	 * @param enabled true if the filter is on
	 * @throws java.util.regex.PatternSyntaxException for a bad regular expression
	 */
	public PathFilter(Action action, Target target, String expression, boolean regexType,
			boolean caseSensitive, boolean enabled) {
		super(Type.PATH, action, target, enabled, ""); //$NON-NLS-1$
		this.expression = expression;
		this.regexType = regexType;
		this.caseSensitive = caseSensitive;
		for (String sub : split(expression)) {
			Pattern pattern = compile(sub, regexType, caseSensitive);
			(sub.indexOf('/') >= 0 ? pathPatterns : namePatterns).add(pattern);
		}
	}

	public String getExpression() {
		return expression;
	}

	public boolean isRegexType() {
		return regexType;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	@Override
	public String getDisplayExpression() {
		return expression;
	}

	@Override
	protected boolean meets(IFile file) {
		if (anyMatches(namePatterns, file.getName())) {
			return true;
		}
		if (pathPatterns.isEmpty()) {
			return false;
		}
		String path = file.getPath().replace('\\', '/');
		for (int ix = path.lastIndexOf('/'); ix > 0; ix = path.lastIndexOf('/', ix - 1)) {
			if (anyMatches(pathPatterns, path.substring(ix + 1))) {
				return true;
			}
		}
		return anyMatches(pathPatterns, path.startsWith("/") ? path.substring(1) : path); //$NON-NLS-1$
	}
}
