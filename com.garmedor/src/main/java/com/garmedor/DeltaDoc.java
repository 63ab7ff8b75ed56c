package com.garmedor;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaDocListener;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IFilters;
import com.garmedor.script.Role;
import com.norvabex.io.FileUtil;
import com.norvabex.ui.concurrency.UiExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * A comparison document: the sides (their {@link UriInfo} and loaded {@link IDoc}), the
 * preferences and filters the comparison runs with, and the model that compares them. Made by
 * {@link DocBoss} through the {@link DocFactory} of its {@link DocType}. Its listeners learn when
 * a comparison starts and ends.
 */
public class DeltaDoc implements IDeltaDoc {

	/**
	 * What a document is made from; a factory's createDiffDoc passes it to the document's
	 * constructor.
	 */
	public static class Builder {
		private final DocType docType;
		private final Map<Role, UriInfo> uriInfos;
		private final boolean threeWay;
		private final IPreferenceStore prefs;
		private final IFilters filters;
		private final String filtersId;

		/**
		 * @param docType the kind of document
		 * @param uriInfos the sides (copied); REF and ONE, and TWO when three-way
		 * @param threeWay whether three sides are compared
		 * @param prefs the document's preference store
		 * @param filters the document's filters
		 * @param filtersId the id of the filter set, null for the defaults of the type
		 */
		public Builder(DocType docType, Map<Role, UriInfo> uriInfos, boolean threeWay, IPreferenceStore prefs,
				IFilters filters, String filtersId) {
			if (docType == null) {
				throw new NullPointerException("docType"); //$NON-NLS-1$
			}
			this.docType = docType;
			this.uriInfos = new EnumMap<>(Role.class);
			this.uriInfos.putAll(uriInfos);
			this.threeWay = threeWay;
			this.prefs = prefs;
			this.filters = filters;
			this.filtersId = filtersId;
		}
	}

	private final UUID id = UUID.randomUUID();
	private final DocType docType;
	private final Map<Role, UriInfo> uriInfos;
	private final boolean threeWay;
	private final IPreferenceStore prefs;
	private final IFilters filters;
	private final String filtersId;
	private final List<Map<Role, IDoc>> triads = new ArrayList<>(1);
	private final List<IDeltaModel> models = new ArrayList<>(1);
	private final ListenerList<IDeltaDocListener> listeners = new ListenerList<>();
	private volatile boolean working;
	private volatile Enum<?> sync2WayOp;
	private volatile String name;
	private final Map<Image, Image> dimImages = new HashMap<>();

	public DeltaDoc(Builder builder) {
		docType = builder.docType;
		uriInfos = builder.uriInfos;
		threeWay = builder.threeWay;
		prefs = builder.prefs;
		filters = builder.filters;
		filtersId = builder.filtersId;
	}

	/**
	 * A title naming the sides, e.g. "a.txt and b.txt"; with full, their whole locations.
	 */
	public static String constructFullTitle(IDeltaDoc dDoc, boolean full) {
		List<String> names = new ArrayList<>(3);
		for (Role role : dDoc.roles()) {
			UriInfo uriInfo = dDoc.uriInfo(role);
			String uri = uriInfo != null ? uriInfo.uri() : ""; //$NON-NLS-1$
			names.add(full || uri.isEmpty() ? uri : FileUtil.getFileName(uri));
		}
		if (names.size() == 3) {
			return NLS.bind(Msg.DeltaDoc_title3, names.toArray());
		}
		return NLS.bind(Msg.DeltaDoc_title2, names.toArray());
	}

	/**
	 * The name given with {@link #setName(String)}, else a title naming the sides.
	 */
	@Override
	public String getName() {
		String given = name;
		return given != null ? given : constructFullTitle(this, false);
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public UUID getId() {
		return id;
	}

	@Override
	public DocType docType() {
		return docType;
	}

	@Override
	public Set<Role> roles() {
		return Relation.roles(threeWay);
	}

	@Override
	public boolean isThreeWay() {
		return threeWay;
	}

	@Override
	public IPreferenceStore preferences() {
		return prefs;
	}

	@Override
	public IFilters filters() {
		return filters;
	}

	@Override
	public String getFiltersId() {
		return filtersId;
	}

	/**
	 * The program keeps no history of comparisons, so a document has no history entry.
	 */
	@Override
	public Object getHistoryEntry() {
		return null;
	}

	@Override
	public UriInfo uriInfo(Role role) {
		return uriInfos.get(role);
	}

	@Override
	public Map<Role, UriInfo> uriInfos() {
		return Collections.unmodifiableMap(uriInfos);
	}

	/**
	 * The side of a role in the triad of the index (0 is the document's own sides).
	 */
	@Override
	public synchronized IDoc doc(int index, Role role) {
		return triads.get(index).get(role);
	}

	@Override
	public synchronized Map<Role, IDoc> triad(int index) {
		return Collections.unmodifiableMap(triads.get(index));
	}

	/**
	 * The model of the index (0 is the document's own model).
	 */
	@Override
	public synchronized IDeltaModel diffModel(int index) {
		return models.get(index);
	}

	synchronized void addTriad(Map<Role, IDoc> triad) {
		Map<Role, IDoc> copy = new EnumMap<>(Role.class);
		copy.putAll(triad);
		triads.add(copy);
	}

	synchronized void addModel(IDeltaModel model) {
		models.add(model);
	}

	/**
	 * True when no side has a location.
	 */
	@Override
	public boolean isEmpty() {
		for (UriInfo uriInfo : uriInfos.values()) {
			if (!uriInfo.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when a side is a saved snapshot.
	 */
	@Override
	public boolean hasSnapshot() {
		for (UriInfo uriInfo : uriInfos.values()) {
			if (!uriInfo.snapshotPath().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True while a comparison runs.
	 */
	@Override
	public boolean isWorking() {
		return working;
	}

	@Override
	public void addDiffDocListener(IDeltaDocListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeDiffDocListener(IDeltaDocListener listener) {
		listeners.remove(listener);
	}

	/**
	 * A comparison started (called by the model).
	 */
	void fireComparing() {
		working = true;
		for (IDeltaDocListener listener : listeners) {
			listener.comparing();
		}
	}

	/**
	 * A comparison ended (called by the model).
	 */
	void fireDone() {
		working = false;
		// On the UI thread, where views add and remove their listeners: a comparison ends on its
		// worker thread, and its end must not reach the actions of a view disposed meanwhile.
		UiExecutor.instance().execute(() -> {
			for (IDeltaDocListener listener : listeners) {
				listener.done();
			}
		});
	}

	/**
	 * The two-way synchronization chosen for this document (a plug-in's enum), null until set.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends Enum<T>> T getSync2WayOp() {
		return (T) sync2WayOp;
	}

	@Override
	public void setSync2WayOp(Enum<?> op) {
		sync2WayOp = op;
	}

	/**
	 * The disabled-looking copy of an image, made once per image and disposed with the document;
	 * null for null.
	 */
	@Override
	public synchronized Image dimImage(Image image) {
		if (image == null || image.isDisposed()) {
			return image;
		}
		Image dimmed = dimImages.get(image);
		if (dimmed == null || dimmed.isDisposed()) {
			dimmed = new Image(image.getDevice(), image, SWT.IMAGE_DISABLE);
			dimImages.put(image, dimmed);
		}
		return dimmed;
	}

	/**
	 * Disposes the models and the dimmed images, and drops the sides and the listeners.
	 */
	@Override
	public void dispose() {
		List<IDeltaModel> toDispose;
		synchronized (this) {
			toDispose = new ArrayList<>(models);
			models.clear();
			triads.clear();
			for (Image dimmed : dimImages.values()) {
				dimmed.dispose();
			}
			dimImages.clear();
		}
		for (IDeltaModel model : toDispose) {
			if (model instanceof DeltaModel dModel) {
				dModel.dispose();
			}
		}
		listeners.clear();
	}

	@Override
	public String toString() {
		return docType + " " + id + " " + uriInfos; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
