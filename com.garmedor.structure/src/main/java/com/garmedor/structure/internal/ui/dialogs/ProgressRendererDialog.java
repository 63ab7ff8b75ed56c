/*
 * Progress dialog for one given operation: the constructor rejects null and takes the title from
 * its display name, and run attaches the operation once the contents exist.
 */
package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.structure.internal.sync.ISyncOperation;

import org.eclipse.swt.widgets.Shell;

public class ProgressRendererDialog extends ProgressDialog
{
    private final ISyncOperation op;

    public ProgressRendererDialog(final Shell parentShell, final ISyncOperation op)
    {
        super(parentShell);
        if (op == null)
            throw new NullPointerException("op");
        this.op = op;
        setTitle(op.displayName());
    }

    @Override
    protected void run()
    {
        attachOperation(op);
    }
}
