package com.garmedor;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IFilters;
import com.garmedor.resources.AbstractResource;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;

/**
 * Makes comparison documents: loads the resource of each side, picks the {@link DocFactory} of
 * the document type (FOLDER when a side is a folder or an archive, else TEXT), and builds through
 * it the document, its sides and its model. A side that cannot be loaded stays empty, with the
 * error recorded on its {@link UriInfo}.
 */
public class DocBoss {

	private static final Logger LOG = LoggerFactory.getLogger(DocBoss.class);

	/**
	 * Makes a comparison document with its model.
	 *
	 * @param uriInfos the sides; a missing side is taken as empty
	 * @param prefs the store whose session values the document starts with, may be null
	 * @param filtersId the id of the filter set to use (see {@link FilterBoss}), null for the
	 *            default filters of the document type
	 * @param threeWay whether three sides are compared
	 * @return the document
	 * @throws IllegalStateException if no factory is contributed for the document type
	 */
	public IDeltaDoc createDoc(Map<Role, UriInfo> uriInfos, IPreferenceStore prefs, String filtersId,
			boolean threeWay) {
		DeltaDoc dDoc = build(uriInfos, prefs, filtersId, threeWay, true);
		if (LOG.isInfoEnabled()) {
			LOG.info("Created " + dDoc); //$NON-NLS-1$
		}
		return dDoc;
	}

	/**
	 * Makes a document for sides found inside another comparison (e.g. the files of a node of a
	 * folder comparison), with the other document's session preferences, filters and number of
	 * sides. The caller makes the model it compares the document with.
	 *
	 * @param dDoc the document the sides come from
	 * @param uriInfos the sides
	 * @return the linked document, without a model
	 */
	public IDeltaDoc createLinkedDoc(IDeltaDoc dDoc, Map<Role, UriInfo> uriInfos) {
		return build(uriInfos, dDoc.preferences(), dDoc.getFiltersId(), dDoc.isThreeWay(), false);
	}

	private DeltaDoc build(Map<Role, UriInfo> uriInfos, IPreferenceStore prefs, String filtersId,
			boolean threeWay, boolean withModel) {
		Map<Role, UriInfo> infos = new EnumMap<>(Role.class);
		Map<Role, IResource> resources = new EnumMap<>(Role.class);
		Map<Role, Throwable> errors = new EnumMap<>(Role.class);
		boolean folder = false;

		for (Role role : Relation.roles(threeWay)) {
			UriInfo given = uriInfos.get(role);
			UriInfo info = given != null ? given.cloneUpdateUri(given.uri(), true) : new UriInfo(""); //$NON-NLS-1$
			if (!info.isEmpty() && !info.hasHintUri()) {
				try {
					IResource resource = AbstractResource.resolve(info.uri().trim());
					resources.put(role, resource);
					info = new UriInfo(info.uri(), resource.getType(), info.properties());
				} catch (IOException | RuntimeException e) {
					LOG.warn("Cannot open " + info.uri(), e); //$NON-NLS-1$
					errors.put(role, e);
				}
			}
			folder |= info.fileType() == FileType.FOLDER;
			infos.put(role, info);
		}

		DocType docType = folder ? DocType.FOLDER : DocType.TEXT;
		DocFactory factory = DocFactory.getFactory(docType);
		if (factory == null) {
			throw new IllegalStateException(NLS.bind(Msg.DocBoss_noFactory, docType));
		}

		FilterBoss filterBoss = App.instance().filterBoss();
		IFilters filters = filterBoss.getFilters(filtersId);
		if (filters == null) {
			filters = filterBoss.getDefaultFilters(docType);
			filtersId = FilterBoss.defaultFiltersId(docType);
		}
		IPreferenceStore docPrefs = PrefUtil.createSessionPrefs(prefs);

		DeltaDoc dDoc = factory.createDiffDoc(new DeltaDoc.Builder(docType, infos, threeWay, docPrefs, filters, filtersId));

		Map<Role, IDoc> triad = new EnumMap<>(Role.class);
		for (Role role : dDoc.roles()) {
			IResource resource = resources.get(role);
			IDoc doc = factory.createDoc(dDoc, role, resource, contentType(resource));
			Throwable error = errors.get(role);
			if (error != null) {
				doc.setUriInfoError(error);
			}
			triad.put(role, doc);
		}
		dDoc.addTriad(triad);

		if (withModel) {
			dDoc.addModel(factory.createDiffModel(dDoc));
		}
		return dDoc;
	}

	private static ContentType contentType(IResource resource) {
		if (resource == null) {
			return null;
		}
		try {
			return resource.contentType();
		} catch (IOException e) {
			LOG.warn("Cannot read the content type of " + resource.getUri(), e); //$NON-NLS-1$
			return null;
		}
	}
}
