package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * Job 1, the start: the application starts and its workbench window opens.
 */
class StartTest {

	@Test
	void windowOpens() {
		String[] title = new String[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			title[0] = window.getShell().getText();
		});
		assertEquals("GarmeDor", title[0]);
	}
}
