/*
 * Toggles the size column as a check-box action, keeping the column, the stored preference and the
 * check mark in step. The constructor reads the initial state from the input-or-global
 * preferences; each run flips it, updates the column and writes the preference back.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.Messages;
import com.garmedor.PrefKey;
import com.garmedor.structure.ui.StructureMergeViewer;

import java.util.ResourceBundle;

/**
 * Adds or removes the size column to/from the tree view.
 */
@SuppressWarnings("nls")
public class ShowSizeAction extends StructureMergeAction {
    /**
     * Mirrors the preference and the check state; run() flips it before using it.
     */
    private boolean showSize;

    public ShowSizeAction(StructureMergeViewer viewer, ResourceBundle bundle) {
        super(viewer, bundle, AS_CHECK_BOX);
        setId("com.garmedor.structure.toggleSizeAction");
        showSize = viewer.getInputOrGlobalPreferences().getBoolean(PrefKey.D_SHOW_SIZE_COLUMN.toString());
        setChecked(showSize);
    }

    public void run() {
        showSize = !showSize;
        getViewer().setColumnVisible(Messages.GarmeDorProperties_size, showSize);

        getViewer().getInputOrGlobalPreferences().setValue(PrefKey.D_SHOW_SIZE_COLUMN.toString(), showSize);

        setChecked(showSize);
    }

    /**
     * Overrides the base update, which disables when all trees are empty, so this toggle stays
     * enabled.
     */
    public void update() {
        // This action can always be used.
    }
}
