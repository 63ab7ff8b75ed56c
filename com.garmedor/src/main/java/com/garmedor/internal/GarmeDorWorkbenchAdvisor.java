package com.garmedor.internal;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import com.garmedor.App;
import com.garmedor.PrefUtil;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.norvabex.io.FileType;

/**
 * The workbench advisor: one window in the GarmeDor perspective; the start arguments are the
 * folders of the comparison that the window opens with: none (an empty folder comparison whose
 * sides are chosen in the window), LEFT RIGHT (two-way) or LEFT RIGHT ANCESTOR (three-way).
 */
public class GarmeDorWorkbenchAdvisor extends WorkbenchAdvisor {

	private final List<String> paths;

	public GarmeDorWorkbenchAdvisor(List<String> paths) {
		this.paths = paths;
	}

	public List<String> getPaths() {
		return paths;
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

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new GarmeDorWindowAdvisor(configurer);
	}
}
