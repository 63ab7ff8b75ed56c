/*
 * Prints the rows of a structure delta view, one row per diff node, with a side-by-side area for
 * each role. The constructor measures the column widths, collects the non-name properties and one
 * row info provider per role. It then reads the font, DPI, orientation and viewable nodes on the
 * UI thread, and every later step works on that cached state. print walks the nodes, and drawNode
 * measures each row's height, ends the page when needed, then calls drawBackground and
 * drawForeground. Measuring and drawing share column widths through col2width, otherColWidths and
 * widthFactor.
 */
package com.garmedor.structure.internal.ui;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.Relation;
import com.garmedor.StructProperty;
import com.garmedor.differencer.Differencer;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.resources.AbstractResource;
import com.garmedor.script.Role;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.internal.ui.treeview.TreeView;
import com.garmedor.structure.ui.ColumnType;
import com.garmedor.structure.ui.DeltaViewLabelProvider;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.printing.DeltaViewPrintOp;
import com.garmedor.ui.printing.HeaderFooterPrintOp;
import com.garmedor.ui.printing.IPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class StructPrintOp extends DeltaViewPrintOp {

	private final StructDeltaView sdView;
	private final Map<ColumnType, Integer> col2width = new HashMap<>();
	/**
	 * Properties other than NAME, in the reverse of AbstractResource.umPROPS order; since
	 * drawForeground places them from the right edge leftwards, they appear on paper in umPROPS
	 * order.
	 */
	private final Set<StructProperty> props = new LinkedHashSet<>();
	private final Relation[] relations;
	/**
	 * One provider per role, read with the same index as roles, roleXs and relations.
	 */
	private final List<IRowInfoProvider> rowInfos = new ArrayList<>(Role.count());
	private final static int CENTER_COL_WIDTH = 0;
	private final static int IMAGE_TEXT_GAP = 5;
	private Point imgDpi;
	private Point szImgPrint;
	private int depthOffset;

	// summed widths of the visible property columns
	private int otherColWidths = 0;
	private static int MIN_COL_WIDTH = 1;
	private List<IDiffNode> dNodes;
	private int singleLineHeight = 11;
	private int widthFactor = 1;
	private int imgTextGap;
	private int centerWidth;

	public StructPrintOp(StructDeltaView sdView, IPrinter printer, IProgressMonitor pm) {
		super(sdView, printer, pm);
		this.sdView = sdView;
		// Index 0 stays null because the first role prints the node number instead of a delta
		// detail; the later indexes give the relation used for each other role.
		this.relations = threeWay ? new Relation[] { null, Relation.REF_ONE, Relation.REF_TWO }
				: new Relation[] { null, Relation.REF_ONE };
		computeColumnWidths();

		{
			LinkedList<StructProperty> list = new LinkedList<>(AbstractResource.umPROPS);
			Iterator<StructProperty> descendIt = list.descendingIterator();
			while (descendIt.hasNext()) {
				StructProperty prop = descendIt.next();
				if (prop != StructProperty.NAME) {
					props.add(prop);
				}
			}
		}
		// Providers are appended in the order Relation.roles returns, which fixes which role each
		// rowInfos index stands for.
		Set<Role> roles = Relation.roles(threeWay);
		for (Role role : roles) {
			// TODO: replace DeltaViewLabelProvider by IRowInfoProvider
			rowInfos.add((DeltaViewLabelProvider) this.sdView.treeView(role).getRowInfoProvider());
		}

		// retrieve font and metrics from the view on the UI thread
		sdView.getControl().getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				// syncExec blocks until this runs, so every field set here is filled in before the
				// constructor returns.
				StructDeltaView sdView = StructPrintOp.this.sdView;
				TreeView treeView = sdView.treeView(Role.REF);
				setFontData(treeView.getFont().getFontData()[0]);
				// for image dpi coordinate transformation
				imgDpi = treeView.getDisplay().getDPI();
				szImgPrint = toPrinterSize(imgDpi, 16, 16);

				int orientation = PrefUtil.getGlobalPrefs().getInt(PrefKey.P_ORIENTATION.toString());
				// Orientation 1 gives a factor of 2, which halves getColumnWidth and
				// getOtherColumnWidths and doubles the minimum row height; any other value leaves
				// them unchanged.
				widthFactor = orientation == 1 ? 2 : 1;

				singleLineHeight = textExtent("A").y;
				centerWidth = CENTER_COL_WIDTH;
				imgTextGap = IMAGE_TEXT_GAP;
				depthOffset = TreeView.DEPTH_OFFSET;

				// scale screen metrics to the printer resolution
				if (imgDpi.x != 0) {
					// A zero horizontal screen DPI skips scaling, which would otherwise divide by
					// zero.
					Point dpi = getPrinterDPI();
					if (dpi.x != imgDpi.x) {
						// Example: printer 600 dpi against screen 96 dpi gives 6.25, so the image
						// gap 5 becomes ceil(31.25) = 32; rounding up keeps a nonzero metric
						// nonzero.
						double scale = (double) dpi.x / imgDpi.x;
						centerWidth = (int) Math.ceil(scale * centerWidth);
						imgTextGap = (int) Math.ceil(scale * imgTextGap);
						depthOffset = (int) Math.ceil(scale * depthOffset);
					}
				}
				// get the view content from the model
				dNodes = sdView.deltaModel().getViewableSnapshot();
			}
		});
	}

	/**
	 * Stores one column's width in col2width and, when appendWidth is set and the column is
	 * visible, adds it to otherColWidths. DIFFS takes the sash width and EXPAND a width from its
	 * sample text whether visible or not; every other column measures its sample text only when
	 * visible and is stored as 0 otherwise.
	 */
	private void computeColumnWidth(ColumnType colType, boolean appendWidth) {
		int colWidth = 0;
		boolean visible = colType.isVisible();
		switch (colType) {
		case DIFFS:
			colWidth = sdView.getSashWidth();
			break;
		case EXPAND:
			// Example: a sample text 45 units wide gives (1 + 45 / 10) * 4 = (1 + 4) * 4 = 20 with
			// integer division.
			colWidth = (1 + textExtent(colType.textForExtent()).x / 10) * 4;
			break;
		default:
			colWidth = visible ? textExtent(colType.textForExtent()).x : 0;
			break;
		}
		col2width.put(colType, Integer.valueOf(colWidth));
		if (appendWidth && colType.isVisible()) {
			otherColWidths += colWidth;
		}
	}

	/**
	 * EXPAND and DIFFS serve as the first column of each role and stay out of otherColWidths; the
	 * remaining columns make up the width reserved to the right of the name.
	 */
	private void computeColumnWidths() {
		// TODO: get the column widths "en bloc"
		computeColumnWidth(ColumnType.EXPAND, false);
		computeColumnWidth(ColumnType.DIFFS, false);
		computeColumnWidth(ColumnType.ATTRIBUTES, true);
		computeColumnWidth(ColumnType.DATE_MODIFIED, true);
		computeColumnWidth(ColumnType.DATE_CREATED, true);
		computeColumnWidth(ColumnType.DATE_OPENED, true);
		computeColumnWidth(ColumnType.SIZE, true);
		computeColumnWidth(ColumnType.OWNER, true);
		computeColumnWidth(ColumnType.GROUP, true);
	}

	/**
	 * Fills each role's area with the row background mapped through the diff color scheme; a role
	 * whose provider gives no background, or whose color has no mapping, is left unpainted.
	 */
	private void drawBackground(IDiffNode dNode, int[] roleXs, int y, int roleWidth, int height) {
		DeltaColor dColor = diffColor();
		for (int roleIx = 0; roleIx < roles.length; ++roleIx) {
			Color clrItemBg = rowInfos.get(roleIx).getBackground(dNode, -1);
			if (clrItemBg != null) {
				Color bg = dColor.colorFromRgb(clrItemBg.getRGB());
				if (bg != null) {
					fillRectangle(roleXs[roleIx], y, roleWidth, height, bg);
				}
			}
		}
	}

	/**
	 * For each role, draws from left to right the first column, the depth indent, an optional
	 * icon, then the name, and the property columns from the right edge. x advances and w shrinks
	 * by each part, so the name and properties share what remains of roleWidth.
	 */
	private void drawForeground(IDiffNode dNode, int nodeIx, int[] roleXs, int lineY, int roleWidth, int lineHeight,
			Image[] images) {
		int offset = depthOffset * dNode.depth();
		int roleIx = 0;
		for (Role role : roles) {
			int x = roleXs[roleIx];
			int w = roleWidth;

			// first column: node number for the first role, delta detail for the others
			int colWidth = 0;
			String colText = "";
			Image image = null;
			if (roleIx == 0) {
				colText = String.valueOf(nodeIx);
			} else {
				Relation relation = relations[roleIx];
				colText = Differencer.getDeltaDetailAsString(dNode, relation);
			}
			// Role 0 uses the EXPAND width and the others the DIFFS width, neither divided by
			// widthFactor.
			colWidth = getFirstColumnWidth(roleIx);
			drawText(colText, x, lineY, colWidth, lineHeight);
			x += colWidth;
			w -= colWidth;
			x += offset;
			w -= offset;
			image = images[roleIx];
			if (image != null) {
				drawImage(image, x, lineY, szImgPrint.x, szImgPrint.y);
				int imgWidth = szImgPrint.x + imgTextGap;
				x += imgWidth;
				w -= imgWidth;
			}

			Rectangle rcDraw = new Rectangle(x, lineY, w, lineHeight);

			IRowInfoProvider rowInfo = rowInfos.get(roleIx);
			String text = rowInfo.getText(dNode);

			if (!text.isEmpty()) {
				// name text gets what remains after the property columns
				int width = rcDraw.width - getOtherColumnWidths();
				width = Math.max(MIN_COL_WIDTH, width);
				drawText(text, rcDraw.x, rcDraw.y, width, rcDraw.height);
			}

			// property columns are laid out from the right edge leftwards
			int propX = rcDraw.x + rcDraw.width;
			int propWidth = 0;
			for (StructProperty prop : props) {
				ColumnType colType = ColumnType.fromStructProperty(prop);
				// Only columns measured with a positive width print; invisible ones were stored as
				// 0.
				if (col2width.get(colType) > 0) {
					text = Differencer.getPropertyValueAsString(dNode.getElement(role), prop);
					propWidth = getColumnWidth(colType);
					// An empty value leaves its slot empty; the next property keeps its own slot.
					propX -= propWidth;
					if (!text.isEmpty()) {
						drawText(text, propX, rcDraw.y, propWidth, rcDraw.height);
					}
				}
			}
			++roleIx;
		}

	}

	/**
	 * Measures, pages and draws one node, returning the y below the row, or Integer.MIN_VALUE when
	 * a new page could not be started. The row height is the largest of the icon height, each
	 * measured role's wrapped name height and singleLineHeight times widthFactor.
	 */
	private int drawNode(IDiffNode dNode, int nodeNum, int[] roleXs, int lineY, int roleWidth) {
		int roleCount = roles.length;
		Rectangle rcPage = getPrintableArea();

		// cache view data for measuring and drawing
		String[] names = new String[roleCount];
		int lineHeight = 0;
		Image[] images = new Image[roleCount];

		// Indentation for this row grows linearly with the node depth, as in drawForeground.
		int depthOffset = this.depthOffset * dNode.depth();

		// measure wrapped texts for the row that requires the most vertical
		// space
		for (int roleIx = 0; roleIx < roleCount; ++roleIx) {
			// A role with a null element is not measured and its images entry stays null, so
			// drawForeground draws no icon for it.
			if (StructDeltaModel.isNullElement(dNode.getElement(roles[roleIx]))) {
				continue;
			}
			IRowInfoProvider rowInfo = rowInfos.get(roleIx);
			Image image = images[roleIx] = rowInfo.getImage(dNode);
			int indent = depthOffset;
			if (image != null) {
				int add = 0;
				if (lineHeight < szImgPrint.y) {
					add = szImgPrint.y;
					lineHeight = add;
				}
				// When an icon is present, the indent reserved for measuring also includes the
				// icon width plus the gap.
				indent += szImgPrint.x + imgTextGap;
			}
			names[roleIx] = rowInfo.getText(dNode);

			// The wrap width matches what drawForeground leaves for the name: roleWidth minus
			// property columns, indent, icon and first column, floored at MIN_COL_WIDTH so a
			// narrow area still measures.
			int colWidth = Math.max(MIN_COL_WIDTH,
					roleWidth - getOtherColumnWidths() - indent - getFirstColumnWidth(roleIx));
			// compute height for wrapped text
			Point textExtent = textExtent(names[roleIx], colWidth);
			if (lineHeight < textExtent.y) {
				lineHeight = textExtent.y;
			}
			if (lineHeight < singleLineHeight * widthFactor) {
				lineHeight = singleLineHeight * widthFactor;
			}
		}

		// If the row no longer fits below lineY, the page is ended and the row continues at the
		// top of the next page.
		if (lineY + lineHeight > rcPage.y + rcPage.height) {
			endPage();
			lineY = rcPage.y;
		}

		assert lineHeight > 0;

		// we are at a new page, so recall startPage()
		if (lineY == rcPage.y && !startPage()) {
			// print checks for this value and stops the whole print.
			return Integer.MIN_VALUE;
		}

		drawBackground(dNode, roleXs, lineY, roleWidth, lineHeight);

		drawForeground(dNode, nodeNum, roleXs, lineY, roleWidth, lineHeight, images);

		// advance by full line height
		lineY += lineHeight;

		// signal continuation
		return lineY;
	}

	protected int getCenterWidth() {
		return centerWidth;
	}

	/**
	 * Example: a stored width of 120 with widthFactor 2 yields 60; getOtherColumnWidths divides
	 * the same way.
	 */
	private int getColumnWidth(ColumnType colType) {
		int colWidth = col2width.get(colType).intValue();
		return colWidth / widthFactor;
	}

	private int getFirstColumnWidth(int roleIx) {
		return col2width.get(roleIx == 0 ? ColumnType.EXPAND : ColumnType.DIFFS);
	}

	private int getOtherColumnWidths() {
		return otherColWidths / widthFactor;
	}

	/**
	 * The new instance measures the columns and reads the view again in its constructor.
	 */
	protected HeaderFooterPrintOp newInstance(IPrinter printer, IProgressMonitor pm) {
		return new StructPrintOp(sdView, printer, pm);
	}

	/**
	 * Node numbers start at 1, and the y returned by each drawNode becomes the next row's start,
	 * so page breaks made there carry over. Cancellation is checked before each node.
	 */
	protected void print(Rectangle rcPrint, int[] roleAreaXs, int roleAreaWidth) {
		int printAreaY = rcPrint.y;
		int nodeIx = 0;
		for (IDiffNode currNode : dNodes) {
			if (pm.isCanceled()) {
				break;
			}
			++nodeIx;
			printAreaY = drawNode(currNode, nodeIx, roleAreaXs, printAreaY, roleAreaWidth);
			if (printAreaY == Integer.MIN_VALUE) {
				// TODO: provide better information
				return;
			}
		}
	}

}
