package com.garmedor.structure.internal;

import com.garmedor.interfaces.IDiffNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Helpers for {@link IDiffNode} trees.
 */
public final class DiffNodeTreeUtil
{
    private DiffNodeTreeUtil()
    {
    }

    /**
     * Remove from {@code nodes} any element that has an ancestor (via {@link IDiffNode#getParent()})
     * also present in {@code nodes}. Such nodes are redundant with a selected ancestor (parent/child folder overlap).
     */
    @SuppressWarnings("deprecation")
    public static void removeDescendants(Set<IDiffNode> nodes)
    {
        int nodeCount = nodes.size();
        if (nodeCount < 2)
        {
            return;
        }
        // Identity set, so overridden equals() on nodes cannot make distinct nodes look like
        // ancestors.
        Set<IDiffNode> present = Collections.newSetFromMap(new IdentityHashMap<>(nodeCount * 2));
        present.addAll(nodes);
        List<IDiffNode> descendants = null;
        // The walk starts at the parent, so a node never counts as its own ancestor. The first
        // match is enough.
        for (IDiffNode node : nodes)
        {
            IDiffNode parent = node.getParent();
            while (parent != null)
            {
                if (present.contains(parent))
                {
                    if (descendants == null)
                    {
                        descendants = new ArrayList<>();
                    }
                    descendants.add(node);
                    break;
                }
                parent = parent.getParent();
            }
        }
        // Removal happens after the loop because changing nodes while iterating it would throw
        // ConcurrentModificationException.
        if (descendants != null)
        {
            for (IDiffNode descendant : descendants)
            {
                nodes.remove(descendant);
            }
        }
    }
}
