package com.garmedor.ui;

import com.garmedor.DocType;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;

/**
 * Makes the comparison views of a document type. The plug-ins contribute their factories to the
 * extension point {@link #EXTENSION_POINT_ID}:
 * <code>&lt;viewFactory class="..." docType="FOLDER"/&gt;</code>.
 */
public abstract class ViewFactory {

	/** The extension point plug-ins contribute view factories to. */
	public static final String EXTENSION_POINT_ID = "com.garmedor.viewFactories"; //$NON-NLS-1$

	private static final Logger LOG = LoggerFactory.getLogger(ViewFactory.class);

	private static Map<DocType, ViewFactory> factories;

	/**
	 * Makes a view, without controls yet.
	 * @param parent the composite of the part
	 * @param viewIx the number of the document's comparison the view shows
	 */
	public abstract DeltaView createDiffView(Composite parent, int viewIx);

	/**
	 * @return the factory contributed for the document type, <code>null</code> when none is; the
	 *         contributions are read on first use, one that cannot be made is logged and skipped
	 */
	public static synchronized ViewFactory getFactory(DocType docType) {
		if (factories == null)
			factories = readFactories();
		return factories.get(docType);
	}

	private static Map<DocType, ViewFactory> readFactories() {
		Map<DocType, ViewFactory> result = new EnumMap<>(DocType.class);
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry == null)
			return result;
		for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT_ID)) {
			if (!"viewFactory".equals(element.getName())) //$NON-NLS-1$
				continue;
			String typeName = element.getAttribute("docType"); //$NON-NLS-1$
			try {
				DocType docType = DocType.valueOf(typeName);
				Object factory = element.createExecutableExtension("class"); //$NON-NLS-1$
				if (factory instanceof ViewFactory)
					result.put(docType, (ViewFactory)factory);
				else
					LOG.error("Not a ViewFactory: " + factory); //$NON-NLS-1$
			} catch (CoreException | IllegalArgumentException | NullPointerException e) {
				LOG.error("Cannot create the view factory of " + element.getContributor().getName() //$NON-NLS-1$
						+ " for " + typeName, e); //$NON-NLS-1$
			}
		}
		return result;
	}
}
