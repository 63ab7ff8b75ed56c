package com.garmedor.interfaces;

import com.garmedor.DocType;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.norvabex.interfaces.IMvcModel;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Image;

/**
 * A comparison document: the sides (one {@link IDoc} per role), their URIs, the preferences and
 * filters of the comparison, and the models built from it.
 * <p>
 * A document holds one triad of sides and one model at index 0; a document linked to it (for
 * example the text comparison of a file pair) has its own. It is the MVC model its views and
 * their dashboards connect to.
 */
public interface IDeltaDoc extends IMvcModel {

	void addDiffDocListener(IDeltaDocListener listener);

	/**
	 * A dimmed copy of image (the views show the images of identical elements dimmed), made once
	 * per image and disposed with the document.
	 */
	Image dimImage(Image image);

	/** The side of a role in the triad at index. */
	IDoc doc(int index, Role role);

	/** The kind of document (folder, text ...). */
	DocType docType();

	/** The model built from the triad at index. */
	IDeltaModel diffModel(int index);

	/** The filters of the comparison. */
	IFilters filters();

	/** The id of the filters the document uses, null for the default filters of its type. */
	String getFiltersId();

	/** This comparison's entry in the history of comparisons, or null. */
	Object getHistoryEntry();

	/** The id of the document, unique in the running program. */
	UUID getId();

	/**
	 * The two-way synchronisation chosen for the document (an enum of the plug-in that offers
	 * it), or null when none was chosen.
	 */
	<T extends Enum<T>> T getSync2WayOp();

	/** True when a side is a snapshot (a saved listing) rather than a live folder. */
	boolean hasSnapshot();

	/** True when no side has a URI. */
	boolean isEmpty();

	boolean isThreeWay();

	/** True while a comparison of the document runs. */
	boolean isWorking();

	/** The preferences of the document (its session values over the global preferences). */
	IPreferenceStore preferences();

	void removeDiffDocListener(IDeltaDocListener listener);

	/** The roles compared: REF and ONE, and TWO in three-way. */
	Set<Role> roles();

	/** Sets the two-way synchronisation chosen for the document. */
	void setSync2WayOp(Enum<?> op);

	/** The sides of the triad at index, by role. */
	Map<Role, IDoc> triad(int index);

	/** The URI information of a role's side. */
	UriInfo uriInfo(Role role);

	/** The URI information of every side, by role. */
	Map<Role, UriInfo> uriInfos();
}
