package com.garmedor.ui.dialogs;

import com.garmedor.ui.UiUtil;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A tray dialog whose help button and F1 show a page of the program's web help.
 */
public class TrayDialogEx extends TrayDialog {

	public TrayDialogEx(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Makes help (F1 and the help button) over the composite show the help page of the topic;
	 * attaching again changes the topic. Called before the button bar is made (from
	 * createDialogArea), it also gives the dialog its help button.
	 */
	protected void attachWebHelp(Composite composite, UiUtil.HelpContext context, String topic) {
		setHelpAvailable(true);
		WebHelp.attach(composite, context, topic);
	}

	/**
	 * Ties a help topic to a composite (shared with {@link TitleAreaDialogEx}).
	 */
	static final class WebHelp {

		private static final String KEY = WebHelp.class.getName();

		private WebHelp() {
		}

		static void attach(final Composite composite, UiUtil.HelpContext context, String topic) {
			boolean attached = composite.getData(KEY) != null;
			composite.setData(KEY, new Object[] { context, topic });
			if (attached) {
				return;
			}
			composite.addListener(SWT.Help, event -> {
				Object[] help = (Object[]) composite.getData(KEY);
				UiUtil.showHelp((String) help[1], (UiUtil.HelpContext) help[0]);
				event.doit = false;
			});
		}
	}
}
