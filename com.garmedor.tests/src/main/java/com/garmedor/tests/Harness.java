package com.garmedor.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.garmedor.internal.Application;

/**
 * The in-program test harness (application {@code com.garmedor.tests.harness}): starts the program
 * as {@code ./garmedor} does, waits for its workbench window, runs this bundle's {@code *Test}
 * classes off the UI thread (a -Dgarmedor.tests=Name filter picks some), prints
 * {@code N passed, N failed}, closes the workbench and exits non-zero on a failure.
 */
public class Harness implements IApplication {

	private volatile int failed = -1;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Thread runner = new Thread(this::runTests, "GarmeDor tests"); //$NON-NLS-1$
		runner.setDaemon(true);
		runner.start();
		new Application().start(context);
		runner.join(10_000);
		return Integer.valueOf(failed == 0 ? 0 : 1);
	}

	private void runTests() {
		try {
			waitForWindow();
			List<Class<?>> classes = testClasses();
			LauncherDiscoveryRequestBuilder request = LauncherDiscoveryRequestBuilder.request();
			for (Class<?> c : classes) {
				request.selectors(DiscoverySelectors.selectClass(c));
			}
			// @Order(1) runs first (StartTest looks at the window as the start left it)
			request.configurationParameter("junit.jupiter.testclass.order.default", //$NON-NLS-1$
					"org.junit.jupiter.api.ClassOrderer$OrderAnnotation"); //$NON-NLS-1$
			LauncherDiscoveryRequest discovery = request.build();
			Thread.currentThread().setContextClassLoader(Harness.class.getClassLoader());
			Launcher launcher = LauncherFactory.create();
			SummaryGeneratingListener listener = new SummaryGeneratingListener();
			launcher.execute(discovery, listener);
			TestExecutionSummary summary = listener.getSummary();
			summary.getFailures().forEach(f -> {
				System.out.println("FAILED " + f.getTestIdentifier().getDisplayName() + " (" //$NON-NLS-1$ //$NON-NLS-2$
						+ f.getTestIdentifier().getUniqueId() + ")"); //$NON-NLS-1$
				f.getException().printStackTrace(System.out);
			});
			failed = (int) summary.getTotalFailureCount();
			System.out.println(summary.getTestsSucceededCount() + " passed, " + failed + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			failed = 1;
			System.out.println("0 passed, 1 failed"); //$NON-NLS-1$
		} finally {
			if (PlatformUI.isWorkbenchRunning()) {
				Display display = PlatformUI.getWorkbench().getDisplay();
				display.asyncExec(() -> PlatformUI.getWorkbench().close());
			}
		}
	}

	private static void waitForWindow() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 120_000;
		while (System.currentTimeMillis() < deadline) {
			if (PlatformUI.isWorkbenchRunning()) {
				boolean[] open = new boolean[1];
				PlatformUI.getWorkbench().getDisplay().syncExec(
						() -> open[0] = PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0);
				if (open[0]) {
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("the workbench window did not open"); //$NON-NLS-1$
	}

	private static List<Class<?>> testClasses() throws ClassNotFoundException {
		Bundle bundle = FrameworkUtil.getBundle(Harness.class);
		String only = System.getProperty("garmedor.tests"); //$NON-NLS-1$
		List<Class<?>> classes = new ArrayList<>();
		Enumeration<URL> entries = bundle.findEntries("com/garmedor/tests", "*Test.class", true); //$NON-NLS-1$ //$NON-NLS-2$
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			String name = path.substring(path.indexOf("com/garmedor/tests"), path.length() - ".class".length()) //$NON-NLS-1$ //$NON-NLS-2$
					.replace('/', '.');
			if (name.indexOf('$') < 0 && (only == null || name.matches(".*(" + only + ")"))) { //$NON-NLS-1$ //$NON-NLS-2$
				classes.add(bundle.loadClass(name));
			}
		}
		return classes;
	}

	@Override
	public void stop() {
		// the workbench closes when the tests end
	}
}
