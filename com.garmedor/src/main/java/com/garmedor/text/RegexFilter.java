package com.garmedor.text;

import com.garmedor.interfaces.ITextFilter;
import com.garmedor.script.Filter;

import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * A text filter of a text comparison: drops the lines its regular expression finds something in
 * (Target.LINES), or removes from each line what the expression matches (Target.CHARS), before the
 * lines are compared.
 */
public class RegexFilter extends Filter implements ITextFilter {

	/** What the expression applies to. */
	public enum Target {
		LINES, CHARS
	}

	private final String regex;
	private final String label;
	private final Target target;
	private final Pattern pattern;

	/**
	 * @param regex the regular expression (java.util.regex)
	 * @param label the name shown for the filter
	 * @param target whether the filter drops lines or removes characters
	 * @param enabled whether the filter is on
	 * @param id the filter's id
	 */
	public RegexFilter(String regex, String label, Target target, boolean enabled, String id) {
		super(enabled, id);
		this.regex = regex;
		this.label = label;
		this.target = target;
		this.pattern = Pattern.compile(regex);
	}

	/**
	 * Applies the filter to one line (with its line delimiter, unless that was removed before).
	 * 
	 * @return the line with the matches removed, also those the removal brings about (CHARS); the
	 *         line itself or null when the line is dropped (LINES)
	 */
	public String filter(String line) {
		if (target == Target.LINES) {
			return pattern.matcher(line).find() ? null : line;
		}
		// again until nothing more matches: "[\r\n]$" takes "\r\n" in two steps
		String text = line;
		String filtered = pattern.matcher(text).replaceAll(""); //$NON-NLS-1$
		while (filtered.length() < text.length()) {
			text = filtered;
			filtered = pattern.matcher(text).replaceAll(""); //$NON-NLS-1$
		}
		return filtered;
	}

	/**
	 * Writes the filter as a "filter" element under the given element.
	 */
	@Override
	public void report(Element parent) {
		Element element = parent.getOwnerDocument().createElement("filter"); //$NON-NLS-1$
		element.setAttribute("type", "text"); //$NON-NLS-1$ //$NON-NLS-2$
		if (getId() != null) {
			element.setAttribute("id", getId()); //$NON-NLS-1$
		}
		element.setAttribute("target", target.toString()); //$NON-NLS-1$
		element.setAttribute("regex", regex); //$NON-NLS-1$
		element.setAttribute("label", label); //$NON-NLS-1$
		parent.appendChild(element);
	}

	@Override
	public String toString() {
		return label;
	}
}
