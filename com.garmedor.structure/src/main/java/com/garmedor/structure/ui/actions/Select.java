/*
 * Lists the selection modes of a structure view, each pairing a display label, an optional delta
 * kind to match and an action id. Every mode with a kind or a set-level rule (diffs, inversion)
 * comes in a plain form and an _IN_SEL form that shares its label and kind but has its own action
 * id.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.script.Delta;
import com.garmedor.structure.FolderActionId;

public enum Select {

    ADDED("Added", Delta.Kind.ADDED, "com.garmedor.structure.selectAdded"),
    ADDED_IN_SEL("Added", Delta.Kind.ADDED, "com.garmedor.structure.selectAddedInSel"),
    /**
     * ALL takes its id from FolderActionId instead of a literal and is the only mode with no
     * _IN_SEL counterpart.
     */
    ALL("All", null, FolderActionId.SELECT_ALL),
    CHANGED("Changed", Delta.Kind.CHANGED, "com.garmedor.structure.selectChanged"),
    CHANGED_IN_SEL("Changed", Delta.Kind.CHANGED, "com.garmedor.structure.selectChangedInSel"),
    DELETED("Deleted", Delta.Kind.DELETED, "com.garmedor.structure.selectDeleted"),
    DELETED_IN_SEL("Deleted", Delta.Kind.DELETED, "com.garmedor.structure.selectDeletedInSel"),
    DIFFS("Diffs", null, "com.garmedor.structure.selectDiffs"),
    DIFFS_IN_SEL("Diffs", null, "com.garmedor.structure.selectDiffsInSel"),
    INVERTED("Inverted", null, "com.garmedor.structure.invertSelection"),
    INVERTED_IN_SEL("Inverted", null, "com.garmedor.structure.invertSelectionInSel");

    private final String actionId;
    private final Delta.Kind kind;
    private final String name;

    private Select(String name, Delta.Kind kind, String actionId) {
      this.name = name;
      this.kind = kind;
      this.actionId = actionId;
    }

    public String actionId() {
      return actionId;
    }

    /**
     * Null for ALL and both DIFFS and INVERTED forms, so callers must branch on isDiffs or
     * isInverted, or check for null, before filtering by kind.
     */
    public Delta.Kind deltaKind() {
      return kind;
    }

    /**
     * True for exactly the five _IN_SEL constants.
     */
    public boolean isContextual() {
      return this == ADDED_IN_SEL || this == DELETED_IN_SEL || this == CHANGED_IN_SEL ||
          this == DIFFS_IN_SEL || this == INVERTED_IN_SEL;
    }

    public boolean isDiffs() {
      return this == DIFFS || this == DIFFS_IN_SEL;
    }

    public boolean isInverted() {
      return this == INVERTED || this == INVERTED_IN_SEL;
    }

    @Override
    public String toString() {
      return name;
    }

  }
