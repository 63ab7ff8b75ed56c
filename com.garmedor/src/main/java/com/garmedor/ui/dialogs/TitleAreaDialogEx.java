package com.garmedor.ui.dialogs;

import com.garmedor.ui.UiUtil;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog with a title area whose help button and F1 show a page of the program's web help.
 */
public class TitleAreaDialogEx extends TitleAreaDialog {

	public TitleAreaDialogEx(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Makes help (F1 and the help button) over the composite show the help page of the topic;
	 * attaching again changes the topic. Called before the button bar is made (from
	 * createDialogArea), it also gives the dialog its help button.
	 */
	protected void attachWebHelp(Composite composite, UiUtil.HelpContext context, String topic) {
		setHelpAvailable(true);
		TrayDialogEx.WebHelp.attach(composite, context, topic);
	}
}
