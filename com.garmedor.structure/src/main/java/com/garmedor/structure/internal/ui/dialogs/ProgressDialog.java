/*
 * Shows the progress of one sync operation in a resizable dialog whose only button sends the
 * operation to the background. Building the contents creates a ProgressView and then calls the
 * subclass's run, which attaches an operation. Attaching records the operation's id and registers
 * the shell with ActiveRenderers, and disposing the shell unregisters both. When the view reports
 * completion, done closes the dialog unless errors were recorded. setTitle must be called before
 * the shell is configured.
 */
package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.sync.ISyncOperation;
import com.garmedor.structure.internal.ui.ProgressView;
import com.garmedor.structure.internal.ui.SyncModel;
import com.garmedor.structure.internal.ui.activity.ActiveRenderers;
import com.garmedor.ui.UiUtil;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.util.UUID;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public abstract class ProgressDialog extends TrayDialog
    implements SyncModel.ISyncModelEventListener
{
    private static final int RUN_IN_BACKGROUND_ID = 2001;

    private ProgressView progressView;
    private String title;
    /**
     * Written in attachOperation and read by the dispose listener. volatile makes the latest write
     * visible to the reading thread.
     */
    private volatile UUID attachedOpId;

    public ProgressDialog(final Shell parentShell)
    {
        super(parentShell);
    }

    @Override
    protected int getShellStyle()
    {
        return super.getShellStyle() | SWT.RESIZE;
    }

    @Override
    protected void configureShell(final Shell newShell)
    {
        super.configureShell(newShell);
        if (title != null)
            newShell.setText(title);
        // configureShell runs before the button bar is built, so no help button is added.
        setHelpAvailable(false);
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent)
    {
        // Replaces the default OK and Cancel buttons, leaving only the background button.
        createButton(parent, RUN_IN_BACKGROUND_ID, StructMsg.ProgressDialog_runInBackground, false);
    }

    @Override
    protected void buttonPressed(final int buttonId)
    {
        switch (buttonId)
        {
        case RUN_IN_BACKGROUND_ID:
            // Detaches the view from the operation, then closes the dialog.
            handleShellCloseEvent();
            break;

        default:
            super.buttonPressed(buttonId);
        }
    }

    @Override
    protected Control createContents(final Composite parent)
    {
        final Control contents = super.createContents(parent);
        // run is called after the dialog area exists, so a subclass can attach its operation to
        // progressView.
        run();
        UiUtil.enforceMinDialogSize(getShell());
        return contents;
    }

    @Override
    protected Control createDialogArea(final Composite parent)
    {
        final Composite dialogArea = (Composite)super.createDialogArea(parent);

        progressView = new ProgressView(dialogArea, SWT.NONE, true);
        progressView.createContents();
        // The view calls this when its operation completes, which routes into done.
        progressView.setCompletionPolicy(new Runnable() {

            @Override
            public void run()
            {
                done();
            }});

        final Shell shell = parent.getShell();
        if (shell != null && !shell.isDisposed()) {
            // unregister the shell from the active renderers once it gets disposed
            shell.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(final DisposeEvent e)
                {
                    // Uses the id captured at attach time. The shell itself is unregistered even
                    // when no operation was ever attached.
                    final UUID id = attachedOpId;
                    if (id != null) {
                        ActiveRenderers.INSTANCE.unregister(id, shell);
                    }

                    ActiveRenderers.INSTANCE.unregisterShell(shell);
                }});
        }

        return dialogArea;
    }

    @Override
    public void done()
    {
        // Returns early when the view is missing, disposed or already complete, so repeated
        // completion calls take effect only once.
        if ((progressView == null) || progressView.isDisposed())
            return;

        if (progressView.isOperationCompleted())
            return;

        progressView.done();

        // When there are errors the dialog stays open so they remain readable.
        if (!progressView.hasErrors())
            close();
    }

    @Override
    public Control getControl()
    {
        return progressView;
    }

    @Override
    public String getErrorLabel()
    {
        return StructMsg.ProgressView_error;
    }

    @Override
    public ISyncProgressMonitor monitor()
    {
        // Like handleException, this requires the dialog area to exist, because progressView is
        // used without a null check.
        return progressView.monitor();
    }

    @Override
    public void attachOperation(final ISyncOperation op)
    {
        // The view may not exist yet. The id is still recorded, and registration is skipped while
        // there is no live shell.
        if (progressView != null)
            progressView.attachOperation(op);
        if (op != null) {
            attachedOpId = op.id();
            final Shell shell = getShell();
            if (shell != null && !shell.isDisposed())
                ActiveRenderers.INSTANCE.register(op.id(), shell);
        }
    }

    public ProgressView getProgressView()
    {
        return progressView;
    }

    @Override
    public boolean handleException(final Throwable throwable)
    {
        return progressView.handleException(throwable);
    }

    public void handleShellCloseEvent()
    {
        if (progressView != null && !progressView.isDisposed())
            progressView.detachOperation();
        close();
    }

    @Override
    public boolean isDisposed()
    {
        // Expects the shell to exist. Returns true when either the view or the shell is disposed.
        if (((progressView != null) && progressView.isDisposed())
            || getShell().isDisposed())
            return true;
        return false;
    }

    protected abstract void run();

    public void setTitle(final String title)
    {
        this.title = title;
    }

    @Override
    public void synchronizing()
    {}
}
