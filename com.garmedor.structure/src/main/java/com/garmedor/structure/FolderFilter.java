package com.garmedor.structure;

import com.garmedor.interfaces.IFolderFilter;
import com.garmedor.script.Filter;
import com.norvabex.io.IFile;
import com.norvabex.regex.RegexUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * A folder comparison filter: includes or excludes the files, the folders or both whose entry
 * meets the filter's criterion. Subclasses give the criterion (path, time, size, attribute) or,
 * for the align filter, pair differently named entries.
 */
public abstract class FolderFilter extends Filter implements IFolderFilter {

	/** The kinds of folder filters. */
	public enum Type {
		PATH, TIME, SIZE, ATTRIBUTE, ALIGN;

		@Override
		public String toString() {
			return displayName(this);
		}
	}

	/** What a filter does with the entries it matches; toInt() is the index in the action combo. */
	public enum Action {
		EXCLUDE, INCLUDE;

		public int toInt() {
			return ordinal();
		}

		public static Action fromInt(int index) {
			return values()[index];
		}

		@Override
		public String toString() {
			return displayName(this);
		}
	}

	/** The entries a filter applies to; toInt() is the index in the target combo. */
	public enum Target {
		BOTH, FILES, FOLDERS;

		public int toInt() {
			return ordinal();
		}

		public static Target fromInt(int index) {
			return values()[index];
		}

		@Override
		public String toString() {
			return displayName(this);
		}
	}

	private final Type type;
	private final Action action;
	private final Target target;

	protected FolderFilter(Type type, Action action, Target target, boolean enabled, String id) {
		super(enabled, id);
		this.type = type;
		this.action = action;
		this.target = target;
	}

	@Override
	public Type type() {
		return type;
	}

	@Override
	public Action action() {
		return action;
	}

	@Override
	public Target target() {
		return target;
	}

	@Override
	public boolean isInclusion() {
		return action == Action.INCLUDE;
	}

	/**
	 * Returns if the file is one of the filter's targets and meets its criterion.
	 */
	@Override
	public boolean matches(IFile file) {
		if (file == null) {
			return false;
		}
		return (target == Target.BOTH || (target == Target.FOLDERS) == file.isDirectory()) && meets(file);
	}

	/**
	 * Returns if the file meets the filter's criterion; the target is already checked.
	 */
	protected abstract boolean meets(IFile file);

	/**
	 * Pairs a name of the first side with a name of another; only align filters pair.
	 */
	@Override
	public boolean matches(String name0, String name1) {
		return false;
	}

	/**
	 * Returns if a change of this filter needs a new scan of the folders rather than showing or
	 * hiding the nodes already there. Only a changed pairing (align) does.
	 */
	@Override
	public boolean requiresRecompare() {
		return false;
	}

	/**
	 * Writes the filter as a "filter" element under the given one.
	 */
	@Override
	public void report(Element parent) {
		Element el = parent.getOwnerDocument().createElement("filter"); //$NON-NLS-1$
		el.setAttribute("type", type.name().toLowerCase(Locale.ROOT)); //$NON-NLS-1$
		el.setAttribute("action", action.name().toLowerCase(Locale.ROOT)); //$NON-NLS-1$
		el.setAttribute("target", target.name().toLowerCase(Locale.ROOT)); //$NON-NLS-1$
		el.setAttribute("expression", getDisplayExpression()); //$NON-NLS-1$
		parent.appendChild(el);
	}

	@Override
	public String toString() {
		return getDisplayExpression();
	}

	/**
	 * Returns the text of a constant of a filter enum, from the constructed message keys
	 * "<Filter>.<Enum>.<NAME>".
	 */
	static String displayName(Enum<?> constant) {
		Class<?> enumClass = constant.getDeclaringClass();
		return text(enumClass.getEnclosingClass().getSimpleName() + '.' + enumClass.getSimpleName()
				+ '.' + constant.name());
	}

	/**
	 * Returns a text of the filters from the constructed message keys.
	 */
	static String text(String key) {
		return StructMsg.constructedKeyBundle().getString(key);
	}

	/**
	 * Splits an expression into its sub-expressions, separated by
	 * RegexUtil.SUB_EXPRESSION_SEPARATOR; blanks around them and empty ones are dropped.
	 */
	static List<String> split(String expression) {
		List<String> subs = new ArrayList<>();
		for (String sub : expression.split(Pattern.quote(RegexUtil.SUB_EXPRESSION_SEPARATOR))) {
			sub = sub.trim();
			if (!sub.isEmpty()) {
				subs.add(sub);
			}
		}
		return subs;
	}

	/**
	 * Compiles a regular expression or a wildcard pattern (* for any characters but '/', ? for
	 * one), matched against a whole text.
	 *
	 * @throws java.util.regex.PatternSyntaxException for a bad regular expression
	 */
	static Pattern compile(String sub, boolean regex, boolean caseSensitive) {
		int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		return Pattern.compile(regex ? sub : wildcardToRegex(sub), flags);
	}

	/**
	 * Compiles each sub-expression of an expression.
	 */
	static List<Pattern> compileAll(String expression, boolean regex, boolean caseSensitive) {
		List<Pattern> patterns = new ArrayList<>();
		for (String sub : split(expression)) {
			patterns.add(compile(sub, regex, caseSensitive));
		}
		return patterns;
	}

	private static String wildcardToRegex(String wildcard) {
		StringBuilder sb = new StringBuilder();
		int start = 0;
		for (int ix = 0; ix < wildcard.length(); ix++) {
			char c = wildcard.charAt(ix);
			if (c == '*' || c == '?') {
				if (start < ix) {
					sb.append(Pattern.quote(wildcard.substring(start, ix)));
				}
				sb.append(c == '*' ? "[^/]*" : "[^/]"); //$NON-NLS-1$ //$NON-NLS-2$
				start = ix + 1;
			}
		}
		if (start < wildcard.length()) {
			sb.append(Pattern.quote(wildcard.substring(start)));
		}
		return sb.toString();
	}

	/**
	 * Returns if any of the patterns matches the whole text.
	 */
	static boolean anyMatches(List<Pattern> patterns, String text) {
		for (Pattern pattern : patterns) {
			if (pattern.matcher(text).matches()) {
				return true;
			}
		}
		return false;
	}
}
