/*
 * Sync model event adapter that carries a folder delta model and hands the given shell to the sync
 * model as its control.
 */
package com.garmedor.structure.internal;

import com.garmedor.structure.internal.ui.SyncModel;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

class FolderDeltaSyncAdapter extends SyncModel.SyncModelEventAdapter
{
    final FolderDeltaModel folderModel;
    private final Shell shell;

    FolderDeltaSyncAdapter(FolderDeltaModel folderModel, SyncModel syncModel, Shell shell)
    {
        // The qualified super call binds this adapter to syncModel as the enclosing instance that
        // the inner superclass requires.
        syncModel.super();
        this.folderModel = folderModel;
        this.shell = shell;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garmedor.structure.internal.ui.SyncModel.SyncModelEventAdapter#getControl()
     */
    @Override
    public Control getControl()
    {
        return shell;
    }
}
