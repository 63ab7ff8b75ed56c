/*
 * Check-box action that shows or hides one tree column of a structure delta view. Its id and texts
 * come from the column's StructProperty, and each toggle resizes the columns and saves application
 * state.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.App;
import com.garmedor.StructProperty;
import com.garmedor.structure.ui.ColumnType;
import com.garmedor.structure.ui.StructDeltaView;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;

public class ToggleTreeColumnAction extends StructAction {
	private ColumnType colType;

	public ToggleTreeColumnAction(StructDeltaView sdView, ResourceBundle bundle, ColumnType colType) {
		super(sdView, bundle, IAction.AS_CHECK_BOX);
		this.colType = colType;
		StructProperty structProp = colType.structProperty();
		setId(structProp.actionId());
		String name = structProp.displayName();
		// The bundle's label, tooltip and description are templates with one placeholder filled in
		// for each column.
		setText(NLS.bind(getText(), structProp));
		setToolTipText(NLS.bind(getToolTipText(), name));
		setDescription(NLS.bind(getDescription(), name));
		setChecked(colType.isVisible());
	}
	@Override
	public void run() {
		// Flips the column's own visibility rather than reading the check state; the view's
		// columns are then resized and the application state saved so the change is stored.
		colType.setVisible(!colType.isVisible());
		structView().resizeColumns();
		App.instance().stateBoss().saveState();
	}
	@Override
	public void update() {
		// checked state is kept by the action itself
	}
}
