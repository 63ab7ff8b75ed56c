package com.garmedor;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Makes the parts of a comparison document of one {@link DocType}: the document, each side and
 * the model. Plug-ins contribute factories through the extension point
 * {@code com.garmedor.docFactories}: {@code <docFactory class="..." docType="FOLDER"/>}.
 */
public abstract class DocFactory {

	/** The extension point plug-ins contribute document factories to. */
	public static final String EXTENSION_POINT_ID = "com.garmedor.docFactories"; //$NON-NLS-1$

	private static final Logger LOG = LoggerFactory.getLogger(DocFactory.class);

	private static Map<DocType, DocFactory> factories;

	/**
	 * The factory contributed for a document type, or null when none is. The contributions are
	 * read on first use; one that cannot be created is logged and skipped.
	 */
	public static synchronized DocFactory getFactory(DocType docType) {
		if (factories == null) {
			factories = readFactories();
		}
		return factories.get(docType);
	}

	private static Map<DocType, DocFactory> readFactories() {
		Map<DocType, DocFactory> result = new EnumMap<>(DocType.class);
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry == null) {
			return result;
		}
		for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT_ID)) {
			if (!"docFactory".equals(element.getName())) { //$NON-NLS-1$
				continue;
			}
			String typeName = element.getAttribute("docType"); //$NON-NLS-1$
			try {
				DocType docType = DocType.valueOf(typeName);
				Object factory = element.createExecutableExtension("class"); //$NON-NLS-1$
				if (factory instanceof DocFactory docFactory) {
					result.put(docType, docFactory);
				} else {
					LOG.error("Not a DocFactory: " + factory, null); //$NON-NLS-1$
				}
			} catch (CoreException | IllegalArgumentException | NullPointerException e) {
				LOG.error("Cannot create the document factory of " + element.getContributor().getName() //$NON-NLS-1$
						+ " for " + typeName, e); //$NON-NLS-1$
			}
		}
		return result;
	}

	/**
	 * Makes the comparison document; the base makes a plain {@link DeltaDoc}.
	 */
	public DeltaDoc createDiffDoc(DeltaDoc.Builder builder) {
		return new DeltaDoc(builder);
	}

	/**
	 * Makes the model that compares the document's sides.
	 */
	public abstract IDeltaModel createDiffModel(IDeltaDoc dDoc);

	/**
	 * Makes one side of the document.
	 *
	 * @param dDoc the document
	 * @param role the side
	 * @param res the side's loaded resource, null when it has none
	 * @param cType the resource's content type, may be null
	 */
	public abstract IDoc createDoc(IDeltaDoc dDoc, Role role, IResource res, ContentType cType);
}
