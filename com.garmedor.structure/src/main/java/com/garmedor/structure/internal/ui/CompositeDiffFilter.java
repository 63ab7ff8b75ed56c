package com.garmedor.structure.internal.ui;

import com.garmedor.DiffModelEvent;
import com.garmedor.interfaces.IDeltaFilter;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.structure.IStructDiffModelImpl;
import com.garmedor.structure.StructDiffModel;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Composite diff filter: Applies all installed {@link IDeltaFilter} instances
 * to look for matches.
 * <p>
 * Remark:
 * The filters are kept in two separate groups, {@link #filters} and {@link #leafFilters}.
 * {@link #select(IDiffNode)} enumerates the nodes of the diff tree below the given node.
 * A parent node is selected, if any of its children is selected. Leaf nodes (i.e. nodes
 * which have no children) are tested against both groups of filters.
 */
public class CompositeDiffFilter
{
  /**
   * Bit pattern, which when matched by a node, indicates, that all node {@link #filters}
   * are satisfied. Otherwise, {@link #isLeafMatch(IDiffNode, int)} returns zero.
   */
  protected static final int ALL_NODE_FILTERS = 0x00000001;

  /**
   * Bit pattern, which when matched by a node, indicates, that all node {@link #leafFilters}
   * are satisfied. Otherwise, {@link #isLeafMatch(IDiffNode, int)} returns zero.
   */
  protected static final int LEAF_NODE_FILTERS = 0x00000002;

  /**
   * The model, whose nodes shall be filtered.
   */
  private final StructDiffModel diffModel;

  /**
   * List of currently installed filters. These filters typically apply to all or almost all nodes
   * in the diff-tree, such as role filters.
   */
  private List<IDeltaFilter> filters = new LinkedList<IDeltaFilter>();

  /**
   * List of currently installed leaf filters.
   */
  private List<IDeltaFilter> leafFilters = new LinkedList<IDeltaFilter>();

  public CompositeDiffFilter(StructDiffModel diffModel)
  {
    this.diffModel = diffModel;
  }

  /**
   * Registers a (new) diff filter. If a filter is added twice, the second time is ignored.
   *
   * @param filter The filter, which shall be used. Must not be <code>null</code>.
   * @param leafFilter selects, if the filter is added to the leaf filters or to the normal filters.
   */
  public void addFilter(IDeltaFilter filter, boolean leafFilter)
  {
    assert(filter != null);

    final List<IDeltaFilter> list = leafFilter ? leafFilters : filters;

    // A duplicate add changes nothing: no model update and no event.
    if (!list.contains(filter)) {
    list.add(filter);
    // The model is updated before the event is fired.
    diffModel.update(EnumSet.of(IStructDiffModelImpl.Update.FILTERED));
    diffModel.fireEvent(DiffModelEvent.Type.VIEW_FILTERS_CHANGED, filter);
    }
  }

  /**
   * Determines, if a filter is already included inside the composite filter.
   * @param filter is the filter, which shall be checked.
   * @param isLeaf determines if the filter is in the leafFilters or in the normal filters list.
   * @return <code>true</code>, if given filter is included, <code>false</code> otherwise.
   */
  public boolean contains(IDeltaFilter filter, boolean isLeaf)
  {
    return (isLeaf ? leafFilters : filters).contains(filter);
  }

  /**
   * Determines, if any node is visible, which matches all bits set in the filter-pattern.
   * <p>
   * Please note: this functions calls recursively down to the leaf-nodes, in order to
   * determine, if any node will be selected. This recursive traversal may become costly
   * in large diffs.
   *
   * @param nodes iterates over the given array of nodes.
   * @param filterPattern is the pattern, which shall be applied.
   * @return If all selected filters are matched by at least one deep leaf-node, the
   * corresponding filter bits are returned (e.g. {@link #ALL_NODE_FILTERS} for example).
   * Otherwise all bits are cleared.
   */
  private int isAnyVisible(IDiffNode[] nodes, int filterPattern)
  {
    // Returns either the full filterPattern or zero, never some of its bits. A single leaf must
    // satisfy every requested group: two leaves that each satisfy only one group do not count. An
    // empty array gives zero.
    int result = 0;
    for (IDiffNode child : nodes) {
      final int nodeMatch = isNodeVisible(child, filterPattern);

      // Masking ignores any bits outside filterPattern. The loop stops at the first child that
      // carries them all.
      if (filterPattern == (nodeMatch & filterPattern)) {
        result = filterPattern;
        break; // found a match for every filter criterion
      }
    }

    return result;
  }

  /**
   * Determines, if a node matches the filterSelection. The client must ensure, that this method is
   * only called with the following possible argument values:
   * <ul>
   *   <li>{@link #LEAF_NODE_FILTERS}</li>
   *   <li>{@link #ALL_NODE_FILTERS}</li>
   * </ul>
   *
   * @param node is a tree-node, whose leaf-state won't be checked by this method.
   * @return the matched filter bits, if the given node matches all selected filters,
   *   zero otherwise.
   */
  protected int isLeafMatch(IDiffNode node, int filterSelection)
  {
    // Leaf filters are checked before node filters. Any group that fails returns zero at once and
    // drops bits already set, so callers never see a partial match.
    int result = 0;

    if ((filterSelection & LEAF_NODE_FILTERS) == LEAF_NODE_FILTERS) {
      if (!isLeafMatch(node, leafFilters)) {
        return 0; // doesn't match all leaf-filters, thus return zero for this node
      }
      else {
        result |= LEAF_NODE_FILTERS; // matches all leaf-filter, proceed
      }
    }
    if ((filterSelection & ALL_NODE_FILTERS) == ALL_NODE_FILTERS) {
      if (!isLeafMatch(node, filters)) {
        return 0; // doesn't match all node-filters, return zero for this node
      }
      else {
        result |= ALL_NODE_FILTERS; // matches all filters, proceed
      }
    }
    return result;
  }

  /**
   * Determines, if a node matches the given selection of filters.
   *
   * @param node is a tree-node, whose leaf-state won't be checked by this method.
   * @param filters are the filters, which will be applied.
   * @return <code>true</code>, if the given node is selected,
   *   <code>false</code> otherwise.
   */
  protected boolean isLeafMatch(IDiffNode node, List<IDeltaFilter> filters)
  {
    // An empty list matches every node, so a group with no filters never rejects a leaf.
    for (IDeltaFilter filter : filters) {
      if (!filter.select(node)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Determines, if a node is visible, after all filters have been applied. A node with children
   * is visible, if any of its children is visible. A leaf node is tested against the filters
   * selected by the filter pattern.
   *
   * @param node is a node on (i.e. the root-node on the first invocation of this function).
   * @param filterPattern is the filter-pattern, which shall be applied.
   * @return one of the filterPattern bits will be set, if the node is selected, {@code zero}
   *   otherwise.
   */
  private int isNodeVisible(IDiffNode node, int filterPattern)
  {
    int result;
    IDiffNode[] children = node.getChildren(false);
    // A node with children is judged only through its descendant leaves; its own filters are never
    // applied. A parent whose leaves are all rejected is hidden.
    if (children.length > 0) {
      // has children: apply 'children tree' filters
      result = isAnyVisible(children, filterPattern);
    }
    else {
      // has no children, i.e. is a leaf node: apply 'leaf filters' filters
      result = isLeafMatch(node, filterPattern);
    }

    return result;
  }

  /**
   * Removes a diff filter.
   *
   * @param filter The filter, which shall be removed.
   */
  public void removeFilter(IDeltaFilter filter, boolean isLeaf)
  {
    final List<IDeltaFilter> list = isLeaf ? leafFilters : filters;

    // Removing a filter that is not in the list fires no update and no event.
    if (list.contains(filter)) {
      list.remove(filter);
      diffModel.update(EnumSet.of(IStructDiffModelImpl.Update.FILTERED));
      diffModel.fireEvent(DiffModelEvent.Type.VIEW_FILTERS_CHANGED, filter);
    }
  }

  /**
   * Determines, if the provided node shall be included in the tree. Only those nodes,
   * which match the installed filters, are returned:
   * <ul>
   *  <li>If no filters are present, true is returned.</li>
   *  <li>An excluded node is rejected.</li>
   *  <li>A leaf node (i.e. without children) is tested against all filters.</li>
   *  <li>Otherwise each child node is tested, as follows: if any child node is
   *    visible, the node will also be selected.</li>
   *</ul>
   * Therefore, this (filter) method is recursive.
   *
   * @param node is the node, which shall be selected or rejected.
   * @return <code>true</code>, if the node shall be included in the tree,
   *   <code>false</code> otherwise.
   */
  public boolean select(IDiffNode node)
  {
    // This shortcut comes before the exclusion check, so with no filters installed even excluded
    // nodes are selected.
    if (leafFilters.isEmpty() && filters.isEmpty()) {
      return true;
    }

    if (node.isExcluded()) {
      return false;
    }
    else if ((isNodeVisible(node, LEAF_NODE_FILTERS | ALL_NODE_FILTERS) & (LEAF_NODE_FILTERS | ALL_NODE_FILTERS)) == (LEAF_NODE_FILTERS | ALL_NODE_FILTERS)){
      return true;
    }

    return false;
  }
}
