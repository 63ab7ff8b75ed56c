package com.garmedor.ui;

import com.garmedor.DeltaDoc;
import com.garmedor.interfaces.IDeltaDoc;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.EditorPart;

/**
 * The workbench part of a comparison: shows its document ({@link DeltaEditorInput}) in the
 * {@link DeltaView} that the view factory of the document type makes. When the view takes another
 * document (a side was chosen anew), the part follows it and lets the former one go.
 */
public class DeltaEditor extends EditorPart {

	/** The id of the editor. */
	public static final String ID = "com.garmedor.deltaEditor"; //$NON-NLS-1$

	/** The context of the keys of a comparison, active while the part is. */
	public static final String CONTEXT_ID = "com.garmedor.ui.comparison"; //$NON-NLS-1$

	private static final Logger LOG = LoggerFactory.getLogger(DeltaEditor.class);

	private DeltaView dView;

	private final IPropertyChangeListener onView = event -> {
		if ("INPUT".equals(event.getProperty()) && event.getNewValue() instanceof IDeltaDoc) //$NON-NLS-1$
			inputChanged((IDeltaDoc)event.getNewValue(), (IDeltaDoc)event.getOldValue());
	};

	private final IPartListener2 onPart = new IPartListener2() {
		@Override
		public void partActivated(IWorkbenchPartReference partRef) {
			activate(partRef, true);
		}

		@Override
		public void partDeactivated(IWorkbenchPartReference partRef) {
			activate(partRef, false);
		}
	};

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof DeltaEditorInput))
			throw new PartInitException(NLS.bind(UIMsg.DeltaEditor_wrongInput, input));
		setSite(site);
		setInput(input);
		updateTitle();
	}

	/**
	 * @return the comparison document shown
	 */
	public IDeltaDoc deltaDoc() {
		return ((DeltaEditorInput)getEditorInput()).deltaDoc();
	}

	/**
	 * @return the view of the part, <code>null</code> before the controls are made or when no
	 *         view factory is contributed for the document type
	 */
	public DeltaView deltaView() {
		return dView;
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		IDeltaDoc dDoc = deltaDoc();
		ViewFactory factory = ViewFactory.getFactory(dDoc.docType());
		if (factory == null) {
			Label lbl = new Label(parent, SWT.WRAP);
			lbl.setText(NLS.bind(UIMsg.DeltaEditor_noView, dDoc.docType()));
			return;
		}
		dView = factory.createDiffView(parent, 0);
		// The workbench may dispose the part's composite before the part: the view is disposed
		// first, while its controls still exist.
		parent.addListener(SWT.Dispose, e -> disposeView());
		dView.init(getSite());
		getSite().getService(IContextService.class).activateContext(CONTEXT_ID);
		dView.createControl();
		dView.addPropertyListener(onView);
		getSite().getPage().addPartListener(onPart);
		dView.setInput(dDoc);
		if (getSite().getPage().getActivePart() == this)
			dView.controller().activate(true);
	}

	private void activate(IWorkbenchPartReference partRef, boolean activate) {
		if (partRef.getPart(false) == this && dView != null && !dView.isDisposed() && dView.controller() != null)
			dView.controller().activate(activate);
	}

	/**
	 * The view took another document: the part shows it and lets the former one go.
	 */
	private void inputChanged(IDeltaDoc newDoc, IDeltaDoc oldDoc) {
		setInputWithNotify(new DeltaEditorInput(newDoc));
		updateTitle();
		// Let go once the view is done with it: the view tells its listeners before it lets go.
		if (oldDoc instanceof DeltaDoc)
			getSite().getShell().getDisplay().asyncExec(((DeltaDoc)oldDoc)::dispose);
	}

	private void updateTitle() {
		IEditorInput input = getEditorInput();
		setPartName(input.getName());
		setTitleToolTip(input.getToolTipText());
	}

	@Override
	public void setFocus() {
		if (dView != null && !dView.isDisposed())
			dView.setFocus();
	}

	@Override
	public void dispose() {
		getSite().getPage().removePartListener(onPart);
		disposeView();
		IDeltaDoc dDoc = getEditorInput() instanceof DeltaEditorInput ? deltaDoc() : null;
		if (dDoc instanceof DeltaDoc) {
			try {
				((DeltaDoc)dDoc).dispose();
			} catch (RuntimeException e) {
				LOG.warn("Disposing " + dDoc + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		super.dispose();
	}

	private void disposeView() {
		if (dView == null)
			return;
		dView.removePropertyListener(onView);
		if (!dView.isDisposed())
			dView.dispose();
		dView = null;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// A comparison has nothing to save.
	}

	@Override
	public void doSaveAs() {
		// A comparison has nothing to save.
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
