package com.garmedor.structure.ui.actions;

import com.garmedor.structure.internal.StructurePlugin;
import com.garmedor.structure.ui.StructureMergeViewer;
import com.garmedor.ui.actions.LicensedAction;
import com.norvabex.ClassHelper;
import com.norvabex.StringHelper;
import com.norvabex.util.IDisposable;

import java.util.ResourceBundle;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Helper class for StructureMergeViewer actions.
 */
public abstract class StructureMergeAction extends LicensedAction implements IDisposable, IUpdate {
    /**
     * Null after dispose; getShell and update dereference it.
     */
    private StructureMergeViewer structureViewer;

    /**
     * Create action with the default resource bundle key.
     */
    public StructureMergeAction(StructureMergeViewer mergeViewer, ResourceBundle bundle) {
        this(mergeViewer, bundle, (String) null);
    }

    /**
     * Create action with the default resource bundle key and given style.
     */
    public StructureMergeAction(StructureMergeViewer mergeViewer, ResourceBundle bundle, int style) {
        this(mergeViewer, bundle, null, style);
    }

    /**
     * Create action with given resource bundle key.
     */
    public StructureMergeAction(StructureMergeViewer mergeViewer, ResourceBundle bundle, String key) {
        this(mergeViewer, bundle, key, AS_PUSH_BUTTON);
    }

    /**
     * Create action with given resource bundle key and style (
     * <code>AS_PUSH_BUTTON, AS_CHECK_BOX, AS_RADIO_BUTTON, AS_DROP_DOWN_MENU</code>)
     */
    public StructureMergeAction(StructureMergeViewer mergeViewer, ResourceBundle bundle, String key, int style) {
        this(mergeViewer, bundle, key, style, 0);
    }

    /**
     * Create action with given resource bundle key and flags.
     */
    public StructureMergeAction(StructureMergeViewer mergeViewer, ResourceBundle bundle, String key, int style, int flags) {
        super(StructurePlugin.getPluginId(), bundle, key, style, flags);
        assert mergeViewer != null;
        structureViewer = mergeViewer;
        // Registered so the updater can call update. dispose unregisters, and its null check makes
        // a second dispose do nothing.
        StructureMergeActionUpdater.staticRegister(this);
    }

    public void dispose() {
        if (structureViewer != null) {
            StructureMergeActionUpdater.staticUnregister(this);
            structureViewer = null;
        }
    }

    public Shell getShell() {
        return structureViewer.getControl().getShell();
    }

    public StructureMergeViewer getViewer() {
        return structureViewer;
    }

    /**
     * Use the simple class name followed by a dot as the resource key prefix when no key is given.
     */
    @Override
    protected void initialize(ResourceBundle bundle, String key) {
        // With a null or empty key, ShowSizeAction uses the prefix "ShowSizeAction.".
        super.initialize(bundle, StringHelper.isEmpty(key) ? //
                ClassHelper.getSimpleName(getClass()) + '.' : key);
    }

    public void update() {
        // By default the action is enabled whenever at least one tree has content.
        setEnabled(! structureViewer.areAllTreesEmpty());
    }

}
