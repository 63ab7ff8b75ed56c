/*
 * Acts as the bundle activator for the structure plugin. The constructor records the singleton,
 * start launches the sync orchestrator and installs the default folder filters, and stop shuts the
 * orchestrator down. The static getters expose the instance and its bundle symbolic name, so they
 * work only after the framework has constructed the plugin.
 */
package com.garmedor.structure.internal;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.ImageCache;
import com.garmedor.Msg;
import com.garmedor.interfaces.IFilter;
import com.garmedor.structure.FolderFilter;
import com.garmedor.structure.PathFilter;
import com.garmedor.structure.internal.sync.SyncOrchestrator;
import com.garmedor.text.Filters;
import com.garmedor.text.RegexFilter;
import com.norvabex.StringUtil;
import com.norvabex.regex.RegexUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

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
		// Assigned before logging because getPluginId() on the next line reads the instance back
		// through getDefault().
		plugin = this;
		
        LOG.info(getPluginId() + " loaded");
	}
	
	/**
	 * {@inheritDoc} 
	 * 
	 * Returns the shared image registry of GarmeDor.
	 */
	protected ImageRegistry createImageRegistry() {
		// Shares the application-wide registry instead of creating one per plugin, so images
		// cached through ImageCache are visible here too.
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
		// The framework start runs before the plugin's own setup below.
		super.start(context);
		SyncOrchestrator.INSTANCE.start();

		// Capacity matches the nine filters added below: four PathFilters, then five RegexFilters
		// that target lines or characters.
		final List<IFilter> defaultFilters = new ArrayList<IFilter>(9);

		defaultFilters.add(new PathFilter(FolderFilter.Action.INCLUDE,
			FolderFilter.Target.BOTH, "*", false, false, true)); //$NON-NLS-1$

		// Several name patterns are joined with the sub-expression separator, so one filter
		// carries the whole list.
		defaultFilters.add(new PathFilter(FolderFilter.Action.INCLUDE,
			FolderFilter.Target.FILES, StringUtil.join(
				PathFilter.INCLUDE_FILES, RegexUtil.SUB_EXPRESSION_SEPARATOR), false, false, false));

		defaultFilters.add(new PathFilter(FolderFilter.Action.EXCLUDE,
			FolderFilter.Target.FILES, StringUtil.join(
				PathFilter.EXCLUDE_FILES, RegexUtil.SUB_EXPRESSION_SEPARATOR), false, false, false));

		defaultFilters.add(new PathFilter(FolderFilter.Action.EXCLUDE,
			FolderFilter.Target.FOLDERS, StringUtil.join(
				PathFilter.EXCLUDE_FOLDERS, RegexUtil.SUB_EXPRESSION_SEPARATOR), false, false, true));

		// Each RegexFilter pairs a pattern with a localized label, a LINES or CHARS target, a
		// boolean flag and a short id.
		defaultFilters.add(new RegexFilter("^[ \t]*$", //$NON-NLS-1$
			Msg.RegexFilter_blankLines, RegexFilter.Target.LINES, false,
			"t1")); //$NON-NLS-1$

		defaultFilters.add(new RegexFilter("[ \t]*//[^\"]*$", //$NON-NLS-1$
			Msg.RegexFilter_cppComments, RegexFilter.Target.CHARS, false,
			"t2")); //$NON-NLS-1$

		defaultFilters.add(new RegexFilter("\\$(Author|Date|Header|Id|Locker|" //$NON-NLS-1$
			+ "Name|RCSfile|Revision|Source|State):[^$]*\\$", //$NON-NLS-1$
			Msg.RegexFilter_cvsComments, RegexFilter.Target.CHARS, false,
			"t3")); //$NON-NLS-1$

		defaultFilters.add(new RegexFilter("[\\n\\r\\f\\x0B]$", //$NON-NLS-1$
			Msg.RegexFilter_ignoreDelimiters, RegexFilter.Target.CHARS,
			true, "ti1")); //$NON-NLS-1$

		defaultFilters.add(new RegexFilter("[ \\t]*", //$NON-NLS-1$
			Msg.RegexFilter_ignoreWhitespace, RegexFilter.Target.CHARS,
			false, "ti2")); //$NON-NLS-1$

		// The list is tagged with DocType.FOLDER and registered as the defaults of the
		// application's filter boss.
		App.instance().filterBoss().setDefaultFilters(
			new Filters(defaultFilters, DocType.FOLDER));
	}

	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Shutdown sits in try with super.stop in finally, so the bundle still stops even if the
		// orchestrator fails to shut down.
		try {
			SyncOrchestrator.INSTANCE.shutdown();
		}
		finally {
			super.stop(context);
		}
	}
	
}
