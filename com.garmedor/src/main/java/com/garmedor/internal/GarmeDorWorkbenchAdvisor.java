package com.garmedor.internal;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import com.garmedor.App;
import com.garmedor.PrefUtil;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.norvabex.io.FileType;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.osgi.framework.Bundle;

/**
 * The workbench advisor: one window in the GarmeDor perspective; the start arguments are the
 * folders of the comparison that the window opens with: none (an empty folder comparison whose
 * sides are chosen in the window), LEFT RIGHT (two-way) or LEFT RIGHT ANCESTOR (three-way).
 */
public class GarmeDorWorkbenchAdvisor extends WorkbenchAdvisor {

	private static final Logger LOG = LoggerFactory.getLogger(GarmeDorWorkbenchAdvisor.class);

	private static final String STRUCTURE_PLUGIN_ID = "com.garmedor.structure"; //$NON-NLS-1$

	private final List<String> paths;

	public GarmeDorWorkbenchAdvisor(List<String> paths) {
		this.paths = paths;
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return Perspective.ID;
	}

	@Override
	public void postStartup() {
		boolean threeWay = paths.size() > 2;
		Role[] roles = threeWay ? new Role[] { Role.ONE, Role.TWO, Role.REF } : new Role[] { Role.REF, Role.ONE };
		Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
		for (int i = 0; i < roles.length; i++) {
			uriInfos.put(roles[i], new UriInfo(i < paths.size() ? paths.get(i) : "", FileType.FOLDER)); //$NON-NLS-1$
		}
		App.instance().viewBoss().createDocView(uriInfos, PrefUtil.getGlobalPrefs(), null, threeWay, null, true, true);
	}

	/**
	 * Before the workbench closes, the folder comparisons and the syncs that still run are cancelled
	 * and joined through the folder comparison plug-in's FolderCompareJobSupport and SyncJobSupport.
	 */
	@Override
	public boolean preShutdown() {
		cancelRunning("com.garmedor.structure.jobs.FolderCompareJobSupport", //$NON-NLS-1$
				"hasRunningFolderCompareJobs", "cancelRunningFolderCompareJobs"); //$NON-NLS-1$ //$NON-NLS-2$
		cancelRunning("com.garmedor.structure.jobs.SyncJobSupport", "hasRunningSyncs", "cancelRunningSyncs"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return true;
	}

	private static void cancelRunning(String className, String hasRunning, String cancel) {
		Bundle bundle = Platform.getBundle(STRUCTURE_PLUGIN_ID);
		if (bundle == null || bundle.getState() != Bundle.ACTIVE) {
			return; // nothing of the plug-in ran
		}
		try {
			Class<?> support = bundle.loadClass(className);
			if (Boolean.TRUE.equals(support.getMethod(hasRunning).invoke(null))) {
				support.getMethod(cancel).invoke(null);
			}
		} catch (ReflectiveOperationException e) {
			LOG.error("Cannot stop the jobs of " + className, e); //$NON-NLS-1$
		}
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new GarmeDorWindowAdvisor(configurer);
	}
}
