package com.norvabex.jface.util;

import java.util.Arrays;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Makes selection dialogs.
 */
public final class SelectionDialogUtil {

	private SelectionDialogUtil() {
	}

	/**
	 * Makes a dialog that shows the input as a fully expanded tree of check boxes (checking an
	 * element checks its subtree). The initial selections start checked; the result is every
	 * checked element, or null when the dialog is cancelled.
	 *
	 * @param parent the parent shell
	 * @param input the tree's input
	 * @param contentProvider the tree's content provider
	 * @param labelProvider the tree's label provider
	 * @param message the message above the tree
	 * @param okLabel the label of the button that accepts
	 * @param cancelLabel the label of the button that cancels
	 * @param resizable true when the user may resize the dialog
	 * @return the dialog, not yet open
	 */
	public static SelectionDialog createSelectionDialog(Shell parent, Object input,
			ITreeContentProvider contentProvider, ILabelProvider labelProvider, String message, String okLabel,
			String cancelLabel, boolean resizable) {
		CheckedTreeDialog dialog = new CheckedTreeDialog(parent, input, contentProvider, labelProvider, okLabel,
				cancelLabel, resizable);
		dialog.setMessage(message);
		return dialog;
	}

	/**
	 * The selection dialog of {@link SelectionDialogUtil#createSelectionDialog}.
	 */
	private static final class CheckedTreeDialog extends SelectionDialog {

		private final Object input;
		private final ITreeContentProvider contentProvider;
		private final ILabelProvider labelProvider;
		private final String okLabel;
		private final String cancelLabel;
		private final boolean resizable;
		private ContainerCheckedTreeViewer viewer;

		CheckedTreeDialog(Shell parent, Object input, ITreeContentProvider contentProvider,
				ILabelProvider labelProvider, String okLabel, String cancelLabel, boolean resizable) {
			super(parent);
			this.input = input;
			this.contentProvider = contentProvider;
			this.labelProvider = labelProvider;
			this.okLabel = okLabel;
			this.cancelLabel = cancelLabel;
			this.resizable = resizable;
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			createMessageArea(area);
			viewer = new ContainerCheckedTreeViewer(area, SWT.BORDER);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.widthHint = convertWidthInCharsToPixels(60);
			gd.heightHint = convertHeightInCharsToPixels(12);
			viewer.getControl().setLayoutData(gd);
			viewer.setContentProvider(contentProvider);
			viewer.setLabelProvider(labelProvider);
			viewer.setInput(input);
			// Every item must exist for its check state to be set and read.
			viewer.expandAll();
			for (Object element : getInitialElementSelections()) {
				viewer.setChecked(element, true);
			}
			Dialog.applyDialogFont(area);
			return area;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, okLabel, true);
			createButton(parent, IDialogConstants.CANCEL_ID, cancelLabel, false);
		}

		@Override
		protected void okPressed() {
			setResult(Arrays.asList(viewer.getCheckedElements()));
			super.okPressed();
		}

		@Override
		protected boolean isResizable() {
			return resizable;
		}
	}
}
