package com.garmedor.structure.ui.actions;

import com.garmedor.IDiffModel;
import com.garmedor.IDiffNode;
import com.garmedor.IStructElement;
import com.garmedor.resources.IResource;
import com.garmedor.structure.DiffModel;
import com.garmedor.structure.ui.StructDiffView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * An action that begins a comparison for the selected elements.
 * 
 * @see IAction
 */
public class CompareSelectedAction extends StructAction {

  
  /**
   * Creates a new <code>CompareSelectedAction</code>.
   * @param structDiffViewer The viewer the action will apply to.
   * @param bundle The resource to be used by the action for its image and tool tip.
   */
  public CompareSelectedAction(StructDiffView structDiffViewer, ResourceBundle bundle) {
    super(structDiffViewer, bundle);
    setId("com.garmedor.structure.compareSelected");
  }
  
  /**
   * Refreshes the file info of the selected nodes' elements and updates the nodes.
   */
  @Override
  public void run() {
    IDiffModel diffModel = structView().diffModel();

    List<IDiffNode> selNodes = diffModel.getSelectedNodes();
    // With nothing selected the action does nothing.
    if(selNodes.isEmpty()) return;

    DiffModel.removeDescendants(new HashSet<IDiffNode>(selNodes));

    for(IDiffNode diffNode : selNodes) {
      IStructElement[] elements = diffNode.getElements();
      for (IStructElement elem : elements) {
        // Only resource elements refresh their file info. Other elements are passed on unchanged.
        if(elem instanceof IResource){
          ((IResource)elem).updateFileInfo();
        }
      }

      // Every element of the node is reported as changed, so the node is re-evaluated against all
      // of its sides.
      Set<IStructElement> changes = new HashSet<IStructElement>(elements.length);
      changes.addAll(Arrays.asList(elements));
      diffNode.update(changes, true);
      
    }

  }

}
