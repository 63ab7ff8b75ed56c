/*
 * Check-box action that shows or hides the size column of the structure comparison view. It reads
 * its starting state from preferences, and each run flips it, updates the view and writes the new
 * value back.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.structure.ui.StructDiffView;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;

public class ToggleSizeAction extends StructAction {

    private boolean visible;

    public ToggleSizeAction(StructDiffView view, ResourceBundle rez) {
        super(view, rez, IAction.AS_CHECK_BOX);
        this.setId("com.garmedor.structure.toggleSize");

        // initial setting
        visible = view.getSessionOrGlobalPrefs().getBoolean(PrefKey.D_SHOW_SIZE_COLUMN.toString());
        setChecked(visible);
    }

    @Override
    public void run() {
        //Set size column visibility in StructDiffView and user preferences
        visible = ! visible;
        // The column is addressed by its Msg label, not by the preference key used on the next
        // line.
        structView().setColumnVisible(Msg.StructProperty_size, visible);
        structView().getSessionOrGlobalPrefs().setValue(PrefKey.D_SHOW_SIZE_COLUMN.toString(), visible);

        //Set size column checkbox indicator
        setChecked(visible);
    }

    /**
     * Left empty, so the check mark follows only the cached visible flag.
     */
    @Override
    public void update() {
        //Nothing
    }

}
