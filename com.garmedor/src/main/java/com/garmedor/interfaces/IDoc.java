package com.garmedor.interfaces;

import com.garmedor.DocType;
import com.garmedor.UriInfo;

/**
 * One side (role) of a comparison document: the resource at a URI.
 */
public interface IDoc {

	/** The kind of document of the side (FOLDER, PREVIEW ...). */
	DocType docType();

	/** The name shown for the side (the name of its resource, else its URI). */
	String getName();

	/** True when the side is a snapshot (a saved listing), not a live resource. */
	boolean isSnapshot();

	/** Records an error of loading or comparing the side in its URI information. */
	void setUriInfoError(Throwable error);

	/** The URI information of the side. */
	UriInfo uriInfo();
}
