/*
 * Shows a flat list of merge operations as a tree whose structure is rebuilt by climbing from each
 * operation through parent operations and diff nodes up to one shared root. setMergeOps stores the
 * operations as an Object[]; initializeFromModel hands them to the viewer and expands every level,
 * and it runs both from setMergeOps and from createContents, so the input is shown whether it is
 * set before or after the dialog opens. The label provider maps each operation type to a role that
 * picks the node's text and icon, and adds an overlay icon for copy, delete or merge. The initial
 * width comes from measuring the title and message so the message wraps into at most two lines.
 */
package com.garmedor.structure.internal.ui.dialogs;

import com.garmedor.IStructElement;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.MergeNonConflictingOp;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;
import com.garmedor.structure.DiffNode;
import com.garmedor.structure.Msg;
import com.garmedor.structure.StructDiffModel;
import com.garmedor.structure.internal.StructContextId;
import com.garmedor.structure.ui.DiffViewLabelProvider;
import com.garmedor.ui.UIUtil;
import com.norvabex.StringUtil;
import com.norvabex.util.Const;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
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
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MergeNonConflictsDialog extends TitleAreaDialog
{
  /**
   * Inverts child-to-parent links into a parent-to-children map, because the viewer navigates
   * top-down while the input only knows each element's parent.
   */
  private static class MergeNonConflictsContentProvider implements ITreeContentProvider
  {
    /**
     * This is an inverted model, which is based on the input model.
     */
    private Map<Object, List<Object>> children;

    /**
     * Root of the inverted model.
     */
    private Object root;

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose()
    {
      // Clearing both fields makes the next getElements rebuild the map from scratch.
      children = null;

      root = null;
    }

    private void ensureModel(Object inputElement)
    {
      // The map is built once per input and reused until dispose or inputChanged clears it.
      if (root != null && children != null) {
        return;
      }

      root = null;
      children = new HashMap<Object, List<Object>>();

      // traverse up to find the root element and build the map
      for (Object element : (Object[]) inputElement) {
        Object parent;
        while ((parent = getParent(element)) != null) {
          List<Object> childList = children.get(parent);
          if (childList == null) {
            children.put(parent, childList = new ArrayList<Object>());
          }
          if (!childList.contains(element)) {
            childList.add(element);
          }
          element = parent;
        }
        if (root == null) {
          root = element;
        }
        else if (!root.equals(element)) {
          // Every input element has to end at the same root, compared with equals; a second root
          // throws.
          throw new IllegalArgumentException("input"); //$NON-NLS-1$
        }
      }
      // An empty input array leaves root null and also throws.
      if (root == null) {
        throw new IllegalArgumentException("input"); //$NON-NLS-1$
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] getChildren(Object parentElement)
    {
      // Depends on getElements having built the map; elements with no entry, such as the
      // operations themselves, get an empty array instead of null.
      List<Object> childList = children.get(parentElement);

      return childList != null ? childList.toArray() : Const.EMPTY_OBJECT_ARRAY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] getElements(Object inputElement)
    {
      ensureModel(inputElement);

      return new Object[] { root };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getParent(Object element)
    {
      // A diff node uses its tree parent. An operation uses its parent operation, or at the top of
      // that chain the parent of its node, so it sits at the same level as its node rather than
      // below it. Any other type returns null and so counts as a root.
      if (element instanceof DiffNode) {
        return ((IDiffNode) element).getParent();
      }

      if (element instanceof MergeNonConflictingOp) {
        MergeNonConflictingOp op = (MergeNonConflictingOp) element;

        MergeNonConflictingOp parent = op.getParent();
        if (parent != null) {
          return parent;
        }

        return getParent(op.getNode());
      }

      return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasChildren(Object element)
    {
      // Answered from the map alone, so it is meaningful only after getElements has run for the
      // current input.
      List<Object> childList = children.get(element);
      return childList != null && !childList.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
      // Dropping the cached map forces the next getElements call to rebuild it for the new input.
      dispose();
    }
  }

  /**
   * Owns only the overlay copies it creates and disposes them in dispose; base images come from
   * the nodes and overlays from ImageCache.
   */
  private static class MergeNonConflictsLabelProvider implements ILabelProvider
  {
    /**
     * Decorated images created by this provider, keyed by base image and overlay.
     */
    private final Map<List<Image>, Image> overlayImages = new HashMap<List<Image>, Image>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener(ILabelProviderListener listener)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose()
    {
      for (Image i : overlayImages.values()) {
        i.dispose();
      }
      overlayImages.clear();
    }

    /**
     * Computes the image of the operation's node, decorated with an overlay for the operation type.
     */
    private Image getImage(MergeNonConflictingOp op)
    {
      // The role depends on the operation type, e.g. a copy shows the source side's image; if that
      // yields no image, no overlay is drawn.
      Role role = getRole(op);
      Image image = getImage(role, op.getNode());
      if (image != null) {
        Image overlay = getOverlay(op);
        if (overlay != null) {
          // Keying on the (base, overlay) pair creates each combination once and reuses it for
          // every row that needs it.
          List<Image> key = Arrays.asList(image, overlay);
          Image copy = overlayImages.get(key);
          if (copy == null) {
            copy = image.createOverlayCopy(overlay, SWT.BOTTOM | SWT.RIGHT, 0.6, 0.9);
            overlayImages.put(key, copy);
          }
          image = copy;
        }
      }
      return image;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image getImage(Object element)
    {
      if (element instanceof DiffNode) {
        // A null role makes getImage fall back through the roles, as for any plain node.
        return getImage(null, (DiffNode) element);
      }
      if (element instanceof MergeNonConflictingOp) {
        return getImage((MergeNonConflictingOp) element);
      }
      return null;
    }

    private Image getImage(Role role, IDiffNode node)
    {
      if (role != null) {
        return node.image(role);
      }

      // The root node uses REF only; other nodes take the first role in Role.values() order that
      // has an image.
      if (node.getParent() == null) {
        return getImage(Role.REF, node);
      }

      for (Role r : Role.values()) {
        Image image = getImage(r, node);
        if (image != null) {
          return image;
        }
      }

      return null;
    }

    @SuppressWarnings("nls")
    private Image getOverlay(MergeNonConflictingOp op)
    {
      String key;
      // A copy chooses an add overlay when the destination element is missing and a replace
      // overlay otherwise, with the direction set by whether the source role is ONE; a merge shows
      // the conflict overlay only when the node is a conflict, not a pseudo-conflict, and has
      // conflicts; other types get none.
      switch (op.getType()) {
        case 1: // copy
          // element at the destination side
          IStructElement element = op.getNode().getElement(op.getDestinationRole());

          // display special overlay to indicate node is missing at the destination side,
          // i.e. the copy adds it
          if (StructDiffModel.isMissing(element)) {
            key = op.getSourceRole() == Role.ONE ? ImageConst.ADD_RIGHT_OVR : ImageConst.ADD_LEFT_OVR;
          }
          else {
            key = op.getSourceRole() == Role.ONE ? ImageConst.REPLACE_RIGHT_OVR : ImageConst.REPLACE_LEFT_OVR;
          }
          break;
        case 2: // delete
          key = ImageConst.DELETE_OVR;
          break;
        case 3: // merge
          IDiffNode n = op.getNode();
          if (n.isConflict() && !n.isPseudoConflict() && n.hasConflicts()) {
            key = ImageConst.MERGE_CONFLICTS_OVR;
          }
          else {
            key = ImageConst.MERGE_NON_CONFLICTS_OVR;
          }
          break;
        default:
          key = null;
      }
      return key == null ? null : ImageCache.getImage(key);
    }

    /**
     * Any other type yields null, so text and image fall back exactly as for a plain diff node.
     */
    private Role getRole(MergeNonConflictingOp op)
    {
      Role role;
      switch (op.getType()) {
        case 1:
          // copy overrides node element at destination side
          role = op.getSourceRole();
          break;
        case 2:
          // remove node element from destination
          role = op.getDestinationRole();
          break;
        case 3:
          role = Role.REF;
          break;
        default:
          role = null;
      }
      return role;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getText(Object element)
    {
      if (element instanceof DiffNode) {
        return getText(null, (DiffNode) element);
      }

      if (element instanceof MergeNonConflictingOp) {
        MergeNonConflictingOp op = (MergeNonConflictingOp) element;
        return getText(getRole(op), op.getNode());
      }

      return "";
    }

    private String getText(Role role, IDiffNode node)
    {
      if (role != null) {
        return DiffViewLabelProvider.getText(role, node);
      }

      // Same fallback as for images: the root uses REF, other nodes take the first role with
      // non-empty text, and the result is "" if none has any.
      if (node.getParent() == null) {
        return getText(Role.REF, node);
      }

      for (Role r : Role.values()) {
        String text = getText(r, node);
        if (!StringUtil.isEmpty(text)) {
          return text;
        }
      }
      return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLabelProperty(Object element, String property)
    {
      // Labels do not depend on element properties, so property changes never require a label
      // refresh.
      return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeListener(ILabelProviderListener listener)
    {
    }
  }

  /**
   * Pixel floor for the initial size; getInitialSize keeps the height fixed at this value.
   */
  private static final int DEFAULT_HEIGHT = 360;

  private static final int DEFAULT_WIDTH = 480;

  /**
   * Pixel gap between the title image and the message, added to the measured message width.
   */
  private static final int H_GAP_IMAGE = 5;

  /**
   * Upper bound on the number of lines the measured message may wrap into.
   */
  private static final int MESSAGE_LINE_COUNT = 2;

  /**
   * Pixels added to the trial message width on each step of the wrap search.
   */
  private static final int MESSAGE_WIDTH_INCREMENT = 10;

  /**
   * Input for the tree view.
   */
  private Object[]                  operations;

  /**
   * Cached shell trim.
   */
  private int shellTrimWidth;

  /**
   * Cached width of the title area.
   */
  private int                       titleAreaWidth;

  /**
   * Created in createDialogArea; until then initializeFromModel does nothing.
   */
  private TreeViewer                treeViewer;

  public MergeNonConflictsDialog(Shell parentShell)
  {
    super(parentShell);
    // Adds resizing to the inherited shell style so the tree can be enlarged.
    setShellStyle(getShellStyle() | SWT.RESIZE);
  }

  private void calculateTitleAreaSize(Composite parent, String title, String message)
  {
    int titleExtent = 0;
    int messageExtent = 0;
    // The GC and the TextLayout are OS resources, each disposed in finally even if measuring
    // fails.
    GC gc = new GC(parent);
    try {
      if (!StringUtil.isEmpty(title)) {
        gc.setFont(JFaceResources.getBannerFont());
        titleExtent = gc.textExtent(title).x;
      }
      if (!StringUtil.isEmpty(message)) {
        Font font = JFaceResources.getDialogFont();
        gc.setFont(font);
        int messageWidth = gc.textExtent(message).x;
        // for a single line message, find a width which wraps it into at most 2 lines
        TextLayout l = new TextLayout(parent.getDisplay());
        try {
          l.setFont(font);
          l.setText(message);
          // Without a width set, the layout breaks only at explicit line breaks, so only a message
          // that is one line as written is narrowed; other messages leave messageExtent at zero.
          if (l.getLineCount() < MESSAGE_LINE_COUNT) {
            // make sure the message will fit within the given number of lines
            messageExtent = (int) Math.ceil(messageWidth / 2.0);
            messageExtent = Math.max(messageExtent, titleExtent);
            while (messageExtent < messageWidth) {
              l.setWidth(messageExtent);
              if (l.getLineCount() <= MESSAGE_LINE_COUNT)
                break;
              messageExtent += MESSAGE_WIDTH_INCREMENT;
            }
          }
        }
        finally {
          l.dispose();
        }
      }
    }
    finally {
      gc.dispose();
    }

    // Fit the message into the space to the right of the image.
    titleAreaWidth = convertHorizontalDLUsToPixels(4)
      + Math.max(titleExtent, H_GAP_IMAGE + messageExtent)
      + getTitleImageLabel().computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
  }

  /* (non-Javadoc)
   * Method declared on Dialog.
   */
  @Override
  protected void configureShell(Shell shell)
  {
    super.configureShell(shell);

    UIUtil.setHelpContextId(shell, StructContextId.MERGE_NON_CONFLICTS_DIALOG);

    shell.setText(Msg.MergeNonConflictsDlg_title);

    // Calculate the trims
    Rectangle r = shell.computeTrim(0, 0, 0, 0);
    // computeTrim on a zero-sized client area gives the width taken by borders alone, which
    // getInitialSize adds to the title area width.
    shellTrimWidth = r.width;
  }

  /* (non-Javadoc)
   * Method declared on Dialog.
   */
  @Override
  protected Control createContents(Composite parent)
  {
    // The superclass builds the dialog area and the viewer, so the model can only be loaded after
    // this call.
    Control contents = super.createContents(parent);

    // Initialize from the model
    initializeFromModel();

    return contents;
  }

  /* (non-Javadoc)
   * Method declared on Dialog.
   */
  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite dialogArea = (Composite) super.createDialogArea(parent);

    final String title = Msg.MergeNonConflictsDlg_subtitle;
    setTitle(title);

    // Set the default message
    final String message = Msg.MergeNonConflictsDlg_msg;
    setMessage(message);

    GridLayout layout = new GridLayout();
    layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
    layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);

    Composite treeComposite = new Composite(dialogArea, SWT.NONE);
    treeComposite.setLayout(layout);
    treeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    treeViewer = new TreeViewer(treeComposite);
    treeViewer.setContentProvider(new MergeNonConflictsContentProvider());
    treeViewer.setLabelProvider(new MergeNonConflictsLabelProvider());
    treeViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    applyDialogFont(dialogArea);

    // Cache the optimal width of the title area.
    // This will be used to determine the dialog width.
    calculateTitleAreaSize(parent, title, message);

    return dialogArea;
  }

  /* (non-Javadoc)
   * Method declared on Window.
   */
  @Override
  protected Point getInitialSize()
  {
    // Takes the larger of 480 and title area plus trim; e.g. a 500-pixel title area with 16 pixels
    // of trim gives 516.
    return new Point(Math.max(DEFAULT_WIDTH, titleAreaWidth + shellTrimWidth), DEFAULT_HEIGHT);
  }

  private void initializeFromModel()
  {
    if (treeViewer != null) {
      // setInput passes the new input to the content provider, which drops its cached map, so the
      // getElements call below rebuilds the tree.
      treeViewer.setInput(operations);
      ITreeContentProvider p = (ITreeContentProvider) treeViewer.getContentProvider();
      // Expands every level, starting from the single root.
      setExpanded(p.getElements(operations), p);
    }
  }

  private void setExpanded(Object[] elements, ITreeContentProvider p)
  {
    for (int i = 0; i < elements.length; i++) {
      Object element = elements[i];
      treeViewer.setExpandedState(element, true);
      Object[] children = p.getChildren(element);
      // Recurses only into elements that have children in the map, so leaf operations end the
      // descent.
      if (children != null && children.length > 0) {
        setExpanded(children, p);
      }
    }
  }

  /**
   * @param mergeOps are the operations, which shall be displayed in the model.
   */
  public void setMergeOps(List<MergeNonConflictingOp> mergeOps)
  {
    // toArray gives the Object[] that the content provider casts its input to.
    this.operations = mergeOps.toArray();

    initializeFromModel();
  }
}
