/*
 * Lays out the structure delta view, adding to the inherited layout a dashboard height and a mode
 * for when the orientation has bit 0x200 set. In that mode the center control is hidden and the
 * REF content area is widened across the other roles' areas before the inherited layout places
 * them.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.script.Role;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.Dashboard;
import com.garmedor.ui.DeltaViewLayout;

import java.util.Map;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

public class StructViewLayout extends DeltaViewLayout {

	public StructViewLayout(StructDeltaView owner) {
		super(owner);
	}

	/**
	 * Sums the heights of whichever workflow, header and center panels exist at the given width,
	 * then adds the URI chooser height.
	 */
	protected int computeDashboardHeight(Dashboard dashboard, int clientWidth) {
		int height = 0;
		if (dashboard.hasPanel(Dashboard.Panel.WORKFLOW))
			height += layoutParticipatingHeight(dashboard.getPanel(Dashboard.Panel.WORKFLOW), clientWidth);
		if (dashboard.hasPanel(Dashboard.Panel.HEADER))
			height += dashboard.getPanel(Dashboard.Panel.HEADER).computeSize(clientWidth, -1).y;
		if (dashboard.hasPanel(Dashboard.Panel.CENTER))
			height += dashboard.getPanel(Dashboard.Panel.CENTER).computeSize(clientWidth, -1).y;
		height += dView.computeUriChooserHeight();
		return height;
	}

	@Override
	protected void layoutCenter(Control center, Rectangle rect) {
		int orientation = dView.getOrientation();
		if ((orientation & 0x200) == 0x200) {
			// the center is hidden, so consume width = 0
			center.setVisible(false);
		} else {
			super.layoutCenter(center, rect);
		}
	}

	@Override
	protected void layoutContentAreas(Map<Role, Rectangle> rcAreas) {
		int orientation = dView.getOrientation();
		if ((orientation & 0x200) == 0x200) {
			Rectangle rcArea0 = rcAreas.get(Role.REF);
			Rectangle rcArea1 = rcAreas.get(Role.ONE);
			Rectangle rcArea2 = rcAreas.get(Role.TWO);
			if (!dView.isThreeWay()) {
				// Two-way: REF stretches from its own x to ONE's right edge, e.g. REF at x 0 and
				// ONE at x 110 with width 100 give REF width 210.
				rcArea0.width = rcArea1.x + rcArea1.width - rcArea0.x;
			} else {
				// Three-way: REF starts at ONE's x and ends at TWO's right edge.
				rcArea0.x = rcArea1.x;
				rcArea0.width = rcArea2.x + rcArea2.width - rcArea0.x;
			}
			rcArea1.width = 0; // TODO: REF may need the height of TWO as
			// well
			if (orientation == 0x200) {
				rcArea2.width = 0;
			}
		}
		super.layoutContentAreas(rcAreas);
	}

}
