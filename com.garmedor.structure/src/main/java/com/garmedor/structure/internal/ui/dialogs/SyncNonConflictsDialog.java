package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.SyncOpInfo;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;
import com.garmedor.structure.DiffNode;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.StructContextId;
import com.garmedor.structure.ui.DeltaViewLabelProvider;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.TitleAreaDialogEx;
import com.norvabex.StringUtil;
import com.norvabex.util.Const;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog that allows the user to see what items will be merged in "merge non-conflicts" mode.
 */
public class SyncNonConflictsDialog extends TitleAreaDialogEx {
   /** The content provider for the merge non-conflicts tree viewer. */
   private static class MergeNonConflictsContentProvider implements ITreeContentProvider {
      /** The valid children retrievable by parent. */
      private Map<Object, List<Object>> children;
      /** The root of the tree. */
      private Object root;

      @Override
      public void dispose() {
         children = null;
         root = null;
      }

      /** Ensures the model represents the input. */
      private void ensureModel(Object input) {
         if (root == null || children == null) {
            root = null;
            children = new HashMap<Object, List<Object>>();
            Object[] ops = (Object[]) input;
            for (Object object : ops) {
               Object element = object;
               Object parent;
               while ((parent = getParent(element)) != null) {
                  List<Object> list = children.get(parent);
                  if (list == null) {
                     list = new ArrayList<Object>();
                     children.put(parent, list);
                  }
                  // Operations sharing ancestors walk the same chain, so each child is listed only
                  // once per parent.
                  if (!list.contains(element)) {
                     list.add(element);
                  }
                  element = parent;
               }
               if (root == null) {
                  root = element;
               } else if (!root.equals(element)) {
                  throw new IllegalArgumentException("input");
               }
            }
            if (root == null) {
               throw new IllegalArgumentException("input");
            }
         }
      }

      /**
       * Depends on the map that getElements builds, so getElements must be called first.
       */
      @Override
      public Object[] getChildren(Object parentElement) {
         List<Object> childList = children.get(parentElement);
         if (childList != null) {
            return childList.toArray();
         }
         return Const.EMPTY_OBJECT_ARRAY;
      }

      @Override
      public Object[] getElements(Object inputElement) {
         ensureModel(inputElement);
         return new Object[] { root };
      }

      /**
       * An operation with no explicit parent is placed under its node's parent. Any other type
       * returns null, which ends the walk in ensureModel.
       */
      @Override
      public Object getParent(Object element) {
         if (element instanceof DiffNode) {
            DiffNode dNode = (DiffNode) element;
            return dNode.getParent();
         } else if (element instanceof SyncOpInfo) {
            SyncOpInfo mergeOp = (SyncOpInfo) element;
            Object parent = mergeOp.parent();
            if (parent != null) {
               return parent;
            } else {
               return getParent(mergeOp.node());
            }
         }
         return null;
      }

      @Override
      public boolean hasChildren(Object element) {
         List<Object> childList = children.get(element);
         if (childList != null && !childList.isEmpty()) {
            return true;
         }
         return false;
      }

      @Override
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
         // Clears the cached tree so it is rebuilt from the new input.
         dispose();
      }
   }

   /** The label provider for the merge non-conflicts tree viewer. */
   private static class MergeNonConflictsLabelProvider implements ILabelProvider {
      /** The images with an operation overlay, disposed with the provider. */
      private final ResourceManager images = new LocalResourceManager(JFaceResources.getResources());

      @Override
      public void addListener(ILabelProviderListener listener) {
         // This label provider ignores changes in labels.
      }

      @Override
      public void dispose() {
         images.dispose();
      }

      @Override
      public Image getImage(Object element) {
         if (element instanceof DiffNode) {
            return getImage(null, (DiffNode) element);
         } else if (element instanceof SyncOpInfo) {
            return getImage((SyncOpInfo) element);
         }
         return null;
      }

      /**
       * Returns an image for the item represented by the node. The image returned is for the role
       * <i>role</i>.
       * @param role The role for which the image should be returned.
       * @param dNode The node for which the image is to be returned.
       * @return The image for <i>dNode</i> given the role <i>role</i>.
       */
      private Image getImage(Role role, IDiffNode dNode) {
         if (role != null) {
            return dNode.image(role);
         }
         if (dNode.getParent() == null) {
            return getImage(Role.REF, dNode);
         }
         for (Role candidate : Role.values()) {
            Image image = getImage(candidate, dNode);
            if (image != null) {
               return image;
            }
         }
         return null;
      }

      /**
       * Returns an image for a merge operation.
       * @return The image to use to indicate the operation; or <code>null</code> if no image is
       *         available.
       */
      private Image getImage(SyncOpInfo op) {
         Image image = getImage(getRole(op), op.node());
         Image overlay = (image != null) ? getOverlay(op) : null;
         if (overlay != null) {
            image = images.createImage(new DecorationOverlayIcon(image, ImageDescriptor.createFromImage(overlay),
                  IDecoration.BOTTOM_RIGHT));
         }
         return image;
      }

      /**
       * Returns an image to use as an overlay to indicate the operation type.
       * @param mergeOp The merge operation.
       * @return An image to use as an overlay to indicate the operation type; or
       *         <code>null</code> if no overlay should be rendered for the operation.
       */
      private Image getOverlay(SyncOpInfo mergeOp) {
         String imageUriStr;
         switch (mergeOp.type()) {
            case MERGE:
               IDiffNode dNode = mergeOp.node();
               // Only a real conflict counts here; pseudo-conflicts, and conflicts with no true
               // conflicts, get the non-conflict overlay.
               if (dNode.isConflict() && !dNode.isPseudoConflict() && dNode.hasTrueConflicts()) {
                  imageUriStr = ImageConst.MERGE_CONFLICTS_OVR();
               } else {
                  imageUriStr = ImageConst.MERGE_NON_CONFLICTS_OVR();
               }
               break;
            case ADD:
               if (StructDeltaModel.isNullElement(mergeOp.node().getElement(mergeOp.destination()))) {
                  imageUriStr = (mergeOp.source() == Role.ONE) ? ImageConst.ADD_RIGHT_OVR() : ImageConst.ADD_LEFT_OVR();
               } else {
                  imageUriStr = (mergeOp.source() == Role.ONE) ? ImageConst.REPLACE_RIGHT_OVR() : ImageConst.REPLACE_LEFT_OVR();
               }
               break;
            case DELETE:
               imageUriStr = ImageConst.DELETE_OVR();
               break;
            default:
               imageUriStr = null;
               break;
         }
         return imageUriStr == null ? null : ImageCache.getImage(imageUriStr);
      }

      /**
       * Returns the role to use to retrieve the text and image for the operation.
       * @param mergeOp the operation.
       * @return The role to use to retrieve the text and image for the operation.
       */
      private Role getRole(SyncOpInfo mergeOp) {
         Role role;
         switch (mergeOp.type()) {
            case ADD:
               role = mergeOp.source();
               break;
            case DELETE:
               role = mergeOp.destination();
               break;
            case MERGE:
               role = Role.REF;
               break;
            default:
               role = null;
               break;
         }
         return role;
      }

      @Override
      public String getText(Object element) {
         if (element instanceof DiffNode) {
            return getText(null, (DiffNode) element);
         } else if (element instanceof SyncOpInfo) {
            SyncOpInfo mergeOp = (SyncOpInfo) element;
            return getText(getRole(mergeOp), mergeOp.node());
         }
         return "";
      }

      /**
       * Returns the text for the item represented by the node. The text returned is for the role
       * <i>role</i>.
       * @param role The role for which the text should be returned.
       * @param node The node for which the text is to be returned.
       * @return The text for <i>node</i> given the role <i>role</i>.
       */
      private String getText(Role role, IDiffNode node) {
         if (role != null) {
            return DeltaViewLabelProvider.getText(role, node);
         }
         if (node.getParent() == null) {
            return getText(Role.REF, node);
         }
         String text;
         for (Role candidate : Role.values()) {
            text = getText(candidate, node);
            if (!StringUtil.isEmpty(text)) {
               return text;
            }
         }
         return "";
      }

      @Override
      public boolean isLabelProperty(Object element, String property) {
         // This method is not used here
         return false;
      }

      @Override
      public void removeListener(ILabelProviderListener listener) {
         // This label provider ignores changes in labels.
      }
   }

   /** The default height to use for the dialog when first opened. */
   private static final int DEFAULT_HEIGHT = 360;

   /** The default width to use for the dialog when first opened. */
   private static final int DEFAULT_WIDTH = 480;

   /** The number of pixels to use between the message and the title image. */
   private static final int H_GAP_IMAGE = 5;

   /** The number of lines expected in the title message. */
   private static final int MESSAGE_LINE_COUNT = 2;

   /** The amount to increment the width in pixels when determining the title-area width. */
   private static final int MESSAGE_WIDTH_INCREMENT = 10;

   /** The operations to be performed. */
   private Object[] operations;

   /** The trim width of the shell in pixels. */
   private int shellTrimWidth;

   /**
    * The width in pixels required to display the title area with no line wrapping for the title or
    * message.
    */
   private int titleAreaWidth;

   /** The tree viewer that displays the operations. */
   private TreeViewer treeViewer;

   /**
    * Constructs an instance of <code>SyncNonConflictsDialog</code> as a child of the given parent.
    * @param parentShell the parent shell, or <code>null</code> to create a top-level shell
    */
   public SyncNonConflictsDialog(Shell parentShell) {
      super(parentShell);
   }

   /** Calculates how wide the title area needs to be to accommodate the title and message. */
   private void calculateTitleAreaSize(Composite parent, String title, String message) {
      GC gc = new GC(parent);
      int titleWidth = 0;
      int messageWidth = 0;
      try {
         if (!StringUtil.isEmpty(title)) {
            gc.setFont(JFaceResources.getBannerFont());
            titleWidth = gc.textExtent(title).x;
         }
         if (!StringUtil.isEmpty(message)) {
            Font messageFont = JFaceResources.getDialogFont();
            gc.setFont(messageFont);
            int messageExtentWidth = gc.textExtent(message).x;
            TextLayout textLayout = new TextLayout(parent.getDisplay());
            try {
               textLayout.setFont(messageFont);
               textLayout.setText(message);
               // widen from half the extent until the message fits in the expected line count
               if (textLayout.getLineCount() < MESSAGE_LINE_COUNT) {
                  messageWidth = Math.max((int) Math.ceil(messageExtentWidth / 2d), titleWidth);
                  while (messageWidth < messageExtentWidth) {
                     textLayout.setWidth(messageWidth);
                     if (textLayout.getLineCount() <= MESSAGE_LINE_COUNT) {
                        break;
                     }
                     messageWidth += MESSAGE_WIDTH_INCREMENT;
                  }
               }
            } finally {
               textLayout.dispose();
            }
         }
      } finally {
         gc.dispose();
      }

      // Total width is the spacing, plus the wider of the title and the gap-plus-message, plus the
      // title image width.
      int titleImageWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
      titleImageWidth += Math.max(titleWidth, H_GAP_IMAGE + messageWidth);
      titleImageWidth += getTitleImageLabel().computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
      titleAreaWidth = titleImageWidth;
   }

   @Override
   protected void configureShell(Shell shell) {
      super.configureShell(shell);
      UiUtil.setHelpContextId(shell, StructContextId.SYNC_NON_CONFLICTS_DIALOG);
      shell.setText(StructMsg.SyncNonConflictsDlg_title);
      // The trim is added to titleAreaWidth in getInitialSize so the client area, not the whole
      // shell, fits the title area.
      shellTrimWidth = shell.computeTrim(0, 0, 0, 0).width;
   }

   @Override
   protected Control createContents(Composite parent) {
      // The tree viewer exists only after super.createContents has built the dialog area, so the
      // model is pushed afterwards.
      Control contents = super.createContents(parent);
      initializeFromModel();
      return contents;
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite dialogArea = (Composite) super.createDialogArea(parent);

      String title = StructMsg.SyncNonConflictsDlg_subTitle;
      setTitle(title);

      String message = StructMsg.SyncNonConflictsDlg_msg;
      setMessage(message);

      // Div the area up
      GridLayout layout = new GridLayout();
      layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
      layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
      Composite treeArea = new Composite(dialogArea, SWT.NONE);
      treeArea.setLayout(layout);
      GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
      treeArea.setLayoutData(data);

      // Create the widgets
      treeViewer = new TreeViewer(treeArea);
      treeViewer.setContentProvider(new MergeNonConflictsContentProvider());
      treeViewer.setLabelProvider(new MergeNonConflictsLabelProvider());
      Control tree = treeViewer.getControl();
      tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

      attachWebHelp(dialogArea, UiUtil.HelpContext.DIALOG, "sync-non-conflicts");
      applyDialogFont(dialogArea);

      // Measured after applyDialogFont so the message is measured in the dialog font it is shown
      // in.
      calculateTitleAreaSize(parent, title, message);
      attachWebHelp(dialogArea, UiUtil.HelpContext.DIALOG, "sync-non-conflicts");

      return dialogArea;
   }

   @Override
   protected Point getInitialSize() {
      // JFace calls this after configureShell and createContents, so both measured widths are
      // already set. The width is never below 480 and is widened as the title area requires.
      return new Point(Math.max(DEFAULT_WIDTH, titleAreaWidth + shellTrimWidth), DEFAULT_HEIGHT);
   }

   @Override
   protected int getShellStyle() {
      return super.getShellStyle() | SWT.RESIZE | SWT.SHEET;
   }

   /** Updates the dialog to show the current model. */
   private void initializeFromModel() {
      // Before the dialog is opened there is no viewer yet, so setMergeOps only stores the
      // operations. createContents applies them later.
      if (treeViewer != null) {
         // setInput triggers inputChanged, which clears the cached tree. getElements then rebuilds
         // it from operations.
         treeViewer.setInput(operations);
         ITreeContentProvider contentProvider = (ITreeContentProvider) treeViewer.getContentProvider();
         Object[] topLevelElements = contentProvider.getElements(operations);
         setExpanded(topLevelElements, contentProvider);
      }
   }

   /**
    * Expands the elements so a user doesn't have to expand the tree before seeing the merge
    * operations.
    * @param elements The elements to expand.
    * @param contentProvider The provider of children for the elements.
    */
   private void setExpanded(Object[] elements, ITreeContentProvider contentProvider) {
      // Expands the whole tree recursively, so every operation is visible without clicking. An
      // empty list of children ends the recursion.
      for (int elementIx = 0; elementIx < elements.length; elementIx++) {
         Object element = elements[elementIx];
         treeViewer.setExpandedState(element, true);
         Object[] children = contentProvider.getChildren(element);
         if (children != null && children.length > 0) {
            setExpanded(children, contentProvider);
         }
      }
   }

   /**
    * Sets the operations to be performed.
    * @param mergeOps The operations.
    */
   public void setMergeOps(List<SyncOpInfo> mergeOps) {
      // An empty list makes the content provider throw IllegalArgumentException once the viewer
      // exists.
      operations = mergeOps.toArray();
      initializeFromModel();
   }
}
