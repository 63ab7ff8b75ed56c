package com.garmedor.text;

import com.garmedor.Doc;
import com.garmedor.EncodingUtil;
import com.garmedor.differencer.Differencer;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.differencer.range.RangeDifferencerJob;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.Role;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextUtilities;

/**
 * The model of a text comparison of a file pair or triple, built from its comparison document:
 * the text of each side and their differences, read and computed once when first asked for. Also
 * merges the non-conflicting changes of a three-way text comparison into REF.
 */
public class TextDeltaModel implements ITextDeltaModel {

	private final IDeltaDoc dDoc;
	private Map<Role, IDocument> documents;
	private DiffRange[] deltas;

	public TextDeltaModel(IDeltaDoc dDoc) {
		if (dDoc == null) {
			throw new NullPointerException("dDoc"); //$NON-NLS-1$
		}
		this.dDoc = dDoc;
	}

	/**
	 * The text of each side (of the triad at index 0): the document of an ITextDoc, else the
	 * content of the side's resource; empty for a side without one.
	 * 
	 * @throws IOException when a side cannot be read
	 */
	public synchronized Map<Role, IDocument> documents() throws IOException {
		if (documents == null) {
			Map<Role, IDocument> texts = new EnumMap<Role, IDocument>(Role.class);
			String charset = EncodingUtil.getEncoding(dDoc.preferences());
			for (Role role : dDoc.roles()) {
				texts.put(role, read(dDoc.doc(0, role), charset));
			}
			documents = Collections.unmodifiableMap(texts);
		}
		return documents;
	}

	private static IDocument read(IDoc doc, String charset) throws IOException {
		if (doc instanceof ITextDoc) {
			return ((ITextDoc) doc).document();
		}
		Reader reader = doc instanceof Doc ? Differencer.getContents(((Doc) doc).resource(), charset) : null;
		if (reader == null) {
			return new Document();
		}
		StringBuilder content = new StringBuilder();
		try (Reader in = reader) {
			char[] buffer = new char[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				content.append(buffer, 0, count);
			}
		}
		return new Document(content.toString());
	}

	/**
	 * The differences of the sides' texts, by the text options of the document's preferences and
	 * its enabled text filters: all ranges in order, three-way when the document is.
	 * 
	 * @throws IOException when a side cannot be read
	 */
	public synchronized DiffRange[] deltas() throws IOException {
		if (deltas == null) {
			RangeDifferencerJob job = new RangeDifferencerJob(documents(), null, dDoc.isThreeWay(),
					dDoc.preferences(), dDoc.filters());
			try {
				job.run();
				deltas = job.getDeltas();
			} finally {
				job.dispose();
			}
		}
		return deltas;
	}

	@Override
	public boolean isEmpty() {
		return dDoc.isEmpty();
	}

	@Override
	public boolean isThreeWay() {
		return dDoc.isThreeWay();
	}

	/**
	 * Applies to the REF document (the common ancestor) every change that only ONE or only TWO
	 * made, or that both made the same way; conflicting changes leave REF as it is there.
	 * 
	 * @param documents the documents of REF, ONE and TWO the deltas were computed from
	 * @param deltas the three-way differences of the documents, all ranges in order
	 * @throws BadLocationException when the deltas do not fit the documents
	 */
	public static void mergeNonConflicts(Map<Role, IDocument> documents, DiffRange[] deltas)
			throws BadLocationException {
		IDocument ref = documents.get(Role.REF);
		if (ref == null) {
			throw new IllegalArgumentException("no REF document"); //$NON-NLS-1$
		}
		// from the end, so the offsets of the ranges before stay valid
		for (int deltaIx = deltas.length - 1; deltaIx >= 0; deltaIx--) {
			DiffRange delta = deltas[deltaIx];
			Role source;
			switch (delta.kind()) {
			case ONE:
			case BOTH:
				source = Role.ONE;
				break;
			case TWO:
				source = Role.TWO;
				break;
			default:
				continue;
			}
			IDocument document = documents.get(source);
			String text = document.get(delta.offset(source), delta.length(source));
			int offset = delta.offset(Role.REF);
			// With line endings ignored, REF's last line may lack the delimiter the source's has
			if (offset > 0 && offset == ref.getLength() && !text.isEmpty() && ref.getChar(offset - 1) != '\n'
					&& ref.getChar(offset - 1) != '\r') {
				text = TextUtilities.getDefaultLineDelimiter(ref) + text;
			}
			ref.replace(offset, delta.length(Role.REF), text);
		}
	}
}
