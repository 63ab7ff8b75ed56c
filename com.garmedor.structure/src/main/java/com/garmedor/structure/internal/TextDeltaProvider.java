package com.garmedor.structure.internal;

import com.garmedor.Relation;
import com.garmedor.differencer.Differencer;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.differencer.range.ITextDeltaProvider;
import com.garmedor.differencer.range.RangeDifferencerJob;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IElement;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.StructDeltaModel;
import com.norvabex.StringUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

public class TextDeltaProvider implements ITextDeltaProvider {

	/**
	 * EnumMap keeps roles in declaration order; umDocuments is a read-only view of the same map,
	 * so later puts show through it.
	 */
	private final Map<Role, IDocument> documents = new EnumMap<Role, IDocument>(Role.class);
	
	private final Map<Role, IDocument> umDocuments = Collections.unmodifiableMap(documents);
	
	private final IDiffNode node;

	
	//*********** static helper *****************
	
	/**
	 * 
	 * creates the document content provider for the text differencer
	 */
	private static IDocument createDocument(Reader reader) throws IOException {
		// Reads everything in 4096-char chunks; the reader is closed even if reading throws.
		StringBuffer content = new StringBuffer();
		try {
			char[] cbuf = new char[4096];
			int charsRead;
			while ((charsRead = reader.read(cbuf)) != -1) {
				content.append(cbuf, 0, charsRead);
			}
		} finally {
			reader.close();
		}
		return new Document(content.toString());		
	}
	
	
	/* returns the element name */
	private static String resourceName(Role role, IDiffNode node) {
		IElement element = node.getElement(role);
		if (element != null) {
			String name = element.getName();
			if (name != null) return name;
		}
		// A missing element or name yields "", which name() treats as the end of the path.
		return "";
	}
	
	//*********** constructors *****************
	
	public TextDeltaProvider(IDiffNode node, boolean createDoc, String defCharset) throws IOException {
		this.node = node;
		// Only roles for the model's two- or three-way mode are loaded; a role with no content
		// gets no entry unless createDoc is set, in which case it gets an empty document.
		Set<Role> roles = Relation.roles(node.model().isThreeWay());
		
		for (Role role : roles) {
			Reader reader = Differencer.getContents(node.getElement(role), defCharset);
			if (reader != null) {
				documents.put(role, createDocument(reader));
			}
			else if (createDoc){
				documents.put(role, new Document());
			}
		}
	}
		
	//*********** methods *****************


	/**
	 * calculate deltas for the documents as managed by this differencer
	 * @return deltas for the documents or null
	 */
	@Override
	public DiffRange[] deltas() {
		DiffRange[] deltas;
		
		StructDeltaModel sdModel = (StructDeltaModel)node.model();
		// Runs the differencer synchronously with the model's preferences and filters; dispose
		// runs even if run throws.
		RangeDifferencerJob rdJob = new RangeDifferencerJob(documents, null, 
				sdModel.isThreeWay(), sdModel.deltaDoc().preferences(), sdModel.filters());
		try {
			rdJob.run();
			deltas = rdJob.getDeltas();
		}
		finally {
			rdJob.dispose();
		}
		return deltas;
	}

	/**
	 * returns the document for the given role or null if absent
	 * @param role designated role
	 * @return document for the role or null
	 */
	public IDocument document(Role role) {
		return documents.get(role);
	}
	
	/**
	 * returns a map that maps each present role to a content document.
	 * These are the inputs for the current differencing operation.
	 * <br><b> Note: </b>REF is null if the differencing engine is
	 * 2-way and present if it is 3-way. REF is always non-null for 
	 * merge.
	 * @return map of role to docment
	 */
	@Override
	public Map<Role, IDocument> documents() {
		return umDocuments;
	}
	
	/**
	 * last modified time for the given role or null. Equal to the
	 * date modified of the underlying resource.
	 * @param role designated role
	 * @return last modified time or null
	 */
	public Date lastModifiedTime(Role role) {
		Object element = node.getElement(role);
		if (element instanceof IResource) {
			// Only resource elements give a date; other or missing elements return null.
			return new Date(((IResource)element).getLastModifiedTime());
		}
		return null;
	}

	/* path of element names from this node up to the root for the given role */
	public String name(Role role) {
		// Walks up through the parents, prepending each name so the root comes first, and stops at
		// the first node with no name; names "a", "b", "c.txt" give "a/b/c.txt".
		IDiffNode node = this.node;
		List<String> names = new ArrayList<String>();
		while (node != null) {
			String name = resourceName(role, node);
			if (StringUtil.isEmpty(name)) break;
			names.add(0, name);
			node = node.getParent();
		}
		return StringUtil.join(names.toArray(), "/");
	}


}
