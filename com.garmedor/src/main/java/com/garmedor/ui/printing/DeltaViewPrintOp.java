package com.garmedor.ui.printing;

import com.garmedor.Relation;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaView;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Prints a comparison view: the body of each page is split into one area per side, left to right
 * in the order of the sides, with a gap of {@link #getCenterWidth()} between them; the header
 * names the sides.
 */
public abstract class DeltaViewPrintOp extends HeaderFooterPrintOp {

	/** Whether the view compares three sides. */
	protected final boolean threeWay;
	/** The sides, in the order of their areas. */
	protected final Role[] roles;
	private final DeltaView view;

	protected DeltaViewPrintOp(DeltaView view, IPrinter printer, IProgressMonitor pm) {
		super(printer, pm);
		this.view = view;
		this.threeWay = view.isThreeWay();
		this.roles = Relation.roles(threeWay).toArray(new Role[0]);
	}

	/**
	 * @return the colours of the differences of the view
	 */
	protected DeltaColor diffColor() {
		return view.deltaColor();
	}

	/**
	 * @return the gap between the areas of the sides
	 */
	protected abstract int getCenterWidth();

	/**
	 * Prints the view.
	 *
	 * @param rcPrint the printable area of a page
	 * @param roleAreaXs the left edge of the area of each side, in the order of {@link #roles}
	 * @param roleAreaWidth the width of the area of a side
	 */
	protected abstract void print(Rectangle rcPrint, int[] roleAreaXs, int roleAreaWidth);

	@Override
	protected void printBody() {
		Rectangle rcPrint = getPrintableArea();
		int center = getCenterWidth();
		int width = (rcPrint.width - (roles.length - 1) * center) / roles.length;
		int[] xs = new int[roles.length];
		for (int ix = 0; ix < roles.length; ix++) {
			xs[ix] = rcPrint.x + ix * (width + center);
		}
		print(rcPrint, xs, width);
	}

	/**
	 * @return the locations of the sides, in order
	 */
	@Override
	protected String headerText() {
		IDeltaDoc doc = view.getInput();
		StringBuilder text = new StringBuilder();
		for (Role role : roles) {
			UriInfo uriInfo = doc != null ? doc.uriInfo(role) : null;
			if (text.length() > 0) {
				text.append("  |  "); //$NON-NLS-1$
			}
			text.append(uriInfo != null && uriInfo.uri() != null ? uriInfo.uri() : role.getDisplayName(threeWay));
		}
		return text.toString();
	}
}
