package com.garmedor.interfaces;

/**
 * An element that tells listeners when its content changes.
 */
public interface IContentChangeNotifier {

	void addContentChangeListener(IFileContentListener listener);

	void removeContentChangeListener(IFileContentListener listener);
}
