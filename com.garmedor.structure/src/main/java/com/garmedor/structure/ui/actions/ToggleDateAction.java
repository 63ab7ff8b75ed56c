/*
 * Check-box action that shows or hides the date column of the structure comparison view. It starts
 * from the stored preference, and each run flips the cached state, applies it to the view and
 * saves it under the same key.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.structure.ui.StructDiffView;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;

public class ToggleDateAction extends StructAction {

    private boolean visible;

    public ToggleDateAction(StructDiffView view, ResourceBundle rez) {
        super(view, rez, IAction.AS_CHECK_BOX);
        this.setId("com.garmedor.structure.toggleDate");

        // initial setting
        visible = view.getSessionOrGlobalPrefs().getBoolean(PrefKey.D_SHOW_DATE_COLUMN.toString());
        setChecked(visible);
    }

    @Override
    public void run() {
        //Set date column visibility in StructDiffView and user preferences
        visible = ! visible;
        // The view finds the column by its Msg display label, while the preference is stored under
        // the PrefKey name.
        structView().setColumnVisible(Msg.StructProperty_date, visible);
        structView().getSessionOrGlobalPrefs().setValue(PrefKey.D_SHOW_DATE_COLUMN.toString(), visible);

        //Set date column checkbox indicator
        setChecked(visible);
    }

    /**
     * The check state is changed only by the constructor and run.
     */
    @Override
    public void update() {
        //Nothing
    }

}
