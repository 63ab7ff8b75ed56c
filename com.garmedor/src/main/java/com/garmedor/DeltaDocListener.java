package com.garmedor;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaDocListener;
import com.garmedor.ui.DeltaView;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Follows the document of a view: hears the events of the view's current document and moves to
 * the new one when the view's input changes ("INPUT" property), telling the subclass. Subclasses
 * override the events they need; {@link #dispose()} unhooks it.
 */
public abstract class DeltaDocListener {

	private static final String INPUT = "INPUT"; //$NON-NLS-1$

	private final DeltaView dView;
	private IDeltaDoc dDoc;

	private final IDeltaDocListener onDoc = new IDeltaDocListener() {
		@Override
		public void comparing() {
			DeltaDocListener.this.comparing();
		}

		@Override
		public void done() {
			DeltaDocListener.this.done();
		}

		@Override
		public void threeWayChanged(boolean threeWay) {
			DeltaDocListener.this.threeWayChanged(threeWay);
		}
	};

	private final IPropertyChangeListener onView = new IPropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (INPUT.equals(event.getProperty())) {
				setDoc(dView.getInput());
			}
		}
	};

	/**
	 * Starts following the view's document (without calling {@link #diffDocChanged}, as the
	 * subclass is not built yet).
	 */
	protected DeltaDocListener(DeltaView dView) {
		this.dView = dView;
		dDoc = dView.getInput();
		if (dDoc != null) {
			dDoc.addDiffDocListener(onDoc);
		}
		dView.addPropertyListener(onView);
	}

	private synchronized void setDoc(IDeltaDoc newDoc) {
		IDeltaDoc oldDoc = dDoc;
		if (oldDoc == newDoc) {
			return;
		}
		if (oldDoc != null) {
			oldDoc.removeDiffDocListener(onDoc);
		}
		dDoc = newDoc;
		if (newDoc != null) {
			newDoc.addDiffDocListener(onDoc);
		}
		diffDocChanged(oldDoc, newDoc);
	}

	/** A comparison of the document started. */
	protected void comparing() {
		// nothing
	}

	/** A comparison of the document ended. */
	protected void done() {
		// nothing
	}

	/** The document switched between two and three sides. */
	protected void threeWayChanged(boolean threeWay) {
		// nothing
	}

	/** The view got another document (either may be null). */
	protected void diffDocChanged(IDeltaDoc oldValue, IDeltaDoc newValue) {
		// nothing
	}

	/**
	 * Stops following the view and its document.
	 */
	public void dispose() {
		dView.removePropertyListener(onView);
		synchronized (this) {
			if (dDoc != null) {
				dDoc.removeDiffDocListener(onDoc);
				dDoc = null;
			}
		}
	}
}
