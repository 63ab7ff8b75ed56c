package com.garmedor.structure.internal;

import com.garmedor.ImageCache;
import com.garmedor.structure.internal.sync.SyncOrchestrator;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class StructPlugin extends AbstractUIPlugin {
	
	private static final Logger LOG = LoggerFactory.getLogger(StructPlugin.class);
	
	/* singleton */
	private static StructPlugin plugin;


	public static StructPlugin getDefault() {
		return plugin;
	}

	public static String getPluginId() {
		return getDefault().getId();
	}
	
	
	
	public StructPlugin() {
		super();
		// The static instance is set here, so getDefault() returns null and getPluginId() throws
		// NullPointerException until the framework has constructed the plugin.
		plugin = this;
		
        LOG.info(getPluginId() + " loaded");
	}
	
	/**
	 * {@inheritDoc} 
	 * 
	 * Returns the shared image registry of GarmeDor.
	 */
	protected ImageRegistry createImageRegistry() {
		// Uses the shared image cache registry instead of a registry of this plugin's own.
		return ImageCache.getImageRegistry();
	}
	
	/**
	 * returns the plugin ID
	 * @return the plugin ID
	 */
	public String getId() {
		return getBundle().getSymbolicName();
	}
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The orchestrator starts only after the plugin itself has started.
		SyncOrchestrator.INSTANCE.start();
	}

	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// The finally block lets super.stop run even if the orchestrator shutdown throws.
		try {
			SyncOrchestrator.INSTANCE.shutdown();
		}
		finally {
			super.stop(context);
		}
	}
	
}
