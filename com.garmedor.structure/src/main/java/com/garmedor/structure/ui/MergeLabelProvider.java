/*
 * Supplies the text, images, colours and fonts for the cells of one role's tree in a structure
 * merge viewer. Column 0 and EXPAND columns show an element's name and image for a role. DIFFS
 * columns summarise the node's ComparisonResult counts. All other columns show structure
 * properties, indexed relative to the role's column range. The column layout comes from a
 * TreeColumnManager that the viewer creates and that is configured once during construction. Rows
 * whose displayed diff type is SAME are dimmed with a cached blended colour, and their images go
 * through the decorator.
 */
package com.garmedor.structure.ui;

import com.garmedor.ComparisonResult;
import com.garmedor.DiffCounts;
import com.garmedor.DiffType;
import com.garmedor.IElement;
import com.garmedor.IMergeTreeNode;
import com.garmedor.IStructureElement;
import com.garmedor.IStructurePropertyProvider;
import com.garmedor.MissingElement;
import com.garmedor.Role;
import com.garmedor.StructureProperty;
import com.garmedor.resources.IResource;
import com.garmedor.structure.StructureMessages;
import com.garmedor.structure.internal.ui.c;
import com.garmedor.structure.internal.ui.o;
import com.garmedor.ui.DiffColor;
import com.garmedor.ui.DiffPart;
import com.norvabex.util.SizeFormatHelper;

import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

public class MergeLabelProvider implements ILabelProvider, ITableColorProvider,
		ITableFontProvider, ITableLabelProvider {

	/**
	 * Weight passed to DiffColor.interpolate when blending the first viewer's foreground and
	 * background RGB into the dimmed colour for unchanged rows.
	 */
	public static final double SAME_TRANSPARENCY = 0.65;

	/**
	 * Returns null when the node holds no element for the role; there is no fallback image.
	 */
	public static Image getImage(Role role, IMergeTreeNode node) {
		IElement element = node.getElement(role);
		return element != null ? element.getImage() : null;
	}

	/**
	 * Falls back from getName to toString when the name is null. An absent element or a
	 * MissingElement gives "" rather than null, so the result can be shown directly.
	 */
	public static String getText(Role role, IMergeTreeNode node) {
		IElement element = node.getElement(role);
		if (element != null && !(element instanceof MissingElement)) {
			String text = element.getName();
			if (text != null)
				return text;
			text = element.toString();
			if (text != null)
				return text;
		}
		return "";
	}

	private final TreeColumnManager columnManager;
	private final Format dateFormat;
	private ILabelDecorator decorator;
	/**
	 * Set to null by dispose, so add, remove and notify must not be called after disposal.
	 */
	private List listeners = new LinkedList();
	private final NumberFormat numberFormat;
	protected final Role role;
	/**
	 * Created lazily by getSameColor on first use and then reused.
	 */
	private Color sameColor;
	protected final StructureMergeViewer structViewer;

	/**
	 * The number format forces no fraction digits and allows at most three, so
	 * formatTimestamp(1500L) gives "1.5" with the locale's separator. At construction the listener
	 * list is still empty, so a notification from configureColumns returns at once.
	 */
	public MergeLabelProvider(StructureMergeViewer mainPage, Role role) {
		this.structViewer = mainPage;
		this.role = role;
		this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
		this.numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMaximumFractionDigits(3);
		columnManager = structViewer.createTreeColumnManager();
		configureColumns();

		setDecorator(new c());
	}

	/**
	 * Rejects null with IllegalArgumentException and ignores duplicates, so each listener receives
	 * an event once.
	 */
	public void addListener(ILabelProviderListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("listener");//$NON-NLS-1$
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Listeners are notified only when configure returns true.
	 */
	private void configureColumns() {
		if (columnManager.configure(structViewer.getViewer(role), role,
				structViewer.isThreeWay(), structViewer.getOrientation())) {
			notifyListeners();
		}
	}

	/**
	 * Listeners are dropped first, then the column manager and the current decorator are disposed.
	 */
	public void dispose() {
		listeners = null;
		columnManager.dispose();
		ILabelDecorator decorator = getDecorator();
		if (decorator != null)
			decorator.dispose();
	}

	/**
	 * One event instance is built and shared by every registered listener.
	 */
	private void notifyListeners() {
		if (listeners.isEmpty())
			return;
		LabelProviderChangedEvent event = new LabelProviderChangedEvent(this);
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			ILabelProviderListener listener = (ILabelProviderListener) i.next();
			listener.labelProviderChanged(event);
		}
	}

	/**
	 * The same background is used for every column; columnIndex is ignored.
	 */
	public Color getBackground(Object element, int columnIndex) {
		IMergeTreeNode node = (IMergeTreeNode) element;
		return structViewer.getColor(role, node, DiffPart.BACKGROUND);
	}

	/**
	 * Column 0 uses this provider's role, EXPAND columns use the column's own role, and every
	 * other column has no image.
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0)
			return getImage(element);
		if (columnManager.getColumnType(columnIndex) == ColumnType.EXPAND)
			return getDecoratedImage(columnManager.getColumnRole(columnIndex),
					element);
		return null;
	}

	/**
	 * Algorithm code 2 shows the total count. Codes 8, 4, 1 and 12 map to fixed messages, and 8
	 * and 12 pick a detail variant when counts.detail is non-null. Unknown codes, a zero total or
	 * no result give "".
	 */
	public String getColumnText(Object element, int columnIndex) {
		if (columnIndex == 0 || columnManager.getColumnType(columnIndex) == ColumnType.EXPAND)
			return getTextForRole(columnIndex == 0 ? role : columnManager.getColumnRole(columnIndex), element);
		if (columnManager.getColumnType(columnIndex) == ColumnType.DIFFS) {
			ComparisonResult result = ((IMergeTreeNode) element).getResult();
			if (result != null) {
				DiffCounts counts = result.getDiffCounts(getDiffIndex(columnIndex));
				if (counts != null && counts.total > 0)
					switch (counts.algorithm) {
					case 2:
						return Integer.toString(counts.total);
					case 8:
						return counts.detail == null
								? StructureMessages.StructureMergeLabelProvider_timestampsText
								: StructureMessages.StructureMergeLabelProvider_timestampsWithDetailText;
					case 4:
						return StructureMessages.StructureMergeLabelProvider_sizesText;
					case 1:
						return StructureMessages.StructureMergeLabelProvider_byteByByteText;
					case 12:
						return counts.detail == null
								? StructureMessages.StructureMergeLabelProvider_timestampsAndSizesText
								: StructureMessages.StructureMergeLabelProvider_timestampsAndSizesWithDetailText;
					default:
						break;
					}
			}
			return ""; //$NON-NLS-1$
		}

		// Property columns are reached here; the first two branches have already returned for
		// column 0, EXPAND and DIFFS.
		IMergeTreeNode node = (IMergeTreeNode) element;
		Role role = columnIndex == 0 ? this.role : columnManager.getColumnRole(columnIndex);
		IStructurePropertyProvider struct = node.getElement(role);
		if (struct != null) {
			// index keeps the absolute column number for the tree lookup below, while columnIndex
			// becomes relative to the role. For example, a range starting at 3 turns column 5 into
			// property 2.
			int index = columnIndex;
			if (columnIndex != 0) {
				Point range = columnManager.getColumnIndexRange(role);
				assert(range.y > 0);
				columnIndex -= range.x;
			}
			StructureProperty[] properties = struct.getProperties();
			if (columnIndex < properties.length)
				return getText(struct, properties[columnIndex]);

			// Columns beyond the element's own properties fall back to the StructureProperty
			// stored as column data, with the value taken from getValue.
			Object data = columnManager.getTree().getColumn(index).getData();
			if (data instanceof StructureProperty) {
				StructureProperty property = (StructureProperty) data;
				return getText(property, getValue(role, node, property));
			}
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Columns that are not DIFFS delegate to the controller with a role-relative column index, and
	 * column 0 is passed unchanged. DIFFS columns build the tooltip locally and return null when
	 * no count applies.
	 */
	public String getColumnToolTipText(Object element, int columnIndex) {
		if (columnIndex == 0 || columnManager.getColumnType(columnIndex) != ColumnType.DIFFS) {
			Role role = columnIndex == 0 ? this.role : columnManager.getColumnRole(columnIndex);
			if (columnIndex != 0) {
				Point range = columnManager.getColumnIndexRange(role);
				assert range.y > 0;
				columnIndex -= range.x;
			}
			return getController().getColumnToolTip((IMergeTreeNode) element,
					role, columnIndex);
		}
		ComparisonResult result = ((IMergeTreeNode) element).getResult();
		if (result != null) {
			DiffCounts counts = result.getDiffCounts(getDiffIndex(columnIndex));
			if (counts != null && counts.total > 0)
				switch (counts.algorithm) {
				case 2:
					// Binds, in order, the total, deleted, added and different counts into the
					// char-by-char tooltip.
					return NLS
							.bind(
									StructureMessages.StructureMergeLabelProvider_charByCharToolTip,
									new Object[] { counts.total, counts.deleted,
											counts.added, counts.different });
				case 4:
					return StructureMessages.StructureMergeLabelProvider_sizesToolTip;
				case 8:
					return counts.detail == null
							? StructureMessages.StructureMergeLabelProvider_timestampsToolTip
							: NLS.bind(
									StructureMessages.StructureMergeLabelProvider_timestampsWithDetailToolTip,
									formatTimestamp(counts.detail));
				case 12:
					return counts.detail == null
							? StructureMessages.StructureMergeLabelProvider_timestampsAndSizesToolTip
							: NLS.bind(
									StructureMessages.StructureMergeLabelProvider_timestampsAndSizesWithDetailToolTip,
									formatTimestamp(counts.detail));
				case 1:
					return StructureMessages.StructureMergeLabelProvider_byteByByteToolTip;
				default:
					break;
				}
		}
		return null;
	}

	private StructureMergeController getController() {
		return structViewer.getController();
	}

	public ILabelDecorator getDecorator() {
		return decorator;
	}

	/**
	 * A non-null font obtained through the filter manager takes precedence. Otherwise DIFFS
	 * columns get the filter manager's bold font, and other columns get null, meaning the default
	 * font.
	 */
	public Font getFont(Object element, int columnIndex) {
		o filters = getController().getFilterManager();
		Font font = filters.a(element,
				filters.a(role), role);
		if (font != null)
			return font;
		if (columnManager.getColumnType(columnIndex) == ColumnType.DIFFS)
			return filters.getBoldFont();
		return null;
	}

	public Color getForeground(Object element, int columnIndex) {
		// In DATE columns the date is dimmed when another role's resource was modified later. For
		// example, own 1000 and other 2000 makes the other newer, so the date is dimmed. Equal
		// times keep the column's element as the newer one because the comparison is strict.
		if (columnManager.getColumnType(columnIndex) == ColumnType.DATE) {
			IMergeTreeNode node = (IMergeTreeNode) element;
			Role role = columnManager.getColumnRole(columnIndex);
			IStructureElement element1 = node.getElement(role);
			List others = Role.other(role, structViewer.isThreeWay());
			if (element1 instanceof IResource) {
				IResource newer = (IResource) element1;
				for (Iterator i = others.iterator(); i.hasNext();) {
					Object obj = node.getElement((Role) i.next());
					if (obj instanceof IResource) {
						IResource res = (IResource) obj;
						if (newer.getLastModified() < res.getLastModified())
							newer = res;
					}
				}
				if (newer != element1)
					return getSameColor();
			}
		}
		// For every column, rows whose displayed diff type for this provider's role is SAME are
		// dimmed.
		IMergeTreeNode node = (IMergeTreeNode) element;
		if (DiffType.SAME.value() == structViewer.getDisplayDiffTypeAndDirection(this.role, node, false))
			return getSameColor();
		return null;
	}

	/**
	 * Always derived from the FIRST viewer's control, whatever the provider's role. Because it is
	 * cached, later changes to that control's colours are not picked up.
	 */
	private Color getSameColor() {
		if (sameColor == null) {
			Control control = structViewer.getViewer(Role.FIRST).getControl();
			sameColor = structViewer.getDiffColor().getColor(
					DiffColor.interpolate(control.getForeground().getRGB(), control
							.getBackground().getRGB(), SAME_TRANSPARENCY));
		}
		return sameColor;
	}

	public Image getImage(Object element) {
		return getDecoratedImage(role, element);
	}

	/**
	 * Decorated only when the role's displayed diff type is SAME and the decorator returns a
	 * non-null image; otherwise the plain image, which may be null, is returned.
	 */
	private Image getDecoratedImage(Role role, Object element) {
		IMergeTreeNode node = (IMergeTreeNode) element;
		Image image = getImage(role, node);
		if (image != null
				&& DiffType.SAME.value() == structViewer.getDisplayDiffTypeAndDirection(
						role, node, false)) {
			ILabelDecorator decorator = getDecorator();
			if (decorator != null) {
				Image decorated = decorator.decorateImage(image, element);
				if (decorated != null)
					return decorated;
			}
		}
		return image;
	}

	/**
	 * ANCESTOR maps to 2. FIRST maps to 1 if the second column role is ANCESTOR and to 0 if it is
	 * SECOND. With fewer than two roles, FIRST maps to 1 in three-way mode and 0 otherwise. Any
	 * other role throws IllegalArgumentException, and an unexpected second role throws
	 * IllegalStateException, so DIFFS columns must belong to FIRST or ANCESTOR.
	 */
	private int getDiffIndex(int columnIndex) {
		Role role = columnIndex == 0 ? this.role : columnManager.getColumnRole(columnIndex);
		if (role == Role.ANCESTOR)
			return 2;

		if (role == Role.FIRST) {
			Role[] columnRoles = columnManager.getRoles();
			if (columnRoles.length < 2)
				return structViewer.isThreeWay() ? 1 : 0;
			if (columnRoles[1] == Role.ANCESTOR)
				return 1;
			if (columnRoles[1] == Role.SECOND)
				return 0;
			throw new IllegalStateException();
		}

		throw new IllegalArgumentException("columnIndex"); //$NON-NLS-1$
	}

	public final Role getRole() {
		return role;
	}

	public String getText(IStructurePropertyProvider struct, StructureProperty property) {
		return getText(property, struct.getValue(property));
	}

	public String getText(Object element) {
		return getTextForRole(role, element);
	}

	private String getTextForRole(Role role, Object element) {
		return getText(role, (IMergeTreeNode) element);
	}

	/**
	 * A null value gives "". DATE_MODIFIED values must be accepted by the date format, and SIZE
	 * values must be a Number that SizeFormatHelper formats. Anything else uses toString.
	 */
	protected String getText(StructureProperty property, Object value) {
		if (value == null)
			return ""; //$NON-NLS-1$
		if (property.equals(StructureProperty.DATE_MODIFIED))
			return dateFormat.format(value);
		if (property.equals(StructureProperty.SIZE))
			return SizeFormatHelper.format(((Number) value).longValue());
		return value.toString();
	}

	public final TreeColumnManager getTreeColumnManager() {
		return columnManager;
	}

	/**
	 * Hook for columns not covered by an element's own properties; the base returns null, so such
	 * cells show "".
	 */
	protected Object getValue(Role role, IMergeTreeNode node, StructureProperty property) {
		return null;
	}

	/**
	 * Reports that no property change affects the labels.
	 */
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	/**
	 * Expects a Long in milliseconds and shows seconds, so 2500 becomes "2.5".
	 */
	private String formatTimestamp(Object value) {
		return numberFormat.format(((Long) value).longValue() / 1000.0);
	}

	public void removeListener(ILabelProviderListener listener) {
		// Null is only asserted, not rejected; removing an unregistered listener has no effect.
		assert listener != null;
		listeners.remove(listener);
	}

	public void setDecorator(ILabelDecorator decorator) {
		this.decorator = decorator;
	}

}
