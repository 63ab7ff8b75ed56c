/*
 * Extends the structure diff model interface with members for implementations: firing events,
 * updating from a set of options, reaching filters, differencer and worker, and creating nodes
 * from elements keyed by role.
 */
package com.garmedor.structure;

import com.garmedor.DiffModelEvent;
import com.garmedor.IStructElement;
import com.garmedor.differencer.Differencer;
import com.garmedor.interfaces.IStructDiffModel;
import com.garmedor.script.Role;
import com.garmedor.structure.internal.DiffNodeWorker;
import com.garmedor.structure.internal.IDiffNodeImpl;
import com.garmedor.structure.internal.ui.NodeFilters;

import java.util.EnumSet;
import java.util.Map;

public interface IStructDiffModelImpl extends IStructDiffModel {

    /**
     * Taken as an EnumSet, so one update call can cover any combination.
     */
    static enum Update {EXPANDED, FILTERED, SELECTED};

    void fireEvent(DiffModelEvent.Type type, Object data);

    void update(EnumSet<Update> opts);
    
    NodeFilters nodeFilters();
    Differencer differencer();
    
    IDiffNodeImpl createNode(Map<Role, IStructElement> children);
    
    DiffNodeWorker getWorker();

}
