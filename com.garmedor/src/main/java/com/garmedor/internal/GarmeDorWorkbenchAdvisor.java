package com.garmedor.internal;

import java.util.List;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The workbench advisor: one window in the GarmeDor perspective; the start arguments are the
 * folders of the comparison that the window opens with.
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
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new GarmeDorWindowAdvisor(configurer);
	}
}
