package com.garmedor.ui;

import com.garmedor.script.Role;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays out a comparison view: the dashboard on top, below it the side choosers, then the content
 * areas of the roles side by side, with the centre (bird's-eye ruler and shared scroll bar) at the
 * right.
 */
public class DeltaViewLayout extends Layout {

	protected final DeltaView dView;

	public DeltaViewLayout(DeltaView dView) {
		this.dView = dView;
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		int width = wHint != -1 ? wHint : 600;
		int height = hHint != -1 ? hHint : computeDashboardHeight(dView.dashboard(), width) + 300;
		return new Point(width, height);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Rectangle rc = composite.getClientArea();
		Dashboard dashboard = dView.dashboard();
		int chooserHeight = dView.computeUriChooserHeight();
		int dbHeight = Math.min(computeDashboardHeight(dashboard, rc.width), rc.height);
		dashboard.setBounds(rc.x, rc.y, rc.width, Math.max(0, dbHeight - chooserHeight));
		dashboard.layout(flushCache);

		int bandY = rc.y + dbHeight;
		int bandHeight = Math.max(0, rc.y + rc.height - bandY);
		int centerWidth = Math.min(dView.commonScrollableWidth(), rc.width);
		int areasWidth = rc.width - centerWidth;

		Set<Role> roles = dView.roles();
		Map<Role, Rectangle> rcAreas = new EnumMap<>(Role.class);
		int roleIx = 0;
		for (Role role : roles) {
			int x = rc.x + areasWidth * roleIx / roles.size();
			int nextX = rc.x + areasWidth * (roleIx + 1) / roles.size();
			rcAreas.put(role, new Rectangle(x, bandY, nextX - x, bandHeight));
			roleIx++;
		}

		int offset = Math.min(dView.commonScrollBarVerticalOffset(), bandHeight);
		layoutCenter(dView.center(), new Rectangle(rc.x + areasWidth, bandY + offset, centerWidth, bandHeight - offset));
		layoutContentAreas(rcAreas);
		layoutUriChoosers(rcAreas, bandY - chooserHeight, chooserHeight);
	}

	/**
	 * Places the centre: the bird's-eye ruler and the shared scroll bar.
	 */
	protected void layoutCenter(Control center, Rectangle rect) {
		center.setVisible(rect.width > 0 && rect.height > 0);
		center.setBounds(rect);
	}

	/**
	 * Places the content areas; those of roles without a rectangle (or an empty one) are hidden.
	 */
	protected void layoutContentAreas(Map<Role, Rectangle> rcAreas) {
		for (Role role : Role.values()) {
			ContentArea area = dView.contentArea(role);
			if (area == null)
				continue;
			Rectangle rect = rcAreas.get(role);
			boolean visible = rect != null && rect.width > 0;
			if (visible)
				area.setBounds(rect);
			area.setVisible(visible);
		}
	}

	/**
	 * Places each role's chooser above its content area.
	 */
	private void layoutUriChoosers(Map<Role, Rectangle> rcAreas, int y, int height) {
		UriChooserBoss uriBoss = dView.uriChooserBoss();
		if (uriBoss == null)
			return;
		for (Role role : Role.values()) {
			UriChooser chooser = uriBoss.uriChooser(role);
			if (chooser == null)
				continue;
			Rectangle rect = rcAreas.get(role);
			boolean visible = rect != null && rect.width > 0 && height > 0;
			if (visible)
				chooser.setBounds(rect.x, y, rect.width, height);
			chooser.setVisible(visible);
		}
	}

	/**
	 * @return the height of the control, 0 when it is hidden or left out of its grid layout
	 */
	protected int layoutParticipatingHeight(Control control, int width) {
		if (control == null || control.isDisposed() || !control.getVisible())
			return 0;
		Object data = control.getLayoutData();
		if (data instanceof GridData && ((GridData)data).exclude)
			return 0;
		return control.computeSize(width, -1).y;
	}

	/**
	 * @return the height of the dashboard's panels and the side choosers below them
	 */
	protected int computeDashboardHeight(Dashboard dashboard, int clientWidth) {
		int height = 0;
		for (Dashboard.Panel panel : Dashboard.Panel.values())
			if (dashboard.hasPanel(panel))
				height += layoutParticipatingHeight(dashboard.getPanel(panel), clientWidth);
		height += dView.computeUriChooserHeight();
		return height;
	}
}
