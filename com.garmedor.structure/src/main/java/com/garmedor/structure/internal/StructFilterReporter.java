/*
 * Writes the enabled filters of a structure delta model into an XML report. The single
 * configuration element of the target document receives a filters element, and each enabled filter
 * appends its own description to it.
 */
package com.garmedor.structure.internal;

import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.reports.IFilterInfoReporter;
import com.garmedor.structure.StructDeltaModel;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Structure filter reporter. 
 * Reports the enabled folder filters of a structure delta model.
 */
public class StructFilterReporter implements IFilterInfoReporter {
	
	private static final String FILTERS = "filters";
	
	private final StructDeltaModel dModel;
	

	public StructFilterReporter(StructDeltaModel dModel) {
		this.dModel = dModel;
	}


	/* (non-Javadoc)
	 * @see com.garmedor.reports.IFilterInfoReporter#reportFilterInfo(org.w3c.dom.Node)
	 */
	public void reportFilterInfo(Node domNode) {
		IFilters folderFilters = this.dModel.filters();
		
		// Searches the whole owner document, not just the subtree of domNode; zero or several
		// configuration elements are rejected.
		NodeList configNodes = domNode.getOwnerDocument().getElementsByTagName("configuration");
		if (configNodes.getLength() != 1) {
			throw new IllegalStateException("configuration");
		}
		
		reportStructureFilters(folderFilters, configNodes.item(0));
	}

	
	/* write filters in XML format to configuration node */
	private void reportStructureFilters(IFilters folderFilters, Node domNode) {
		Document doc = domNode.getOwnerDocument();

		// The filters element is added whenever the model has any filter at all, so it stays empty
		// if every filter is disabled.
		if (folderFilters.getCount() > 0) {
		    Element elFilters = doc.createElement(FILTERS);
		    elFilters.setAttribute("class", "folders");
		    domNode.appendChild(elFilters);
		    
		    List<IFilter> filters = folderFilters.getAllAsList();
		    
			for (IFilter filter : filters) {
				if (filter.isEnabled()) {
					filter.report(elFilters);
				}
			}
		}		
	}

}
