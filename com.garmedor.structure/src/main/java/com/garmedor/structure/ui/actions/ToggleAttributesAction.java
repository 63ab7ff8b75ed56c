/*
 * Check-box action that shows or hides the attributes column of the structure comparison view. The
 * constructor puts the column name into the text, tooltip and description templates and reads the
 * starting state from preferences. Each run flips that state, applies it to the view and stores it
 * back.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.PrefKey;
import com.garmedor.StructProperty;
import com.garmedor.structure.ui.StructDiffView;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;

public class ToggleAttributesAction extends StructAction {

    private boolean visible;

    public ToggleAttributesAction(StructDiffView view, ResourceBundle rez) {
        super(view, rez, IAction.AS_CHECK_BOX);
        this.setId("com.garmedor.structure.toggleAttributes");
        String v = StructProperty.ATTRIBUTES.toString();
        // NLS.bind fills the {0} placeholder of the bundle text with the column name.
        this.setText(NLS.bind(this.getText(), v));
        this.setToolTipText(NLS.bind(this.getToolTipText(), v));
        this.setDescription(NLS.bind(this.getDescription(), v));

        // initial setting
        visible = view.getSessionOrGlobalPrefs().getBoolean(PrefKey.D_SHOW_ATTRIBUTES_COLUMN.toString());
        setChecked(visible);
    }

    @Override
    public void run() {
        //Set attributes column visibility in StructDiffView and user preferences
        visible = ! visible;
        structView().setColumnVisible(StructProperty.ATTRIBUTES.toString(), visible);
        // Saving under the same key makes the next construction start in the new state.
        structView().getSessionOrGlobalPrefs().setValue(PrefKey.D_SHOW_ATTRIBUTES_COLUMN.toString(), visible);

        //Set attributes column checkbox indicator
        setChecked(visible);
    }

    /**
     * Leaves the check mark alone, so only the constructor and run set it.
     */
    @Override
    public void update() {
        //Nothing
    }
}
