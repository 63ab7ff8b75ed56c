package com.garmedor.structure;

import com.norvabex.io.IFile;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;

/**
 * An alignment override: pairs an entry of the first side whose name matches the expression with
 * an entry of another side whose name matches the secondary expression, although the names
 * differ. It applies inside the folders whose names match the apply-to patterns, or everywhere when
 * there are none. It neither includes nor excludes entries.
 */
public class AlignFilter extends FolderFilter {

	private final String expression;
	private final String secondaryExpression;
	private final boolean regexType;
	private final boolean caseSensitive;
	private final String applyToFolders;
	private final List<Pattern> patterns;
	private final List<Pattern> secondaryPatterns;
	private final List<Pattern> folderPatterns;

	/**
	 * @param expression the patterns of the first side's names
	 * @param secondaryExpression the patterns of the other side's names
	 * @param regexType true for regular expressions, false for wildcard patterns
	 * @param caseSensitive true to match case
	 * @param applyToFolders the patterns of the folders the filter applies in, empty for all
	 * @param enabled true if the filter is on
	 * @param id the filter's id
	 * @throws java.util.regex.PatternSyntaxException for a bad regular expression
	 */
	public AlignFilter(String expression, String secondaryExpression, boolean regexType,
			boolean caseSensitive, String applyToFolders, boolean enabled, String id) {
		super(Type.ALIGN, Action.INCLUDE, Target.BOTH, enabled, id);
		this.expression = expression;
		this.secondaryExpression = secondaryExpression;
		this.regexType = regexType;
		this.caseSensitive = caseSensitive;
		this.applyToFolders = applyToFolders == null ? "" : applyToFolders; //$NON-NLS-1$
		patterns = compileAll(expression, regexType, caseSensitive);
		secondaryPatterns = compileAll(secondaryExpression, regexType, caseSensitive);
		folderPatterns = compileAll(this.applyToFolders, regexType, caseSensitive);
	}

	public String getExpression() {
		return expression;
	}

	public String getSecondaryExpression() {
		return secondaryExpression;
	}

	public String getApplyToFolders() {
		return applyToFolders;
	}

	public boolean isRegexType() {
		return regexType;
	}

	public boolean getCaseSensitive() {
		return caseSensitive;
	}

	/**
	 * Returns if the filter applies to the children of the folder with the given name.
	 */
	public boolean appliesToFolder(String folderName) {
		return folderPatterns.isEmpty() || anyMatches(folderPatterns, folderName);
	}

	@Override
	public String getDisplayExpression() {
		return NLS.bind(text("AlignFilter.expression"), expression, secondaryExpression); //$NON-NLS-1$
	}

	/**
	 * An align filter takes no part in including entries.
	 */
	@Override
	public boolean isInclusion() {
		return false;
	}

	/**
	 * Pairs the names when the first matches the expression and the second the secondary one.
	 */
	@Override
	public boolean matches(String name0, String name1) {
		return name0 != null && name1 != null && anyMatches(patterns, name0)
				&& anyMatches(secondaryPatterns, name1);
	}

	/**
	 * A changed pairing needs the folders to be scanned again.
	 */
	@Override
	public boolean requiresRecompare() {
		return true;
	}

	@Override
	protected boolean meets(IFile file) {
		return false;
	}
}
