/*
 * Activator of the core bundle: start and stop set and clear a static reference to the running
 * instance, which getDefault returns.
 */
package com.garmedor.internal;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The core bundle's activator.
 */
public class GarmeDorPlugin extends AbstractUIPlugin {

	private static final String PLUGIN_ID = "com.garmedor"; //$NON-NLS-1$

	private static GarmeDorPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared first, so getDefault already returns null while super.stop runs.
		plugin = null;
		super.stop(context);
	}

	public static GarmeDorPlugin getDefault() {
		return plugin;
	}

	public static String getPluginId() {
		return PLUGIN_ID;
	}
}
