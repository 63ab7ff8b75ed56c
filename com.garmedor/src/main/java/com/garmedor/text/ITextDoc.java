package com.garmedor.text;

import com.garmedor.interfaces.IDoc;

import org.eclipse.jface.text.IDocument;

/**
 * The document of one side of a text comparison: its text as a JFace document.
 */
public interface ITextDoc extends IDoc {

	/**
	 * @return the text of the side
	 */
	IDocument document();
}
