package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.structure.StructMsg;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.dialogs.EditorSelectionDialog;

/**
 * Chooses the external program a file is opened with ("Open With > Other..."). Only external
 * programs are offered: the caller launches the chosen editor's program on the file.
 */
public class ChooseEditorDialog extends EditorSelectionDialog {

	public ChooseEditorDialog(Shell parent) {
		super(parent);
		setMessage(StructMsg.ChooseEditor_defaultHint);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(StructMsg.ChooseEditor_title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control area = super.createDialogArea(parent);

		// The base dialog makes the Internal and External radio buttons, then the Browse button.
		List<Button> radios = new ArrayList<>();
		List<Button> pushes = new ArrayList<>();
		collectButtons((Composite) area, radios, pushes);
		if (!pushes.isEmpty()) {
			pushes.get(0).setText(StructMsg.ChooseEditor_browse);
		}
		if (radios.size() >= 2) {
			Button internal = radios.get(0);
			Button external = radios.get(1);
			internal.setText(StructMsg.ChooseEditor_internal);
			external.setText(StructMsg.ChooseEditor_external);
			// Internal editors have no program to launch, so the list shows external ones only.
			internal.setSelection(false);
			internal.setEnabled(false);
			external.setSelection(true);
			external.notifyListeners(SWT.Selection, new Event());
		}
		return area;
	}

	@Override
	protected IEditorDescriptor[] getInternalEditors() {
		return new IEditorDescriptor[0];
	}

	private static void collectButtons(Composite parent, List<Button> radios, List<Button> pushes) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button button) {
				if ((button.getStyle() & SWT.RADIO) != 0) {
					radios.add(button);
				} else if ((button.getStyle() & SWT.PUSH) != 0) {
					pushes.add(button);
				}
			} else if (child instanceof Composite composite) {
				collectButtons(composite, radios, pushes);
			}
		}
	}
}
