/*
 * Fixed set of tree selection modes, each with a short name, an optional DiffType, an action id
 * and a localized status message. Only ADDED, DELETED and DIFFERENT carry a DiffType; ALL, DIFFS
 * and INVERTED pass null, so any code reading getDiffType must handle null. The private
 * constructor keeps the set to these six constants, which can be compared by identity, and
 * toString returns the short name.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.DiffType;
import com.garmedor.structure.FolderActionIds;
import com.garmedor.structure.StructureMessages;

public final class SelectNodeType {
    public static final SelectNodeType ADDED = new SelectNodeType("Added", DiffType.ADDED,
                                                                  "com.garmedor.structure.selectAdded",
                                                                  StructureMessages.SelectNodesEnum_added);
    /**
     * ALL takes its action id from FolderActionIds rather than a literal, so it shares that id
     * with other users of the constant.
     */
    public static final SelectNodeType ALL = new SelectNodeType("All", null, FolderActionIds.SELECT_ALL,
                                                                StructureMessages.SelectNodesEnum_all);
    public static final SelectNodeType DELETED = new SelectNodeType("Deleted", DiffType.DELETED,
                                                                    "com.garmedor.structure.selectDeleted",
                                                                    StructureMessages.SelectNodesEnum_deleted);
    public static final SelectNodeType DIFFERENT = new SelectNodeType("Different", DiffType.DIFFERENT,
                                                                      "com.garmedor.structure.selectDifferent",
                                                                      StructureMessages.SelectNodesEnum_different);
    public static final SelectNodeType DIFFS = new SelectNodeType("Diffs", null,
                                                                  "com.garmedor.structure.selectDiffs",
                                                                  StructureMessages.SelectNodesEnum_diffs);
    public static final SelectNodeType INVERTED = new SelectNodeType(
            "Inverted", null, //$NON-NLS-1$
            "com.garmedor.structure.invertSelection", StructureMessages.SelectNodesEnum_inverted);

    private final String actionId;
    private final DiffType diffType;
    private final String statusMessage;
    private final String name;

    /**
     * Arguments come as name, diff type, action id, message; a null diff type means the mode is
     * not tied to one kind of difference.
     */
    private SelectNodeType(String name, DiffType diffType, String actionId, String statusMessage) {
        this.name = name;
        this.diffType = diffType;
        this.actionId = actionId;
        this.statusMessage = statusMessage;
    }

    public String getActionId() {
        return actionId;
    }

    /**
     * Null for ALL, DIFFS and INVERTED.
     */
    public DiffType getDiffType() {
        return diffType;
    }

    public String getName() {
        return name;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        return getName();
    }
}
