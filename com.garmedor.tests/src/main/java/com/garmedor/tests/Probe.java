package com.garmedor.tests;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import com.garmedor.Relation;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.structure.ui.DeltaViewLabelProvider;

/**
 * Looks at a comparison as its user sees it: the names of nodes, the controls of the view's tool
 * bar. Call on the UI thread.
 */
final class Probe {

	private Probe() {
	}

	/** The name of each node, from its first side that has one. */
	static List<String> names(List<IDiffNode> nodes) {
		List<String> names = new ArrayList<>();
		for (IDiffNode node : nodes) {
			for (Role role : Relation.roles(node.model().isThreeWay())) {
				String name = DeltaViewLabelProvider.getText(role, node);
				if (!name.isEmpty()) {
					names.add(name);
					break;
				}
			}
		}
		return names;
	}

	/** The tool bar item that shows the action (by its label), null when none does. */
	static ToolItem toolItem(Control control, IAction action) {
		if (control instanceof ToolBar bar) {
			for (ToolItem item : bar.getItems()) {
				if (item.getText().equals(LegacyActionTools.removeMnemonics(action.getText()))) {
					return item;
				}
			}
		}
		if (control instanceof Composite parent) {
			for (Control child : parent.getChildren()) {
				ToolItem item = toolItem(child, action);
				if (item != null) {
					return item;
				}
			}
		}
		return null;
	}

	/** The search field of the view's tool bar. */
	static Text searchField(Control control) {
		if (control instanceof Text text && (text.getStyle() & SWT.SEARCH) != 0) {
			return text;
		}
		if (control instanceof Composite parent) {
			for (Control child : parent.getChildren()) {
				Text text = searchField(child);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	/** Waits until the view's rows (the model's published viewable list) are the named ones. */
	static void rowsAre(FolderDeltaView view, List<String> expected) {
		List<?>[] last = new List<?>[1];
		try {
			TestSupport.waitUntil("rows " + expected, () -> expected.equals(
					last[0] = TestSupport.ui(() -> names(view.deltaModel().getViewableSnapshot()))));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", rows are " + last[0], e);
		}
	}
}
