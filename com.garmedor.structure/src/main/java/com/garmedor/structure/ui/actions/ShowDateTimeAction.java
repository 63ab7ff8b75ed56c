/*
 * Toggles the date-modified column as a check-box action, keeping the column, the stored
 * preference and the check mark in step. The constructor reads the initial state from the
 * input-or-global preferences; each run flips it, updates the column and writes the preference
 * back.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.Messages;
import com.garmedor.PrefKey;
import com.garmedor.structure.ui.StructureMergeViewer;

import java.util.ResourceBundle;

/**
 * Adds or removes the date/time column to/from the tree view.
 */
@SuppressWarnings("nls")
public class ShowDateTimeAction extends StructureMergeAction {
    /**
     * Mirrors the preference and the check state; run() flips it before using it.
     */
    private boolean showDateTime;

    public ShowDateTimeAction(StructureMergeViewer viewer, ResourceBundle bundle) {
        super(viewer, bundle, AS_CHECK_BOX);
        setId("com.garmedor.structure.toggleDateTime");
        showDateTime = viewer.getInputOrGlobalPreferences().getBoolean(PrefKey.D_SHOW_DATE_COLUMN.toString());
        setChecked(showDateTime);
    }

    public void run() {
        showDateTime = !showDateTime;
        getViewer().setColumnVisible(Messages.GarmeDorProperties_dateModified, showDateTime);

        getViewer().getInputOrGlobalPreferences().setValue(PrefKey.D_SHOW_DATE_COLUMN.toString(), showDateTime);

        setChecked(showDateTime);
    }

    /**
     * Overrides the base update, which disables when all trees are empty, so this toggle stays
     * enabled.
     */
    public void update() {
        // This action can always be used.
    }
}
