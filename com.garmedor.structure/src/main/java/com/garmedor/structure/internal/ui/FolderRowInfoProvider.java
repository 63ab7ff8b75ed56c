/*
 * Supplies cell values for folder comparison rows. The size column comes from the folder node for
 * the given side, and every other column is left to the base label provider.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.IDiffNode;
import com.garmedor.Role;
import com.garmedor.StructProperty;
import com.garmedor.structure.internal.FolderDiffNode;
import com.garmedor.structure.ui.DiffViewLabelProvider;
import com.garmedor.structure.ui.StructDiffView;

public class FolderRowInfoProvider extends DiffViewLabelProvider {

    public FolderRowInfoProvider(StructDiffView view, Role role) {
        super(view, role);
    }

    @Override
    protected Object getValue(Role side, IDiffNode node, StructProperty column) {
        if (StructProperty.SIZE.equals(column)) {
            // The node must be a FolderDiffNode here, or the cast throws ClassCastException.
            final long size = ((FolderDiffNode)node).size(side);
            // A size of -1 is returned as null rather than as a number.
            return (-1 == size) ? null : Long.valueOf(size);
        }
        return super.getValue(side, node, column);
    }

}
