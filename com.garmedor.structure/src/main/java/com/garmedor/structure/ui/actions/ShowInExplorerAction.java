package com.garmedor.structure.ui.actions;

import com.garmedor.GarmeDorImages;
import com.garmedor.IMergeTreeNode;
import com.garmedor.IStructure;
import com.garmedor.IStructureElement;
import com.garmedor.ImageConstants;
import com.garmedor.Role;
import com.garmedor.resources.IResource;
import com.garmedor.structure.ui.StructureMergeViewer;
import com.garmedor.ui.UIMessages;
import com.norvabex.util.OSHelper;

import java.util.ResourceBundle;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.program.Program;

/**
 * Opens a file browser window on the file or folder that is selected in the structure viewer.
 */
@SuppressWarnings("nls")
public class ShowInExplorerAction extends StructureMergeAction {
    /**
     * Find the uniquely selected file or folder for the given role, or <code>null</code> if no such single element is
     * selected.
     */
    private static IResource findInSelection(IStructuredSelection selection, Role role) {
        // A selection of more than one node yields null even if every element is a resource.
        if (selection.size() == 1) {
            // Every selected element is cast to IMergeTreeNode; any other element type raises
            // ClassCastException.
            IMergeTreeNode mergeTreeNode = (IMergeTreeNode) selection.getFirstElement();
            IStructureElement element = mergeTreeNode.getElement(role);
            if (element instanceof IResource) {
                return (IResource) element;
            }
        }
        return null;
    }

    /**
     * Find the file or folder selected in the viewer, preferring the focused role, or <code>null</code> if none is
     * found. The ancestor is only looked at in a three-way comparison.
     */
    private static IResource findResource(StructureMergeViewer viewer) {
        IStructuredSelection selection = viewer.getSelection();
        Role role = viewer.getFocusRole();
        if (role != null) {
            IResource resource = findInSelection(selection, role);
            if (resource != null) {
                return resource;
            }
        }
        // The ancestor side is searched only in a three-way comparison.
        boolean allowAncestor = viewer.isThreeWay();
        for (Role r : Role.values()) {
            if (allowAncestor || r != Role.ANCESTOR) {
                IResource resource = findInSelection(selection, r);
                if (resource != null) {
                    return resource;
                }
            }
        }
        return null;
    }

    /**
     * Create an instance.
     */
    public ShowInExplorerAction(StructureMergeViewer mergeViewer, ResourceBundle bundle) {
        super(mergeViewer, bundle);

        ResourceBundle keyBundle = UIMessages.getBundleForConstructedKeys();

        // Keys carry an OS-specific suffix. The bundle needs a key for each suffix, or getString
        // throws MissingResourceException.
        setText(keyBundle.getString("ShowInExplorerAction.label." + OSHelper.getResourceSuffix()));
        setToolTipText(keyBundle.getString("ShowInExplorerAction.tooltip." + OSHelper.getResourceSuffix()));
        setImageDescriptor(GarmeDorImages.getImageDescriptor(ImageConstants.SHOW_IN_EXPLORER));
        setDisabledImageDescriptor(GarmeDorImages.getImageDescriptor(ImageConstants.SHOW_IN_EXPLORER_DL));
        setId("showInExplorer"); //$NON-NLS-1$
    }

    /**
     * Opens the selected folder, or the folder containing the selected file, with the system program.
     */
    public void run() {
        IResource element = findResource(getViewer());
        // A structure is opened itself; any other resource opens its parent.
        IResource folder = element instanceof IStructure ? element : (IResource) element.getParent();
        if (folder != null) {
            Program.launch(folder.getUri());
        }
    }

    public void update() {
        // Enabled exactly when run would find a resource.
        setEnabled(findResource(getViewer()) != null);
    }
}
