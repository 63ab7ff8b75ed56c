/*
 * Fixed set of tree expand and collapse modes, each pairing a short name, an action id and a
 * localized status message. The private constructor limits the set to the five constants, so
 * instances can be compared by identity, and toString gives the short name.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.structure.StructureMessages;

public final class ExpandNodesEnum {
    /**
     * The constants are built when the class loads, so each message field holds the
     * StructureMessages value present at that moment.
     */
    public static final ExpandNodesEnum ALL = new ExpandNodesEnum("All", "com.garmedor.structure.expandAll",
                                                                  StructureMessages.ExpandNodesEnum_expandAll);
    public static final ExpandNodesEnum DIFFS = new ExpandNodesEnum("Diffs", "com.garmedor.structure.expandDiffs",
                                                                    StructureMessages.ExpandNodesEnum_expandDiffs);
    public static final ExpandNodesEnum COLLAPSE_ALL = new ExpandNodesEnum(
            "CollapseAll", //$NON-NLS-1$
            "com.garmedor.structure.collapseAll", StructureMessages.CollapseAllAction_message);
    public static final ExpandNodesEnum ALL_SELECTED = new ExpandNodesEnum(
            "AllInSelection", //$NON-NLS-1$
            "com.garmedor.structure.expandAllInSelection", StructureMessages.ExpandNodesEnum_expandAllInSelection);
    public static final ExpandNodesEnum SELECTED_DIFFS = new ExpandNodesEnum(
            "DiffsInSelection", //$NON-NLS-1$
            "com.garmedor.structure.expandDiffsInSelection",
            StructureMessages.ExpandNodesEnum_expanddDiffsInSelection);

    private final String actionId;
    private final String name;
    private final String statusMessage;

    /**
     * Arguments come as name, action id, message, an order that differs from the field
     * declarations, so new constants must follow this order.
     */
    private ExpandNodesEnum(String name, String actionId, String statusMessage) {
        this.name = name;
        this.actionId = actionId;
        this.statusMessage = statusMessage;
    }

    public String getActionId() {
        return actionId;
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
