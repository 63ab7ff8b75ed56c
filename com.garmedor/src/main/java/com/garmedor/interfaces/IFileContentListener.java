package com.garmedor.interfaces;

import com.garmedor.IStructElement;

/**
 * Listens to changes of the content of an element (a file changed on disk, children added ...).
 */
public interface IFileContentListener {

	/** The content of cause changed; updateNow asks for an update at once. */
	void contentChanged(IStructElement cause, boolean updateNow);
}
