package com.garmedor.structure.ui;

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
import com.garmedor.structure.internal.ui.TreeFilterBoss;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.garmedor.theme.ThemeBoss;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaPart;
import com.norvabex.ObjectUtil;
import com.norvabex.io.IFileSystem;
import com.norvabex.io.IO;
import com.norvabex.util.IDisposable;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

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
import org.eclipse.swt.widgets.Control;

/**
 * Label provider for the diff nodes in the Structure Views, with two- and three-way logic.
 *
 */
public class DiffViewLabelProvider
        implements ILabelProvider, ITableColorProvider, ITableLabelProvider, ITableFontProvider, IRowInfoProvider, IDisposable {

    /** Logging facility. */
    private final static Logger LOG = LoggerFactory.getLogger(DiffViewLabelProvider.class);


    /**
     * Answers the name of the node's element for the role, or an empty string when that role has
     * no element. A symbolic link with a non-empty name gets its target appended, e.g. "a [ -> b
     * ]". If reading the link fails, the plain name is kept and a warning is logged.
     */
    public static String getText(Role role, IDiffNode node) {
        IStructElement element = node.getElement(role);
        if (element != null) {
            String text = element.getName();
            if (!text.isEmpty()) {
                // Show the target of symbolic links
                if (element instanceof IResource) {
                    IResource r = (IResource) element;
                    if (r.isSymbolicLink()) {
                        IFileSystem fs = IO.fileSystem();
                        if (fs.isReadSymbolicLinkSupported()) {
                            try {
                                String target = fs.readSymbolicLink(r.getPath());
                                text = NLS.bind("{0} [ -> {1} ]", text, target);
                            } catch (Throwable t) {
                                LOG.warn("Couldn't read symlink content", t);
                            }
                        }
                    }
                }
            }
            return text;
        }
        return "";
    }


    /** For which role we are providing rows. */
    private final Role role;

    private StructDiffView sdView;

    private ILabelDecorator decorator;

    private Color fgGray;


    public DiffViewLabelProvider(StructDiffView sdView, TreeView treeView, Role role) {
        this.sdView = sdView;
        this.role = role;

        // Set up the column navigation on the treeView.
        ColumnBoss colBoss = sdView.columnBoss(role);
        // Every cell lookup below maps table column indexes to types and roles through this column
        // boss.
        colBoss.configure(treeView, role, sdView.isThreeWay(), sdView.getOrientation());

        // Set up our label decorator.
        setDecorator(new StructViewLabelDecorator(sdView));
    }


    /*
     * IDisposable
     */

    @Override
    public void dispose() {
        // This provider owns the cached gray color, so it is disposed here along with the
        // decorator.
        if (fgGray != null) {
            if (!fgGray.isDisposed()) {
                fgGray.dispose();
                fgGray = null;
            }
        }

        ILabelDecorator d = getDecorator();
        if (d != null) {
            // Decorator failures are swallowed so the view reference is still cleared.
            try {
                d.dispose();
            } catch (Throwable t) {
                // Do nothing
            }
        }
        decorator = null;

        // Dangling pointers removed for memory leak reasons.
        this.sdView = null;
    }


    /*
     * ILabelProvider
     */

    @Override
    public void addListener(ILabelProviderListener listener) {
        // Listeners are not supported; registering one throws rather than being ignored.
        throw new UnsupportedOperationException("DiffViewLabelProvider#addListener");
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
        throw new UnsupportedOperationException("DiffViewLabelProvider#removeListener");
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        // No property change ever requires an element to be relabelled.
        return false;
    }

    public ILabelDecorator getDecorator() {
        return decorator;
    }

    public void setDecorator(ILabelDecorator decorator) {
        this.decorator = decorator;
    }

    /**
     * For which role this provider provides rows.
     * @return role
     */
    public final Role getRole() {
        return role;
    }


    /*
     * ITableColorProvider
     */

    @Override
    public Color getBackground(Object element, int colIx) {
        // After dispose there is no view, so no background is given.
        if (sdView == null) {
            return null;
        }
        IDiffNode node = (IDiffNode) element;
        // Identical nodes get no background color.
        if (node.isSame()) {
            return null;
        }

        return sdView.getColor(role, node, DeltaPart.BG);
    }

    @Override
    public Color getForeground(Object element, int colIx) {
        // Unlike getBackground, this needs the view and so must not be called after dispose.
        ColumnBoss colBoss = sdView.columnBoss(role);
        ColumnType colType = colBoss.getColumnType(colIx);
        // Gray the columns that are NOT the most recent in order to
        // help the user to notice the most recently modified.
        if (colType == ColumnType.DATE_MODIFIED || colType == ColumnType.SIZE || colType == ColumnType.DATE_CREATED ||
                colType == ColumnType.DATE_OPENED || colType == ColumnType.ATTRIBUTES || colType == ColumnType.OWNER ||
                colType == ColumnType.GROUP) {

            // Is this column's resource the most recently changed?
            IDiffNode node = (IDiffNode) element;
            Role colRole = colBoss.getColumnRole(colIx);
            IElement thisResource = node.getElement(colRole);

            // Other relevant roles?
            Set<Role> otherRoles = Relation.others(colRole, sdView.isThreeWay());

            // An element that is not a resource skips the comparison and falls through to the
            // identical-node check.
            if (thisResource instanceof IResource) {
                IResource highlight = (IResource) thisResource;
                // The candidate moves to the other role's resource whenever that one is at least
                // as large or recent. On ties it therefore leaves this column, and a column keeps
                // its normal color only when its value is strictly greater than every other
                // role's. Sizes 10 and 10 gray both columns; 12 and 10 leave the 12 normal.
                for (Role otherRole : otherRoles) {
                    IElement other = node.getElement(otherRole);
                    // Roles whose element is missing or not a resource take no part in the
                    // comparison.
                    if (!(other instanceof IResource)) {
                        continue;
                    }
                    IResource o = (IResource) other;
                    switch (colType) {
                        // For attributes, owner and group the candidate moves on equality. The
                        // column is therefore grayed when its value matches any one other role,
                        // not only when it matches all of them.
                        case ATTRIBUTES:
                            // We gray only when identical
                            if (highlight.attributes() == o.attributes()) {
                                highlight = o;
                            }
                            break;
                        case DATE_CREATED:
                            if (highlight.createdTime() <= o.createdTime()) {
                                highlight = o;
                            }
                            break;
                        case DATE_MODIFIED:
                            if (highlight.getLastModifiedTime() <= o.getLastModifiedTime()) {
                                highlight = o;
                            }
                            break;
                        case DATE_OPENED:
                            if (highlight.lastOpenedTime() <= o.lastOpenedTime()) {
                                highlight = o;
                            }
                            break;
                        case GROUP:
                            // We gray only when identical
                            if (ObjectUtil.areEqual(highlight.getGroup(), o.getGroup())) {
                                highlight = o;
                            }
                            break;
                        case OWNER:
                            // We gray only when identical
                            if (ObjectUtil.areEqual(highlight.getOwner(), o.getOwner())) {
                                highlight = o;
                            }
                            break;
                        case SIZE:
                            if (highlight.getSize() <= o.getSize()) {
                                highlight = o;
                            }
                            break;
                        default:
                        // Do nothing
                    }
                }

                if (highlight != thisResource) {
                    // Color ourselves gray
                    return getGrayForeground();
                }
            }
        }

        IDiffNode dNode = (IDiffNode) element;
        // Identical nodes are grayed
        if (dNode.isSame()) {
            return getGrayForeground();
        }

        // The default foreground comes from the theme of the REF tree's display, whichever role
        // this provider serves.
        IColorProvider cp = ThemeBoss.INSTANCE.getColorProvider(sdView.treeView(Role.REF).tree().getDisplay());
        return cp.getColor(IColorProvider.ColorId.DefaultForeground);
    }


    /*
     * ITableFontProvider
     */

    @Override
    public Font getFont(Object element, int colIx) {
        // Give our controller the opportunity to provide the cell font
        TreeFilterBoss tfb = getController().filterBoss();
        // A bold font from the role's pattern filter takes precedence over the diffs-column rule
        // below.
        Font boldFont = tfb.getBoldFont(element, tfb.getPatternFilter(role), role);
        if (boldFont != null) {
            return boldFont;
        }

        // All cells in the diffs column have bold text
        if (sdView.columnBoss(role).getColumnType(colIx) == ColumnType.DIFFS) {
            return tfb.getBoldFont();
        } else {
            return tfb.getFont();
        }
    }

    /*
     * ITableLabelProvider
     */

    @Override
    public Image getImage(Object element) {
        return getImage(role, element);
    }

    @Override
    public String getText(Object element) {
        return getText(role, (IDiffNode) element);
    }

    @Override
    public Image getColumnImage(Object node, int colIx) {
        // Images only matter in the expand column.
        ColumnBoss colBoss = sdView.columnBoss(role);
        if (colBoss.getColumnType(colIx) == ColumnType.EXPAND) {
            // The image uses the column's role, which can differ from this provider's role.
            Role colRole = colBoss.getColumnRole(colIx);
            return getImage(colRole, node);
        }
        return null;
    }


    /**
     * Get the text to show for the a cell in the row and column.
     */
    @Override
    public String getColumnText(Object element, int colIx) {
        ColumnBoss colBoss = sdView.columnBoss(role);
        // Column 0 and expand columns show tree text. Every other non-diffs column reads a
        // property by its position within the role's column range.
        if ((colIx != 0) && (colBoss.getColumnType(colIx) != ColumnType.EXPAND)) {
            if (colBoss.getColumnType(colIx) == ColumnType.DIFFS) {
                // Show the difference counts in the diffs column only.
                Relation relation = relationFromColumnIndex(colIx);
                return Differencer.getDeltaDetailAsString((IDiffNode) element, relation);
            } else {
                IDiffNode node = (IDiffNode) element;

                Role colRole = colIx == 0 ? role : colBoss.getColumnRole(colIx);
                IStructPropertyProvider spp = node.getElement(colRole);
                if (spp != null) {
                    if (colIx != 0) {
                        Point roleColRange = colBoss.getColumnIndexRange(colRole);
                        assert roleColRange.y > 0; // column has to exist
                        // Converts the table index into an index into the element's property list.
                        // If the role's columns start at 5, column 7 reads property 2. This relies
                        // on getProperties() listing properties in the same order as the role's
                        // columns.
                        colIx -= roleColRange.x;
                    }
                    List<StructProperty> props = spp.getProperties();
                    return Differencer.getPropertyValueAsString(spp, props.get(colIx));
                } else {
                    // A role with no element in this row shows an empty cell.
                    return "";
                }
            }
        } else {
            // 0th column and other (expand) columns show tree structure
            Role colRole = colBoss.getColumnRole(colIx);
            return getText(colRole, (IDiffNode) element);
        }
    }


    /**
     * Answer some text for tool tip given the requested column index.
     *
     * @param element the node for the row
     * @param colIx the column index
     * @return text for use in tooltip or null for no tooltip
     */
    @Override
    public String getColumnToolTipText(Object element, int colIx) {
        IDiffNode node = (IDiffNode) element;
        ColumnBoss colBoss = sdView.columnBoss(role);
        if ((colIx != 0) && (colBoss.getColumnType(colIx) == ColumnType.DIFFS)) {
            // Tooltip for the Diffs column is the difference count
            IDiffNode dNode = node;

            Relation relation = relationFromColumnIndex(colIx);
            DeltaNodeDetail dCount = dNode.detail(relation);
            // No detail, or a total of zero, gives no tooltip.
            if ((dCount != null) && (dCount.total > 0)) {
                Set<Comparison.Method> m = dCount.method;
                // Byte-by-byte takes precedence over text comparison when both methods are
                // present.
                if (m.contains(Comparison.Method.BYTE_BY_BYTE)) {
                    return StructMsg.Smlp_byteByByteToolTip;
                } else if (m.contains(Comparison.Method.AS_TEXT)) {
                    // Text on multiple lines with differences.
                    Object[] bindings = { dCount.total, dCount.deleted, dCount.added, dCount.different };
                    // Arguments are bound in the order total, deleted, added, different, and the
                    // message placeholders must follow that order.
                    return NLS.bind(StructMsg.Smlp_charByCharToolTip, bindings);
                } else {
                    // Otherwise describe the comparison methods and time delta.
                    return DiffMethodUtil.formatForToolTip(m, dCount.timeDelta);
                }
            } else {
                return null;
            }
        } else {
            // Otherwise the controller provides the tooltip, given the column's role and
            // the column index relative to that role's columns.
            Role colRole = colBoss.getColumnRole(colIx);
            // Column 0 is passed on as index 0 without adjustment.
            if (colIx != 0) {
                Point colRange = colBoss.getColumnIndexRange(colRole);
                assert colRange.y > 0; // Column has to exist.
                // The controller receives an index relative to the first column of that role.
                colIx -= colRange.x;
            }
            return sdView.controller().getColumnToolTip(node, colRole, colIx);
        }
    }


    /*
     * Private
     */

    private StructDiffController getController() {
        return sdView.controller();
    }

    private Relation relationFromColumnIndex(int colIx) {
        ColumnBoss colBoss = sdView.columnBoss(role);
        // Column 0 always belongs to this provider's role.
        Role colRole = colIx == 0 ? role : colBoss.getColumnRole(colIx);
        Relation relation = Relation.fromRole(colRole, sdView.isThreeWay());
        if (LOG.isDebugEnabled()) {
            LOG.debug("colIx=" + colIx + "   role=" + colRole + "   relation=" + relation);
        }
        return relation;
    }

    private Image getImage(Role role, Object o) {
        IDiffNode node = (IDiffNode) o;

        Image image = node.image(role);
        if (image != null) {
            // Decorate the image of identical items
            if (node.isSame()) {
                ILabelDecorator d = getDecorator();
                if (d != null) {
                    // optionally show a change in the icon
                    Image decoratedImage = d.decorateImage(image, null);
                    if (decoratedImage != null) {
                        image = decoratedImage;
                    }
                }
            }
        }

        return image;
    }

    private Color getGrayForeground() {
        // The cached gray is rebuilt only when missing or disposed, using the REF tree's colors at
        // that moment. Later changes to the tree colors are picked up only on a rebuild.
        if ((fgGray == null) || fgGray.isDisposed()) {
            // Blend of the tree's foreground and background colors
            Control control = sdView.treeView(Role.REF).tree();
            Color baseFg = control.getForeground();
            Color baseBg = control.getBackground();
            fgGray = sdView.deltaColor().colorFromRgb(DeltaColor.interpolate(baseFg.getRGB(), baseBg.getRGB(), 0.65));
        }
        return fgGray;
    }

}//end
