package com.garmedor.differencer.range;

import com.garmedor.script.Role;

import java.util.Map;

import org.eclipse.jface.text.IDocument;

/**
 * Gives the text documents of a file pair or triple and their differences.
 */
public interface ITextDeltaProvider {

	/**
	 * @return the differences of the documents, all ranges in order
	 */
	DiffRange[] deltas();

	/**
	 * @return the document of each role that has one
	 */
	Map<Role, IDocument> documents();
}
