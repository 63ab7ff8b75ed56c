package com.garmedor.structure.ui;

import com.garmedor.Capability;
import com.garmedor.DeltaNodeDetail;
import com.garmedor.DiffMethodUtil;
import com.garmedor.IStructElement;
import com.garmedor.IStructPropertyProvider;
import com.garmedor.Relation;
import com.garmedor.StructProperty;
import com.garmedor.differencer.Differencer;
import com.garmedor.interfaces.IColorProvider;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IElement;
import com.garmedor.resources.IResource;
import com.garmedor.script.Comparison;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.ui.IRowInfoProvider;
import com.garmedor.structure.internal.ui.StructViewLabelDecorator;
import com.garmedor.structure.internal.ui.SyncPreview;
import com.garmedor.structure.internal.ui.TreeFilterBoss;
import com.garmedor.structure.internal.ui.treeview.CellDimming;
import com.garmedor.structure.internal.ui.treeview.DeltasCellPainter;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.garmedor.theme.ThemeBoss;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaPart;
import com.norvabex.io.IFileSystem;
import com.norvabex.io.IO;
import com.norvabex.util.IDisposable;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;

/**
 * Supplies text, images, colors, fonts, dimming and tooltips for the rows of one side (role) of a
 * structure delta view. Every row element is an IDiffNode. After dispose the view reference is
 * null.
 */
public class DeltaViewLabelProvider implements ILabelProvider,
    ITableColorProvider, ITableLabelProvider, ITableFontProvider, IRowInfoProvider,
    IDisposable {

    private static final Logger LOG = LoggerFactory.getLogger(DeltaViewLabelProvider.class);

    private final Role role;
    private StructDeltaView sdView;

    private ILabelDecorator decorator;


    /**
     * Helper method
     * @param role role of column / side to get text for
     * @param node {@link IDiffNode} to get text from
     * @return <code>String</code> or empty string, if not found
     */
    public static String getText(Role role, IDiffNode node) {
        IStructElement element = node.getElement(role);
        if (element != null) {
            String text = element.getName();
            // Only a non-empty name of a resource that is a symbolic link gets the link target
            // appended. If the target can't be read, the failure is logged and the plain name is
            // kept.
            if (!text.isEmpty() && (element instanceof IResource) && ((IResource)element).isSymbolicLink()) {
                IFileSystem fs = IO.fileSystem();

                if (fs.isReadSymbolicLinkSupported()) {
                    try {
                        String target = fs.readSymbolicLink(((IResource)element).getPath());
                        // For example, name "lib" with target "../shared" becomes "lib [ ->
                        // ../shared ]".
                        text = NLS.bind("{0} [ -> {1} ]", text, target);
                    }
                    catch (Throwable t) {
                        LOG.warn("Couldn't read symlink content", t);
                    }

                }
            }
            return text;
        }

        // A node with no element for this role yields an empty string, never null.
        return "";
    } // getText(Role, IDiffNode)


    /**
     * Constructor
     * @param sdView <code>StructDeltaView</code> instance this label provides information for
     * @param treeView the {@link TreeView} this provider is associated with
     * @param role a {@link Role} instance
     */
    public DeltaViewLabelProvider(StructDeltaView sdView, TreeView treeView, Role role) {

        super();
        this.sdView = sdView;
        this.role = role;

        // Lays out this role's columns for the tree before any label is requested, using the
        // two-/three-way mode and the orientation of the view.
        sdView.columnBoss(role).configure(treeView, role, sdView.isThreeWay(), sdView.getOrientation());
        setDecorator(new StructViewLabelDecorator(sdView));
    } // <init>(StructDeltaView, TreeView, Role)


    @Override
    public void dispose() {
        ILabelDecorator d = getDecorator();

        if (d != null) {
            // A failing decorator must not stop dispose, so the references below are always
            // cleared.
            try {
                d.dispose();
            }
            catch (Throwable t) {
                ; // nothing we can do
            }
        }

        this.decorator = null;
        this.sdView = null;
    } // dispose()


    @Override
    public void addListener(ILabelProviderListener listener) {
        // Listeners are not supported, so callers must never register or remove one.
        throw new UnsupportedOperationException("DeltaViewLabelProvider#addListener");
    }


    @Override
    public void removeListener(ILabelProviderListener listener) {
        throw new UnsupportedOperationException("DeltaViewLabelProvider#removeListener");
    }


    @Override
    public boolean isLabelProperty(Object element, String prop) {
        // No property change ever forces a relabel through this provider.
        return false;
    }


    /**
     * @return <code>ILabelDecorator</code> or <code>null</code>
     */
    public ILabelDecorator getDecorator() {
        return this.decorator;
    }


    /**
     * If non-<code>null</code> the provided <code>ILabelDecorator</code> will be
     * used to decorate the images of rows of identical elements.
     * @param decorator <code>ILabelDecorator</code> or <code>null</code>
     */
    public void setDecorator(ILabelDecorator decorator) {
        this.decorator = decorator;
    }


    /**
     * @return The <code>Role</code> represented by this label provider
     */
    public final Role getRole() {
        return this.role;
    } // getRole()


    @Override
    public Color getBackground(Object element, int colIx) {
        // After dispose no background is supplied.
        if (null == this.sdView) {
            return null;
        }

        IDiffNode node = (IDiffNode)element;

        // never color the background of rows of identical elements
        if (node.isSame()) {
            return null;
        }

        Color color = this.sdView.getColor(this.role, node, DeltaPart.BG);
        return color;
    } // getBackground(Object, int)


    @Override
    public Color getForeground(Object element, int colIx) {
        // The foreground is always the theme default, whatever the element or column. The display
        // is taken from the REF tree.
        IColorProvider cp = ThemeBoss.INSTANCE.getColorProvider(this.sdView.treeView(Role.REF).tree().getDisplay());
        return cp.getColor(IColorProvider.ColorId.DefaultForeground);
    } // getForeground(Object, int)


    @Override
    public boolean isDimmed(Object element, int colIx) {
        ColumnBoss colBoss = this.sdView.columnBoss(this.role);
        ColumnType colType = colBoss.getColumnType(colIx);
        IDiffNode node = (IDiffNode)element;
        // Identical rows are dimmed in every column. Otherwise only attribute columns can be
        // dimmed, by comparing this column's element with the elements of the other roles.
        if (node.isSame()) {
            return true;
        }
        else if (!CellDimming.isAttributeColumn(colType)) {
            return false;
        }

        Role colRole = colBoss.getColumnRole(colIx);

        List<IElement> others = new ArrayList<>();
        // getElement may yield null (getText allows for that), so the list may hold null entries.
        for (Role otherRole: Relation.others(colRole, this.sdView.isThreeWay())) {
            others.add(node.getElement(otherRole));
        }

        boolean dim = CellDimming.isDimmed(false,
            colType,
            node.getElement(colRole),
            others);
        return dim;
    } // isDimmed(Object, int)


    @Override
    public Font getFont(Object element, int colIx) {

        TreeFilterBoss tfb = getController().filterBoss();
        // A bold font from the pattern filter wins. Otherwise the differences column is always
        // bold and every other column is normal.
        Font boldFont = tfb.getBoldFont(element, tfb.getPatternFilter(this.role), this.role);
        if (boldFont != null) {
            return boldFont;
        }

        if (this.sdView.columnBoss(this.role).getColumnType(colIx) == ColumnType.DIFFS) {
            return tfb.getBoldFont();
        }

        return tfb.getFont();
    } // getFont(Object, int)


    @Override
    public Image getImage(Object element) {
        return getImage(this.role, element);
    } // getImage(Object)


    @Override
    public String getText(Object element) {
        return getText(this.role, (IDiffNode)element);
    } // getText(Object)


    @Override
    public Image getColumnImage(Object node, int colIx) {
        ColumnBoss colBoss = this.sdView.columnBoss(this.role);

        if (colBoss.getColumnType(colIx) == ColumnType.EXPAND) {
            return getImage(colBoss.getColumnRole(colIx), node);
        }
        else {
            return null;
        }
    }


    @Override
    public String getColumnText(Object element, int colIx) {
        ColumnBoss colBoss = this.sdView.columnBoss(this.role);

        // Column 0 and expand columns show the element name of the column's role.
        if ((colIx == 0) || (colBoss.getColumnType(colIx) == ColumnType.EXPAND)) {
            Role colRole = colBoss.getColumnRole(colIx);

            return getText(colRole, (IDiffNode)element);
        }

        if (colBoss.getColumnType(colIx) != ColumnType.DIFFS) {
            IDiffNode node = (IDiffNode)element;
            Role colRole = (colIx == 0)
                ? this.role
                : colBoss.getColumnRole(colIx);

            IStructPropertyProvider spp = node.getElement(colRole);
            if (spp != null) {
                if (colIx != 0) {
                    Point roleColRange = colBoss.getColumnIndexRange(colRole);
                    assert roleColRange.y > 0;

                    // A role's property columns start at roleColRange.x. Subtracting gives the
                    // index into the element's property list: a range starting at 3 maps column 5
                    // to property 2. The list must have that many entries.
                    colIx -= roleColRange.x;
                }

                List<StructProperty> props = spp.getProperties();
                return Differencer.getPropertyValueAsString(spp, props.get(colIx));
            }

            return "";
        }

        // Only the differences column is left here. Its relation comes from the column's role.
        Relation relation = relationFromColumnIndex(colIx);
        return Differencer.getDeltaDetailAsString((IDiffNode)element, relation);
    } // getColumnText(Object, int)


    @Override
    public String getColumnToolTipText(Object element, int colIx) {
        ColumnBoss colBoss = this.sdView.columnBoss(this.role);

        if ((colIx != 0) && (colBoss.getColumnType(colIx) == ColumnType.DIFFS)) {
            // differences column

            IDiffNode dNode = (IDiffNode)element;

            String planned = plannedOpToolTip(dNode);
            DeltaNodeDetail dCount = dNode
                .detail(relationFromColumnIndex(colIx));

            String status = null;
            // A counted difference is described by its comparison method. Byte-by-byte takes
            // precedence over text, and text lists total, deleted, added and different counts. Any
            // other method is formatted together with its time delta.
            if ((dCount != null) && (dCount.total > 0)) {
                Set<Comparison.Method> m = dCount.method;
                if (m.contains(Comparison.Method.BYTE_BY_BYTE)) {
                    status = StructMsg.Smlp_byteByByteToolTip;
                }
                else if (m.contains(Comparison.Method.AS_TEXT)) {
                    Object[] bindings = {dCount.total, dCount.deleted,
                        dCount.added, dCount.different};
                    status = NLS.bind(
                        StructMsg.Smlp_charByCharToolTip,
                        bindings);
                }
                else {
                    status = DiffMethodUtil.formatForToolTip(
                        m,
                        dCount.timeDelta);
                }
            }
            else if (!sdView.isThreeWay()) {
                if (dNode.isAdded()) {
                    status = NLS.bind(StructMsg.SyncPreview_onlyIn,
                        Role.ONE.getDisplayName(false));
                }
                else if (dNode.isDeleted()) {
                    status = NLS.bind(StructMsg.SyncPreview_onlyIn,
                        Role.REF.getDisplayName(false));
                }
            }
            // The planned op goes on its own line after the status. Either part may be null, and
            // with both null the tooltip is null.
            if (planned == null) {
                return status;
            }
            return status == null
                ? planned
                : status + '\n' + planned;
        }

        // value(s) column

        Role colRole = colBoss.getColumnRole(colIx);
        if (colIx != 0) {
            Point colRange = colBoss.getColumnIndexRange(colRole);
            assert colRange.y > 0;

            // Same offset as in getColumnText: the controller expects the property index within
            // the role's columns.
            colIx -= colRange.x;
        }
        return this.sdView.controller().getColumnToolTip((IDiffNode)element, colRole, colIx);
    } // getColumnToolTipText(Object, int)


    /**
     * The "plan" for
     * the pending sync op touching this row, used by the deltas
     * column's cell painter. Null when there is no plan, or when
     * this is a three-way comparison.
     */
    @Override
    public DeltasCellPainter.Plan getDeltasPlan(Object element, int colIx) {
        IDiffNode node = (IDiffNode)element;
        SyncPreview.PlannedOp op = plannedOp(node);
        // No plan means the painter draws no plan for this cell.
        if (op == null) return null;
        return new DeltasCellPainter.Plan(op, semanticFor(op, node));
    } // getDeltasPlan(Object, int)


    /**
     * The pending {@link SyncPreview.PlannedOp} touching this row.
     * Null unless the row still differs, the comparison is two-way
     * and {@link Capability#FOLDER_SYNC} is offered.
     */
    private SyncPreview.PlannedOp plannedOp(IDiffNode node) {
        if (null == this.sdView) {
            return null;
        }

        SyncPreview preview = this.sdView.syncPreview();
        if (preview.isEmpty()) {
            return null;
        }

        SyncPreview.PlannedOp op = preview.opFor(node);
        if (null == op) {
            return null;
        }

        // A row which has become identical is past its plan, even while the preview still lists an
        // op for it.
        if (node.isSame()) {
            // a row which no longer differs is past its plan
            return null;
        }

        if (this.sdView.isThreeWay() || !Capability.FOLDER_SYNC.isOffered()) {
            return null;
        }

        return op;
    } // plannedOp(IDiffNode)


    /**
     * True when the element the op works on (its source, else its
     * target) is a folder.
     */
    private static boolean isFolder(IDiffNode node, SyncPreview.PlannedOp op) {
        // The source is preferred, so a copy reports the kind of the element being copied.
        Role role = op.source() != null
            ? op.source()
            : op.target();
        IStructElement element = node.getElement(role);
        if ((element instanceof IResource)
        && ((IResource)element).isDirectory()) {
            return true;
        }
        return false;
    } // isFolder(IDiffNode, PlannedOp)


    /**
     * The color of the planned op's kind (see
     * {@link DeltaColor#rawAdditionRgb}), or null for a selected
     * row.
     */
    private RGB semanticFor(SyncPreview.PlannedOp op, IDiffNode node) {
        if (node.isSelected()) {
            return null;
        }
        // REPLACE uses the change color and DELETE the deletion color. COPY and any other action
        // use the addition color.
        switch (op.action()) {
            case REPLACE: return DeltaColor.rawChangeRgb();
            case DELETE : return DeltaColor.rawDeletionRgb();
            case COPY   : // fall through
            default     : return DeltaColor.rawAdditionRgb();
        } // switch
    } // semanticFor(PlannedOp, IDiffNode)


    /**
     * Tooltip line describing the row's planned sync op.
     * Null when the row carries no plan.
     */
    private String plannedOpToolTip(IDiffNode node) {
        SyncPreview.PlannedOp op = plannedOp(node);
        if (null == op) {
            return null;
        }
        String target = op.target().getDisplayName(false);
        switch (op.action()) {
            case REPLACE: return NLS.bind(StructMsg.SyncPreview_replaceIn,
                target);
            case DELETE : return NLS.bind(StructMsg.SyncPreview_deleteFrom,
                target);
            case COPY   : // fall through
            default     :
                // Copying a folder is shown as creating a folder in the target.
                return NLS.bind(
                    isFolder(node, op)
                    ? StructMsg.SyncPreview_createFolderIn
                    : StructMsg.SyncPreview_copyTo,
                    target);
        } // switch
    } // plannedOpToolTip(IDiffNode)


    /**
     * @return <code>StructDeltaController</code> instance
     */
    private StructDeltaController getController() {
        return this.sdView.controller();
    } // getController()


    /**
     * @param colIx the column index
     * @return <code>Relation</code> associated with that index
     */
    private Relation relationFromColumnIndex(int colIx) {

        ColumnBoss colBoss = this.sdView.columnBoss(this.role);

        Role colRole = (colIx == 0) ? this.role : colBoss.getColumnRole(colIx);
        Relation relation = Relation.fromRole(colRole, this.sdView.isThreeWay());

        // The debug message is only built when debug logging is enabled.
        if (LOG.isDebugEnabled())
            LOG.debug("colIx=" + colIx + "   role=" + colRole + "   relation=" + relation);
        return relation;
    } // relationFromColumnIndex(int)


    /**
     * Supports showing decorated images for identical elements.
     * @param role the {@link Role} representing the element within the {@link IDiffNode}
     * @param element the {@link IDiffNode} representing both sides to compare
     * @return {@link Image}, or <code>null</code>
     */
    private Image getImage(Role role, Object element) {
        IDiffNode node = (IDiffNode)element;
        Image image = node.image(role);
        if (image != null) {
            // Only identical rows are decorated. A decorator returning null falls back to the
            // undecorated image.
            if (node.isSame()) {
                // decorators are just for "same" elements
                ILabelDecorator d = getDecorator();
                if (d != null) {
                    Image decoratedImage = d.decorateImage(image, null);
                    if (decoratedImage != null) {
                        return decoratedImage;
                    }
                }
            }
        }
        return image;
    } // getImage(Role, Object)
} // class DeltaViewLabelProvider
