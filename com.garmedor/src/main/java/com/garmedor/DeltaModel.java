package com.garmedor;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IFilters;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.IDeltaListener;
import com.garmedor.ui.IDeltaSummary;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Comparator;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Base of the comparison models: holds the document the model compares, its listeners
 * ({@link IDeltaListener}, told of every {@link DeltaModelEvent}), the summary of the last
 * comparison and the node order. Comparison start and end are also passed on to the document, so
 * its listeners learn that it is working.
 */
public abstract class DeltaModel extends EventManager implements IDeltaModel {

	private static final Logger LOG = LoggerFactory.getLogger(DeltaModel.class);

	private volatile IDeltaDoc dDoc;
	private volatile IDeltaSummary summary;
	private volatile Comparator<IDiffNode> sorter;
	private volatile boolean disposed;
	private volatile String name;

	/**
	 * @param dDoc the document to compare, not null
	 */
	protected DeltaModel(IDeltaDoc dDoc) {
		if (dDoc == null) {
			throw new NullPointerException("dDoc"); //$NON-NLS-1$
		}
		this.dDoc = dDoc;
	}

	/**
	 * True for the stand-in of a missing side: null or a {@link NullStructElement}.
	 */
	public static boolean isNullElement(Object element) {
		return element == null || element instanceof NullStructElement;
	}

	/**
	 * The name given with {@link #setName(String)}, else the document's name; null once disposed
	 * without a name.
	 */
	public String getName() {
		String given = name;
		if (given != null) {
			return given;
		}
		IDeltaDoc doc = dDoc;
		return doc != null ? doc.getName() : null;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The document this model compares; null once the model is disposed.
	 */
	public IDeltaDoc deltaDoc() {
		return dDoc;
	}

	/**
	 * The document this model compares.
	 *
	 * @throws IllegalStateException once the model is disposed
	 */
	protected IDeltaDoc requireDoc() {
		IDeltaDoc doc = dDoc;
		if (doc == null) {
			throw new IllegalStateException("The model is disposed."); //$NON-NLS-1$
		}
		return doc;
	}

	/**
	 * The document's filters; null once the model is disposed.
	 */
	public IFilters filters() {
		IDeltaDoc doc = dDoc;
		return doc != null ? doc.filters() : null;
	}

	/**
	 * Whether the document compares three sides; false once the model is disposed.
	 */
	public boolean isThreeWay() {
		IDeltaDoc doc = dDoc;
		return doc != null && doc.isThreeWay();
	}

	/**
	 * The number of sides compared: 3 in three-way, else 2.
	 */
	public int roleCount() {
		return isThreeWay() ? 3 : 2;
	}

	/**
	 * Makes the summary of the model's current state.
	 */
	protected abstract IDeltaSummary createSummary();

	/**
	 * The summary of the last comparison, or null before the first.
	 */
	public IDeltaSummary summary() {
		return summary;
	}

	protected void setSummary(IDeltaSummary summary) {
		this.summary = summary;
	}

	/**
	 * The order of sibling nodes, or null for the order in which they were found.
	 */
	public Comparator<IDiffNode> getSorter() {
		return sorter;
	}

	public void setSorter(Comparator<IDiffNode> sorter) {
		this.sorter = sorter;
	}

	/**
	 * Whether the model has differences it could merge into REF without a conflict.
	 */
	public boolean canMergeNonConflicts() {
		return false;
	}

	/**
	 * Merges the non-conflicting differences, asking the user where needed.
	 *
	 * @param pm the progress monitor
	 * @throws MergeException if the merge could not be completed
	 */
	protected abstract void mergeNonConflicts(IProgressMonitor pm) throws MergeException;

	/**
	 * Runs {@link #mergeNonConflicts(IProgressMonitor)} in a background job and returns the
	 * scheduled job. A failure ends the job with an error status (shown by the platform).
	 */
	public Job mergeNonConflicts() {
		Job job = new Job(Msg.DeltaModel_mergeNonConflicts) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					mergeNonConflicts(monitor);
					return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
				} catch (MergeException e) {
					Throwable cause = e.getCause() != null ? e.getCause() : e;
					return new Status(IStatus.ERROR, GarmeDorPlugin.getPluginId(), cause.getMessage(), cause);
				}
			}
		};
		job.setUser(true);
		job.schedule();
		return job;
	}

	/**
	 * Tells the listeners about a change of the model's nodes or state.
	 */
	public void fireEvent(DeltaModelEvent.Type type, Object detail) {
		notifyListeners(new DeltaModelEvent(this, type, detail));
	}

	/**
	 * Tells the listeners about a change that concerns only what the views show (expansion,
	 * selection, tree refresh, comparison start and end). Listeners are called on the calling
	 * thread; they move to the UI thread themselves.
	 */
	public void fireUiEvent(DeltaModelEvent.Type type, Object detail) {
		notifyListeners(new DeltaModelEvent(this, type, detail));
	}

	/**
	 * Tells the listeners unless the model is disposed.
	 */
	protected void notifyListeners(DeltaModelEvent event) {
		if (!disposed) {
			notifyListenersAlways(event);
		}
	}

	/**
	 * Tells the document (comparison start and end) and every listener, whatever the model's
	 * state. A listener that throws is logged and the others are still told.
	 */
	protected void notifyListenersAlways(DeltaModelEvent event) {
		IDeltaDoc doc = dDoc;
		if (doc instanceof DeltaDoc deltaDoc) {
			if (event.getType() == DeltaModelEvent.Type.BEGIN_COMPARE) {
				deltaDoc.fireComparing();
			} else if (event.getType() == DeltaModelEvent.Type.END_COMPARE) {
				deltaDoc.fireDone();
			}
		}
		for (Object listener : getListeners()) {
			try {
				((IDeltaListener) listener).handleEvent(event);
			} catch (RuntimeException e) {
				LOG.error("Delta listener failed on " + event, e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Drops the listeners, the summary and the document.
	 */
	public void dispose() {
		disposed = true;
		clearListeners();
		summary = null;
		sorter = null;
		dDoc = null;
	}
}
