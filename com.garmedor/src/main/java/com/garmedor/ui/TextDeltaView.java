/*
 * Shows each side in a read-only StyledText in the text font and, on each content update, fills
 * the sides from the documents of a TextDeltaModel and tints every line touched by a differing
 * range. Each side keeps its own scroll bars since no shared centre is laid out. A read failure is
 * handed to the alert service under one fixed key.
 */
package com.garmedor.ui;

import com.garmedor.differencer.range.DiffRange;
import com.garmedor.script.Role;
import com.garmedor.text.TextDeltaModel;

import java.io.IOException;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Scrollable;

/**
 * The plainest comparison of a file pair or triple: the text of each side, side by side, with the
 * line ranges that differ marked, as the document's {@link TextDeltaModel} computes them.
 */
public class TextDeltaView extends DeltaView {

	/**
	 * One fixed key, so each update reports its outcome under the same alert.
	 */
	private static final String READ_ERROR = "READ_ERROR"; //$NON-NLS-1$

	public TextDeltaView(Composite parent, int viewIx) {
		super(parent, SWT.NONE, viewIx);
	}

	@Override
	protected DeltaActionController createController() {
		return new DeltaActionController() {
			@Override
			protected SummaryStatusLineGroup createSummaryPanels() {
				return null; // the status line counts items of folder comparisons
			}
		};
	}

	@Override
	protected ContentArea createContentArea(Composite parent, Role role) {
		ContentArea area = new ContentArea(parent, SWT.NONE, this, role) {
			private final StyledText text = new StyledText(this, SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);

			@Override
			public Scrollable scrollable() {
				return text;
			}
		};
		// The anonymous subclass creates its StyledText while being constructed, so scrollable()
		// already returns it here.
		area.scrollable().setFont(JFaceResources.getTextFont());
		area.postPopulate();
		return area;
	}

	/**
	 * Each side scrolls on its own: the view has no shared scroll bar.
	 */
	@Override
	public int commonScrollableWidth() {
		// With zero, DeltaViewLayout gives the whole width to the content areas and hides the
		// centre.
		return 0;
	}

	@Override
	protected void updateContent() {
		super.updateContent();
		// Any other model gets only the superclass update and no alert call.
		if (!(deltaModel() instanceof TextDeltaModel))
			return;
		TextDeltaModel model = (TextDeltaModel)deltaModel();
		String error = null;
		try {
			Map<Role, IDocument> documents = model.documents();
			DiffRange[] deltas = model.deltas();
			RGB bg = DeltaColor.getListBackgroundSystemColor().getRGB();
			// Falls back to the light-theme change colour, then blends it with the list background
			// at factor 0.25 into one colour shared by all sides.
			RGB change = DeltaColor.rawChangeRgb() != null ? DeltaColor.rawChangeRgb() : SemanticDefaults.LIGHT_CHANGE;
			Color marked = deltaColor().colorFromRgb(DeltaColor.blend(change, bg, 0.25));
			for (Role role : roles()) {
				StyledText text = (StyledText)scrollable(role);
				text.setText(documents.get(role) != null ? documents.get(role).get() : ""); //$NON-NLS-1$
				for (DiffRange delta : deltas) {
					// Empty ranges are skipped because offset + length - 1 would point before the
					// range. Example: offset 10, length 3 marks from the line of offset 10 through
					// the line of offset 12.
					if (delta.isSame() || delta.length(role) == 0)
						continue;
					int first = text.getLineAtOffset(delta.offset(role));
					int last = text.getLineAtOffset(delta.offset(role) + delta.length(role) - 1);
					text.setLineBackground(first, last - first + 1, marked);
				}
			}
		} catch (IOException e) {
			// An exception with no message still yields text through toString.
			error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
		}
		controller().alerts().showError(READ_ERROR, error);
	}
}
