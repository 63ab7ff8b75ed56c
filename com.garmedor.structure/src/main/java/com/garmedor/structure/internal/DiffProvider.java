/*
 * Loads the full text of each side of one diff node into a JFace document and runs a range
 * differencer over those documents to get line-range deltas for that node. The constructor fills
 * the role-to-document map once, with two or three roles depending on whether the node's model is
 * three-way; document and getDiffs only read that map afterwards. getName builds a slash-joined
 * path by walking from the node up through its parents.
 */
package com.garmedor.structure.internal;

import com.garmedor.IStructElement;
import com.garmedor.Relation;
import com.garmedor.differencer.Differencer;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.differencer.range.IDiffProvider;
import com.garmedor.differencer.range.RangeDifferencerJob;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IElement;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.StructDiffModel;
import com.norvabex.StringUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

/**
 * @see IDiffProvider
 */
public class DiffProvider implements IDiffProvider
{
  private final IDiffNode                 node;

  private final Map<Role, IDocument> documents = new EnumMap<Role, IDocument>(Role.class);

  /**
   * Reads the reader in 4096-char chunks until read returns -1 and closes it even when reading
   * fails, so the caller hands over ownership of the reader.
   */
  private static IDocument createDocument(Reader contents) throws IOException
  {
    StringBuffer buffer = new StringBuffer();
    try  {
      char[] readBuffer = new char[4096];
      int n = 0;
      while ((n = contents.read(readBuffer)) != -1) {
        buffer.append(readBuffer, 0, n);
      }
    }
    finally  {
      contents.close();
    }

    return new Document(buffer.toString());
  }

  private static String getName(Role side, IDiffNode node)
  {
    IElement e = node.getElement(side);
    if (e != null) {
      String name = e.getName();
      if (name != null) {
        return name;
      }
    }
    // An empty result stops the upward path walk in getName(Role).
    return "";
  }

  public DiffProvider(IDiffNode node, boolean stubs, String charset) throws IOException
  {
    this.node = node;

    // A side whose contents are null gets no map entry unless stubs is set, so document(role) can
    // return null for that side.
    for (Role side : (Set<Role>) (Set) Relation.roles(node.model().isThreeWay())) {
      Reader contents = Differencer.getContents(this.node.getElement(side), charset);
      if (contents != null) {
        documents.put(side, createDocument(contents));
      }
      else if (stubs) {
        // no contents available: use an empty stub document
        documents.put(side, new Document());
      }
    }
  }

  @Override
  public IDocument document(Role role)
  {
    return documents.get(role);
  }

  @Override
  public DiffRange[] getDiffs()
  {
    StructDiffModel m = (StructDiffModel) node.model();
    // A new job is built on each call and disposed in finally even if run throws, so every call
    // recomputes the deltas from the stored documents.
    RangeDifferencerJob differencer = new RangeDifferencerJob(documents, null, m.isThreeWay(),
      m.deltaDoc().preferences(), m.filters());
    try {
      differencer.run();
      return differencer.getDeltas();
    }
    finally {
      differencer.dispose();
    }
  }

  public Date getLastModified(Role role)
  {
    IStructElement e = node.getElement(role);
    // Only resource elements carry a modification time; any other element, including null, yields
    // null.
    return e instanceof IResource ? new Date(((IResource) e).getLastModifiedTime()) : null;
  }

  public String getName(Role role)
  {
    IDiffNode n = node;
    List<String> parts = new ArrayList<String>();
    // Prepends each name, stopping at the root or at the first ancestor with no name on this side;
    // e.g. names a, b, c from root down give "a/b/c".
    while (n != null) {
      String part = getName(role, n);
      if (StringUtil.isEmpty(part)) {
        break;
      }

      parts.add(0, part);

      n = n.getParent();
    }

    return StringUtil.join(parts.toArray(), "/");
  }
}
