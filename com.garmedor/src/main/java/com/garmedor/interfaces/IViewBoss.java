package com.garmedor.interfaces;

import com.garmedor.UriInfo;
import com.garmedor.script.Role;

import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Opens the views (workbench editors) of comparison documents.
 */
public interface IViewBoss {

	/**
	 * Makes a comparison document of the URIs and opens a view on it.
	 *
	 * @param uriInfos the side of each role
	 * @param prefs the preferences the document starts from
	 * @param filtersId the id of the filters the document uses, null for the default filters
	 * @param threeWay true to compare three sides
	 * @param page the page to open the view in, null for the active page
	 * @param activate true to bring the view to the front
	 * @param compare true to start the comparison at once
	 * @return the document, or null when no view could be opened
	 */
	IDeltaDoc createDocView(Map<Role, UriInfo> uriInfos, IPreferenceStore prefs, String filtersId, boolean threeWay,
			IWorkbenchPage page, boolean activate, boolean compare);
}
