package com.garmedor.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * The application {@code com.garmedor.application}: runs the workbench. Its arguments
 * ({@code [LEFT RIGHT [ANCESTOR]]}) are the folders of the first comparison.
 */
public class Application implements IApplication {

	@Override
	public Object start(IApplicationContext context) {
		Object args = context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		List<String> paths = new ArrayList<>();
		if (args instanceof String[]) {
			for (String arg : (String[]) args) {
				if (!arg.startsWith("-")) { // the workbench's own options, e.g. -clearPersistedState //$NON-NLS-1$
					paths.add(arg);
				}
			}
		}
		Display display = PlatformUI.createDisplay();
		try {
			int rc = PlatformUI.createAndRunWorkbench(display, new GarmeDorWorkbenchAdvisor(paths));
			return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(() -> {
			if (!display.isDisposed()) {
				PlatformUI.getWorkbench().close();
			}
		});
	}
}
