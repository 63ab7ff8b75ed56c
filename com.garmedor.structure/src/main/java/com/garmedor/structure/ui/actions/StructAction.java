/*
 * Base for actions bound to one structure delta view: it keeps a non-null view reference and
 * reaches the view's delta model through it for selection and root lookups. Subclasses override
 * update for their own enable rules; the default enables the action only while the model holds
 * content. The constructors funnel into three super constructors that differ by licensing
 * argument: none, an edition set, or a capability.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.Addon;
import com.garmedor.Capability;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.structure.internal.StructPlugin;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.actions.LicensedAction;
import com.norvabex.util.IDisposable;

import java.util.EnumSet;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.texteditor.IUpdate;

public abstract class StructAction extends LicensedAction implements IDisposable, IUpdate {
	/**
	 * Set once by a constructor and never null afterwards, because every constructor that assigns
	 * it throws NullPointerException naming sdView when given null.
	 */
	private StructDeltaView sdView;
	/**
	 * Creates a new action.
	 *
	 * @param sdView the structure view
	 * @param pluginId the plugin id
	 * @param bundle the resource bundle
	 */
	public StructAction(StructDeltaView sdView, String pluginId, ResourceBundle bundle, String prefix, int style) {
		// Only this constructor passes its own plugin id; the other constructors use
		// StructPlugin's id.
		super(pluginId, bundle, prefix, style);
		if (sdView == null) {
			throw new NullPointerException("sdView"); //$NON-NLS-1$
		}
		this.sdView = sdView;
	}
	public StructAction(StructDeltaView sdView, ResourceBundle bundle) {
		this(sdView, bundle, null);
	}
	public StructAction(StructDeltaView sdView, ResourceBundle bundle, int style) {
		this(sdView, bundle, null, style);
	}
	public StructAction(StructDeltaView sdView, ResourceBundle bundle, String prefix) {
		this(sdView, bundle, prefix, IAction.AS_PUSH_BUTTON);
	}
	public StructAction(StructDeltaView sdView, ResourceBundle bundle, String prefix, int style) {
		// An empty edition set is the licensing default for the shorter constructors.
		this(sdView, bundle, prefix, style, EnumSet.noneOf(Addon.Edition.class));
	}
	public StructAction(StructDeltaView sdView, ResourceBundle bundle, String prefix, int style, EnumSet<Addon.Edition> availableIn) {
		super(StructPlugin.getPluginId(), bundle, prefix, style, availableIn);
		if (sdView == null) {
			throw new NullPointerException("sdView"); //$NON-NLS-1$
		}
		this.sdView = sdView;
	}
	public StructAction(StructDeltaView sdView, ResourceBundle bundle, String prefix, int style, Capability capability) {
		super(StructPlugin.getPluginId(), bundle, prefix, style, capability);
		if (sdView == null) {
			throw new NullPointerException("sdView"); //$NON-NLS-1$
		}
		this.sdView = sdView;
	}
	public IStructDeltaModel deltaModel() {
		return sdView.deltaModel();
	}
	@Override
	public void dispose() {
		// do nothing
	}
	/**
	 * Picks the node a structure operation starts from: the model root when root is true or
	 * nothing is selected, otherwise the last selected node, lifted to its parent when it is not a
	 * structure node. For example, with a file node selected last, its containing node is
	 * returned.
	 */
	protected IDiffNode getTopNode(boolean root) {
		IStructDeltaModel sdModel = deltaModel();
		IDiffNode topNode = sdModel.getRoot();
		if (root) {
			return topNode;
		}
		List<IDiffNode> nodes = sdModel.getSelected();
		if (!nodes.isEmpty()) {
			topNode = nodes.get(nodes.size() - 1);
			if (!topNode.isStructure()) {
				topNode = topNode.getParent();
			}
		}
		return topNode;	
	}
	public List<IDiffNode> selectedNodes() {
		return sdView.deltaModel().getSelected();
	}
	public StructDeltaView structView() {
		return sdView;
	}
	@Override
	public void update() {
		IDeltaModel dModel = deltaModel();
		// Disabled when there is no model or the model is empty.
		setEnabled((dModel != null) ? !dModel.isEmpty() : false);
	}
}
