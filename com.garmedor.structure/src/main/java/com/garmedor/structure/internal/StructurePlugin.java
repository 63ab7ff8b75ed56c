/*
 * Eclipse UI plug-in for folder structure comparison that records itself as a static singleton
 * when constructed, serves images from the shared GarmeDor registry, and on start installs a
 * default filter list for folder inputs. The list mixes name filters, which include or exclude
 * files and folders, with regex filters applied to text. getPluginId relies on the singleton, so
 * it only works after the framework has constructed the plug-in.
 */
package com.garmedor.structure.internal;

import com.garmedor.App;
import com.garmedor.GarmeDorImages;
import com.garmedor.InputType;
import com.garmedor.Messages;
import com.garmedor.structure.FolderFilter;
import com.garmedor.structure.NameFilter;
import com.garmedor.text.Filters;
import com.garmedor.text.RegexFilter;
import com.norvabex.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Folder structure plugin class.
 */
public class StructurePlugin
	extends AbstractUIPlugin
{
	/*-------------------------------------------------------------------------
	 * Fields
	 */
	/** the singleton instance */
	private static StructurePlugin instance;

	/*-------------------------------------------------------------------------
	 * Getters and Setters
	 */
	/**
	 * @return the singleton instance
	 */
	public static StructurePlugin getDefault()
	{
		return instance;
	}

	/**
	 * Convenience method to return this plug-in id.
	 * 
	 * @return the plug-in id
	 */
	public static String getPluginId()
	{
		// Throws NullPointerException if called before the constructor has stored the instance.
		return getDefault().getId();
	}

	/*-------------------------------------------------------------------------
	 * Constructor
	 */
	/**
	 * Creates a new 'StructurePlugin' instance.
	 */
	public StructurePlugin()
	{
		super();
		// If a second instance is constructed, it replaces the first as the value returned by
		// getDefault.
		StructurePlugin.instance = this;
	}

	/*-------------------------------------------------------------------------
	 * AbstractUIPlugin Methods
	 */
	@Override
	protected ImageRegistry createImageRegistry()
	{
		return GarmeDorImages.getImageRegistry();
	}

	/**
	 * Returns the unique ID of this plug-in.
	 * 
	 * @return the unique ID of this plug-in
	 */
	public String getId()
	{
		// The id is the symbolic name of the OSGi bundle.
		return getBundle().getSymbolicName();
	}

	/**
	 * This method is called upon plug-in activation.
	 * 
	 * @param context the plug-in context
	 */
	@Override
	public void start(BundleContext context) throws Exception
	{
		// The superclass start runs first so the plug-in is activated before any filters are
		// registered.
		super.start(context);

		final List defaultFilters = new ArrayList(6);

		defaultFilters.add(new NameFilter(FolderFilter.Action.INCLUDE,
			FolderFilter.Target.BOTH, "*", false, true));

		// The name patterns are joined into one string using the platform path separator, ";" on
		// Windows and ":" elsewhere.
		defaultFilters.add(new NameFilter(FolderFilter.Action.INCLUDE,
			FolderFilter.Target.FILE, StringHelper.join(
				NameFilter.INCLUDE_FILES, File.pathSeparator), false, false));

		defaultFilters.add(new NameFilter(FolderFilter.Action.EXCLUDE,
			FolderFilter.Target.FILE, StringHelper.join(
				NameFilter.EXCLUDE_FILES, File.pathSeparator), false, false));

		defaultFilters.add(new NameFilter(FolderFilter.Action.EXCLUDE,
			FolderFilter.Target.FOLDER, StringHelper.join(
				NameFilter.EXCLUDE_FOLDERS, File.pathSeparator), false, true));

		// Matches lines that are empty or hold only spaces and tabs, and targets whole lines.
		defaultFilters.add(new RegexFilter("^[ \t]*$",
			Messages.RegexFilter_blankLines, RegexFilter.Target.LINES, false,
			"t1"));

		// Matches "//" and the rest of the line only when no double quote follows it. For example,
		// in `x = 1; // note` the text " // note" matches, but in `s = "a//b";` the quote after
		// "//" prevents a match.
		defaultFilters.add(new RegexFilter("[ \t]*//[^\"]*$",
			Messages.RegexFilter_cppComments, RegexFilter.Target.CHARS, false,
			"t2"));

		// Matches expanded CVS keywords such as "$Revision: 1.2 $", including their values.
		defaultFilters.add(new RegexFilter("\\$(Author|Date|Header|Id|Locker|"
			+ "Name|RCSfile|Revision|Source|State):[^$]*\\$",
			Messages.RegexFilter_cvsComments, RegexFilter.Target.CHARS, false,
			"t3"));

		defaultFilters.add(new RegexFilter("[\\n\\r\\f\\x0B]$",
			Messages.RegexFilter_ignoreDelimiters, RegexFilter.Target.CHARS,
			true, "ti1"));

		// The star also allows empty matches, so runs of zero or more spaces and tabs match.
		defaultFilters.add(new RegexFilter("[ \\t]*",
			Messages.RegexFilter_ignoreWhitespace, RegexFilter.Target.CHARS,
			false, "ti2"));

		// The list is wrapped with the FOLDER input type and handed to the application's filter
		// manager as the defaults.
		App.instance().filterBoss().setDefaultFilters(
			new Filters(defaultFilters, InputType.FOLDER));
	}
}
