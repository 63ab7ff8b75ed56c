package com.garmedor.differencer.range;

import com.garmedor.text.RegexFilter;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * The lines of a document as ranges, after the text filters and the ignore options. A line a
 * filter drops is no range; it belongs to the range before it. Equal lines get equal ids through
 * the key map the comparators of one comparison share.
 */
class LineComparator implements IRangeComparator {

	private final IDocument document;
	/** document line of each range */
	private final int[] lines;
	/** id of the filtered text of each range */
	private final int[] ids;
	private final int count;

	LineComparator(IDocument document, List<RegexFilter> filters, boolean ignoreLineEndings,
			boolean ignoreWhitespace, boolean ignoreCase, Map<String, Integer> keys) {
		this.document = document;
		int lineCount = document.getNumberOfLines();
		lines = new int[lineCount];
		ids = new int[lineCount];
		int rangeIx = 0;
		try {
			for (int line = 0; line < lineCount; line++) {
				int length = document.getLineLength(line);
				if (length == 0) {
					// only the empty last line after a final delimiter
					continue;
				}
				String text = document.get(document.getLineOffset(line), length);
				if (ignoreLineEndings) {
					String delimiter = document.getLineDelimiter(line);
					if (delimiter != null) {
						text = text.substring(0, text.length() - delimiter.length());
					}
				}
				for (RegexFilter filter : filters) {
					text = filter.filter(text);
					if (text == null) {
						break;
					}
				}
				if (text == null) {
					continue;
				}
				if (ignoreWhitespace) {
					text = removeWhitespace(text);
				}
				if (ignoreCase) {
					text = text.toLowerCase(Locale.ROOT);
				}
				Integer id = keys.get(text);
				if (id == null) {
					id = keys.size();
					keys.put(text, id);
				}
				lines[rangeIx] = line;
				ids[rangeIx] = id;
				rangeIx++;
			}
		} catch (BadLocationException ex) {
			// the lines come from the document itself
			throw new IllegalStateException(ex);
		}
		count = rangeIx;
	}

	private static String removeWhitespace(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int ix = 0; ix < text.length(); ix++) {
			char ch = text.charAt(ix);
			if (ch == '\n' || ch == '\r' || !Character.isWhitespace(ch)) {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	@Override
	public int getRangeCount() {
		return count;
	}

	@Override
	public boolean rangesEqual(int thisIx, IRangeComparator other, int otherIx) {
		return ids[thisIx] == ((LineComparator) other).ids[otherIx];
	}

	@Override
	public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
		return false;
	}

	/**
	 * @return the document offset where the ranges before rangeIx end: the document length past
	 *         the last range, also when no line is left to compare (all dropped by a filter)
	 */
	int end(int rangeIx) {
		return rangeIx >= count ? document.getLength() : offset(rangeIx);
	}

	/**
	 * @return the document offset where range rangeIx begins: 0 for the first range, the document
	 *         length past the last one
	 */
	int offset(int rangeIx) {
		if (rangeIx == 0) {
			return 0;
		}
		if (rangeIx >= count) {
			return document.getLength();
		}
		try {
			return document.getLineOffset(lines[rangeIx]);
		} catch (BadLocationException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
