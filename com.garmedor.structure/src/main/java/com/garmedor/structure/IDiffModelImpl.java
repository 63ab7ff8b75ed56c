/*
 * Internal operations of the diff model, beyond the public IDiffModel: running filters over
 * element tuples, selecting and revealing nodes, a lookup from a role and structure element to a
 * diff node, node creation, event firing and view refresh requests. map, getMapping and unmap work
 * on that same lookup, keyed by both the role and the element. The model also exposes its
 * differencer, worker and composite filter.
 */
package com.garmedor.structure;

import com.garmedor.DiffModelEvent;
import com.garmedor.IDiffModel;
import com.garmedor.IDiffNode;
import com.garmedor.IStructElement;
import com.garmedor.MergeNonConflictsOp;
import com.garmedor.Role;
import com.garmedor.StructException;
import com.garmedor.differencer.Differencer;
import com.garmedor.structure.internal.DiffNodeWorker;
import com.garmedor.structure.internal.IDiffNodeImpl;
import com.garmedor.structure.internal.ui.CompositeDiffFilter;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.IOException;
import java.util.EnumSet;

import org.eclipse.jface.preference.IPreferenceStore;

public interface IDiffModelImpl extends IDiffModel {

  /**
   * These are the kinds of refresh a caller can ask for; update takes them as an EnumSet, so one
   * call can combine several.
   */
  public static enum Update{EXPANDED, FILTERED, SELECTED};

  public boolean runByFilter(IStructElement[] elements) throws NullPointerException;
  public void selectNode(IDiffNode node, boolean expand, boolean show, boolean forcePaneAncors) throws NullPointerException;
  public Differencer differencer();
  public DiffNodeWorker getWorker();
  public CompositeDiffFilter compositeFilter();
  
  public IDiffNode getMapping(Role role, IStructElement elem);
  public void map(Role role, IStructElement elem, IDiffNode node);
  /**
   * unmap takes the concrete DiffNode type, while map and getMapping use the IDiffNode interface.
   */
  public void unmap(Role role, IStructElement elem, DiffNode node);
  
  public IDiffNodeImpl createNode(IStructElement[] elements);
  public void fireEvent(DiffModelEvent.Type type, Object data);
  public void update(EnumSet<Update>args);
  /**
   * Callers must handle IOException and StructException from a leaf text merge; the progress
   * monitor and preference store are passed in per call.
   */
  public MergeNonConflictsOp textMergeNonConflictsLeaf(IDiffNode leaf, boolean leafIsRight, ISyncProgressMonitor generalMonitor, IPreferenceStore prefsStore) throws IOException, StructException;
  
}
