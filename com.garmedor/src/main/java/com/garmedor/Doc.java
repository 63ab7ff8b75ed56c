package com.garmedor;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;

/**
 * One side of a comparison document: the resource loaded for a role of the comparison; its
 * {@link UriInfo} is the comparison's entry for the role. Subclasses add what a
 * kind of document exposes (a folder tree, a text).
 */
public class Doc implements IDoc {

	private final IDeltaDoc dDoc;
	private final Role role;
	private volatile IResource resource;

	/**
	 * @param dDoc the comparison document this side belongs to
	 * @param role the side
	 * @param resource the loaded resource, null when the side could not be loaded or is empty
	 * @param contentType the resource's content type, may be null (not kept)
	 */
	public Doc(IDeltaDoc dDoc, Role role, IResource resource, ContentType contentType) {
		if (dDoc == null) {
			throw new NullPointerException("dDoc"); //$NON-NLS-1$
		}
		if (role == null) {
			throw new NullPointerException("role"); //$NON-NLS-1$
		}
		this.dDoc = dDoc;
		this.role = role;
		this.resource = resource;
	}

	public Role role() {
		return role;
	}

	/**
	 * The loaded resource, or null.
	 */
	public IResource resource() {
		return resource;
	}

	protected void setResource(IResource resource) {
		this.resource = resource;
	}

	/**
	 * The type of the comparison document this side belongs to.
	 */
	@Override
	public DocType docType() {
		return dDoc.docType();
	}

	/**
	 * The comparison's description of this side.
	 */
	@Override
	public UriInfo uriInfo() {
		return dDoc.uriInfo(role);
	}

	/**
	 * Records the error met while loading or comparing this side.
	 */
	@Override
	public void setUriInfoError(Throwable t) {
		uriInfo().setError(t);
	}

	/**
	 * True when the side is a saved snapshot, not a live location.
	 */
	@Override
	public boolean isSnapshot() {
		return !uriInfo().snapshotPath().isEmpty();
	}

	/**
	 * The resource's name, or the side's location when no resource is loaded.
	 */
	@Override
	public String getName() {
		IResource res = resource;
		return res != null ? res.getName() : uriInfo().uri();
	}

	@Override
	public String toString() {
		return role + "=" + getName(); //$NON-NLS-1$
	}
}
