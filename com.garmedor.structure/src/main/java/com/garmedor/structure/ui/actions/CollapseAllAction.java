/*
 * Collapses every node of the structure view's delta model in one pass and keeps the action's
 * enabled state in step with the view's comparison. A listener on the view calls update when the
 * input document changes, when a comparison starts and when it finishes. update then disables the
 * action while that input is still working. dispose releases the listener before the superclass
 * cleanup.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.DiffDocListener;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IStructDiffModel;
import com.garmedor.structure.StructDiffModel;
import com.garmedor.structure.ui.StructDiffView;
import com.garmedor.ui.DiffView;

import java.util.ResourceBundle;

/**
 * Collapses all nodes of the structure view's model
 */
public class CollapseAllAction extends StructAction {

   private final DiffDocListener onDiffDoc;

   public CollapseAllAction(StructDiffView structView, ResourceBundle resources) {
      super(structView, resources);

      setId("com.garmedor.structure.collapseAll");

      // Each of the three events triggers the same update, so the enabled state is rechecked
      // whenever the input or its working flag may have changed.
      onDiffDoc = new DiffDocListener(structView()) {

         @Override
         protected void diffDocChanged(IDiffDoc oldDoc, IDiffDoc newDoc) {
            CollapseAllAction.this.update();
         }

         @Override
         protected void comparing() {
            CollapseAllAction.this.update();
         }

         @Override
         protected void done() {
            CollapseAllAction.this.update();
         }
      };
   }

   /*
    * @see com.garmedor.structure.ui.actions.StructAction#dispose()
    */
   @Override
   public void dispose() {
      try {
         // The finally makes the superclass dispose run even if releasing the listener throws.
         onDiffDoc.dispose();
      } finally {
         super.dispose();
      }
   }

   /**
    * Runs the action
    */
   @Override
   public void run() {
      IStructDiffModel model = structView().deltaModel();
      try {
         // Updates are off while the whole tree collapses, so the model does not refresh per node;
         // the finally turns them back on even if collapsing throws.
         model.enableUpdate(false);
         StructDiffModel.setExpanded(model.getRoot(), false);
      } finally {
         model.enableUpdate(true);
      }
   }

   /**
    * Disables the action while the view's input is still being compared
    */
   @Override
   public void update() {
      super.update();
      // This check only narrows what the superclass decided and never enables the action itself.
      if (isEnabled()) {
         DiffView view = structView();
         if (view != null) {
            IDiffDoc doc = view.getInput();
            if (doc != null && doc.isWorking()) {
               setEnabled(false);
            }
         }
      }
   }

}
