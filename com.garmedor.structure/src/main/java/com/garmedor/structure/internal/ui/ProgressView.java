package com.garmedor.structure.internal.ui;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.StructException;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.sync.IOperationErrorListener;
import com.garmedor.structure.internal.sync.IOperationStateListener;
import com.garmedor.structure.internal.sync.ISyncOperation;
import com.garmedor.ui.ControlUtil;
import com.norvabex.StringUtil;
import com.norvabex.eclipse.util.SizeFormatter;
import com.norvabex.eclipse.util.TimeFormatter;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.interfaces.ISyncProgressMonitorUI;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.ui.swt.SyncProgressMonitorProxy;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A UI element that is capable of showing a set of progress messages as well as
 * a list of errors that occurred.
 */
public class ProgressView extends Composite implements SyncModel.ISyncModelEventListener {

	/**
	 * This is the width in dialog units given to the view and its inner composite when margin is
	 * true.
	 */
	private static final int DIALOG_AREA_WIDTH_DLUS = 400;

	/**
	 * Make available the label IDs together with their semantics that we use
	 * in the synchronization operation.
	 */
	enum LabelId {

		/**
		 * Identifies the {@link Label} that contains the numbers of remaining
		 * items and bytes.
		 */
		ITEMS,

		/**
		 * The label that shows the current task name, as set by
		 * {@link ISyncProgressMonitor#beginTask(String, int)} or
		 * {@code setTaskName(String)}.
		 */
		OPERATION,

		/**
		 * The label that contains the speed so far.
		 */
		SPEED,

		/**
		 * The label that shows the time remaining.
		 */
		TIME,

		/**
		 * The label that shows the current resource URI (e.g.
		 * "work/content/40384.doc").
		 */
		URI;
	}

	/**
	 * This the implementation of {@link ISyncProgressMonitorUI} used by
	 * {@link ProgressView}.
	 */
	private static class SyncProgressMonitorUI implements ISyncProgressMonitorUI {

		/**
		 * {@code true} iff the user has canceled.
		 */
		private boolean canceled;

		/**
		 * Every LabelId must have an entry here, because the setters call get() and use the result
		 * without a check. createLabels fills all five.
		 */
		private Map<LabelId, Label> id2label;

		/**
		 * The {@link ProgressBar} that is monitored by this object.
		 */
		private final ProgressBar pb;

		/**
		 * The number of bytes remaining. Negative values are stored as zero.
		 */
		private long remainingSize;

		/**
		 * The total number of items (resources) involved in the synchronization
		 * operation.
		 */
		private int totalItems;

		/**
		 * The total size involved in the synchronization operation.
		 */
		private long totalSize;

		/**
		 * Constructor.
		 *
		 * @param pb
		 *            {@link ProgressBar}
		 * @param id2label
		 *            Map that associates the various elements with the several
		 *            labels.
		 */
		public SyncProgressMonitorUI(ProgressBar pb, Map<LabelId, Label> id2label) {
			this.pb = pb;
			this.id2label = id2label;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.norvabex.interfaces.ISyncProgressMonitorUI#beginTask(java.lang
		 * .String, int)
		 */
		@Override
		public void beginTask(String name, int totalWork) {

			// With known total work the bar runs from 0 to 100, so worked(50) fills half of it.
			// With IProgressMonitor.UNKNOWN the maximum is Integer.MAX_VALUE, so the same value
			// barely moves the bar.
			int maximum = totalWork != IProgressMonitor.UNKNOWN ? 100 : Integer.MAX_VALUE;
			pb.setMaximum(maximum);
			pb.setSelection(0);

			setTaskName(name);

			// The task name label may change width, so the parent is laid out again to fit it.
			pb.getParent().layout();
		}

		/*
		 * (non-Javadoc)
		 * @see com.norvabex.interfaces.ISyncProgressMonitorUI#done()
		 */
		@Override
		public void done() {

			if (pb != null) {
				// Completion always shows a full bar, whatever the last worked() value was.
				pb.setSelection(pb.getMaximum());
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.norvabex.interfaces.ISyncProgressMonitor#internalWorked()
		 */
		@Override
		public void internalWorked(double work) {
			// IGNORE
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.norvabex.interfaces.ISyncProgressMonitorUI#isCanceled()
		 */
		@Override
		public boolean isCanceled() {
			return canceled;
		}

		/**
		 * Mark this monitor canceled.
		 *
		 * @param canceled
		 *            True for canceled.
		 */
		public void setCanceled(boolean canceled) {
			this.canceled = canceled;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.norvabex.interfaces.ISyncProgressMonitorUI#setRemainingItems(int)
		 */
		@Override
		public void setRemainingItems(int remainingItems) {

			// This is the only setter that refreshes the ITEMS label. setRemainingSize,
			// setTotalItems and setTotalSize only store values, so they must be called first for
			// their numbers to show here.
			id2label.get(LabelId.ITEMS).setText(
				NLS.bind(StructMsg.SpmUI_items, new Object[] {
					remainingItems,
					SizeFormatter.format(remainingSize, 2),
					totalItems,
					SizeFormatter.format(totalSize, 2)
				})
			);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.norvabex.interfaces.ISyncProgressMonitorUI#setRemainingSize(long)
		 */
		@Override
		public void setRemainingSize(long remainingSize) {

			// Negative sizes are clamped, so the ITEMS label never shows a negative remaining
			// size.
			if (remainingSize < 0) {
				remainingSize = 0;
			}

			this.remainingSize = remainingSize;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.norvabex.interfaces.ISyncProgressMonitorUI#setRemainingTime(long
		 * )
		 */
		@Override
		public void setRemainingTime(long remainingTime) {

			id2label.get(LabelId.TIME).setText(TimeFormatter.formatDelta(remainingTime));
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.norvabex.interfaces.ISyncProgressMonitorUI#setSpeed(long)
		 */
		@Override
		public void setSpeed(long speed) {
			id2label.get(LabelId.SPEED).setText(
				NLS.bind(StructMsg.SpmUI_speed, SizeFormatter.format(speed, 1)));
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.norvabex.interfaces.ISyncProgressMonitorUI#setTaskName(java.lang
		 * .String)
		 */
		@Override
		public void setTaskName(String name) {
			// The colon is appended because this label heads the row, with the URI label to its
			// right.
			id2label.get(LabelId.OPERATION).setText(StringUtil.makeSafe(name) + ':');
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.norvabex.interfaces.ISyncProgressMonitorUI#setTotalItems(int)
		 */
		@Override
		public void setTotalItems(int totalItems) {
			this.totalItems = totalItems;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.norvabex.interfaces.ISyncProgressMonitorUI#setTotalSize(long)
		 */
		@Override
		public void setTotalSize(long totalSize) {
			this.totalSize = totalSize;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.norvabex.interfaces.ISyncProgressMonitorUI#subTask(java.lang.String
		 * )
		 */
		@Override
		public void subTask(String name) {
			id2label.get(LabelId.URI).setText(StringUtil.makeSafe(name));
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.norvabex.interfaces.ISyncProgressMonitorUI#worked(int)
		 */
		@Override
		public void worked(int worked) {
			pb.setSelection(worked);
		}
	}

	/** The Stop button operation cancels the synchronization task. */
	private ToolItem tiStop;

	/** Progress monitor. */
	private ISyncProgressMonitor spm;

	/** Progress monitor UI. */
	private ISyncProgressMonitorUI spmUI;

	/** The composite that contains the error table. */
	private Composite cmpError;

	/**
	 * The error table that shows process error events. This implicitly is our
	 * error log. The list cannot be cleared by the user.
	 */
	private Table errorTable;

	/** When {@code true}, the UI gets a fixed dialog width hint. */
	private boolean margin;

	/** Run when the attached operation ends; null to call done(). */
	private Runnable completionPolicy;

	/** Set once done() has run. */
	private volatile boolean operationCompleted;

	/** The binding to the attached operation, null when none is attached. */
	private volatile OperationViewBinding binding;

	/** Counts the attachments, so a late event of an earlier one is told apart. */
	private long generation;

	private IOperationStateListener onState;

	private IOperationErrorListener onError;

	/**
	 * Constructor.
	 *
	 * @param parent
	 *            Parent
	 * @param style
	 *            SWTStyle.
	 * @param margin
	 *            {@code true} when this UI element lives in a dialog and
	 *            therefore should be given the dialog area width.
	 */
	public ProgressView(Composite parent, int style, boolean margin) {

		super(parent, style);

		// createContents reads this flag, so it has to be set before that method runs.
		this.margin = margin;
	}

	/**
	 * Delayed initialization. Invoke this immediately after construction.
	 */
	public void createContents() {

		// We need 3 columns.
		GridLayout gl = new GridLayout();
		gl.numColumns = 3;

		// The inner composite holds the progress labels, the progress bar and
		// the Stop button; the error table is a sibling of it.
		Composite cmpInner = new Composite(this, SWT.NONE);
		cmpInner.setLayout(gl);

		// The width hint is 400 dialog units converted to horizontal pixels when margin is set,
		// and 0 otherwise.
		int dialogWidth =
			(margin ? ControlUtil.convertDLUsToPixels(this, DIALOG_AREA_WIDTH_DLUS, false) : 0);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = dialogWidth;
		gd.horizontalSpan = 3;
		cmpInner.setLayoutData(gd);

		// This is the layout of this composite itself. Zero margins let the inner composite reach
		// its edges, and three columns match the inner composite's horizontal span of 3.
		gl = new GridLayout();

		gl.marginLeft = 0;
		gl.marginTop = 0;
		gl.marginRight = 0;
		gl.marginBottom = 0;

		gl.numColumns = 3;

		setLayout(gl);

		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = dialogWidth;
		gd.horizontalSpan = 3;
		setLayoutData(gd);

		Map<LabelId, Label> id2label = createLabels(cmpInner);

		spm = createProgressMonitor(cmpInner, id2label);

		// marginHeight is left at the GridLayout default above. It becomes the error table's top
		// margin, so the table keeps a gap below the progress controls.
		createErrorTable(gl.marginHeight);
	}

	/**
	 * Create and initialize the error table.
	 *
	 * @param marginTop
	 *            Top margin. Zero when we don't want a margin, for example
	 *            because the control in in the last row. A specification >0
	 *            prevents the error table from shrinking to the top edge.
	 */
	private void createErrorTable(int marginTop) {

		GridLayout gl = new GridLayout();
		gl.marginBottom = 0;
		gl.marginTop = marginTop;
		gl.marginWidth = 0;

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The error composite takes no layout space until showErrorMessage clears exclude on the
		// first error.
		gd.exclude = true;

		cmpError = new Composite(this, SWT.NONE);
		cmpError.setLayout(gl);
		cmpError.setLayoutData(gd);

		gd = new GridData(SWT.FILL, SWT.FILL, true, true);

		int heightInDlus = 40;

		// The error table's minimum height is 40 dialog units, converted vertically to pixels.
		gd.heightHint = ControlUtil.convertDLUsToPixels(this, heightInDlus, true);

		errorTable = new Table(cmpError, SWT.BORDER);
		errorTable.setLayoutData(gd);
		errorTable.setHeaderVisible(true);

		TableColumn tc = new TableColumn(errorTable, SWT.LEFT);
		// There is a single column, whose width handleResize sets to fill the table.
		tc.setText(getErrorLabel());
	}

	/**
	 * Create the labels.
	 *
	 * @param cmpInner
	 *            Parent of this component.
	 *
	 * @return Map label ID to label.
	 */
	private Map<LabelId, Label> createLabels(Composite cmpInner) {

		// This maps some element IDs to the associated labels. This is needed
		// because we set the text in the labels for some view operations in
		// other places.
		Map<LabelId, Label> id2label = new HashMap<LabelId, Label>();

		// Create (and connect) the controls:

		// Operation
		Label lblTask = new Label(cmpInner, SWT.NONE);
		id2label.put(LabelId.OPERATION, lblTask);
		lblTask.setText(StructMsg.ProgressView_estimating);
		lblTask.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

		// Sub task label. This differs from lblTask in that we shorten the
		// text is it is excessively long. But we have to shorten the text not
		// only when it is set, but also whenever the label is re-sized. For
		// this reason, we sub-class the label and register the resize listener
		// in its initializer.
		Label lblSubTask = new Label(cmpInner, SWT.NONE) {
			// This is the text from the last setText().
			String text;

			/**
			 * Register the resize listener.
			 */
			{
				// The stored text is reapplied on every resize, because an ellipsis computed for
				// the old width would be wrong for the new one.
				addListener(SWT.Resize, new Listener() {

					/*
					 * (non-Javadoc)
					 *
					 * @see
					 * org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse
					 * .swt.widgets.Event)
					 */
					@Override
					public void handleEvent(Event e) {

						// Setting the text again entails (re-)ellipsizing it
						// (if necessary).
						setText(text);

						// handleResize dereferences errorTable, so the table must exist by the
						// time this label first receives a resize. createContents creates it
						// before returning.
						ProgressView.this.handleResize();
					};
				});
			}

			/*
			 * Overriding this prevents us from having to accept the
			 * SWT.SUBCLASS style bit.
			 *
			 * @see org.eclipse.swt.widgets.Widget#checkSubclass()
			 */
			@Override
			protected void checkSubclass() {
				// IGNORE
			}

			/**
			 * Shorten the text if necessary.
			 */
			@Override
			public void setText(String text) {

				super.setText(StringUtil.ellipsize(text, this, -1));
				// The unshortened text is kept so a later resize can ellipsize it again from the
				// full string, for example to show more of it when the label widens.
				this.text = text;
			}
		};
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.horizontalSpan = 2;
		lblSubTask.setLayoutData(gd);
		id2label.put(LabelId.URI, lblSubTask);

		// Time label
		Label lblTimeLabel = new Label(cmpInner, SWT.NONE);
		lblTimeLabel.setText(StructMsg.SpmUI_timeLabel);
		lblTimeLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

		Label lblTime = new Label(cmpInner, SWT.NONE);
		lblTime.setText(StructMsg.ProgressView_estimating);
		gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.horizontalSpan = 2;
		lblTime.setLayoutData(gd);
		id2label.put(LabelId.TIME, lblTime);

		// Number of items
		Label lblItemsLabel = new Label(cmpInner, SWT.NONE);
		lblItemsLabel.setText(StructMsg.SpmUI_itemsLabel);
		lblItemsLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

		Label lblItems = new Label(cmpInner, SWT.NONE);
		lblItems.setText(StructMsg.ProgressView_estimating);
		gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.horizontalSpan = 2;
		lblItems.setLayoutData(gd);
		id2label.put(LabelId.ITEMS, lblItems);

		// Speed
		Label lblTimeSpeedLabel = new Label(cmpInner, SWT.NONE);
		lblTimeSpeedLabel.setText(StructMsg.SpmUI_speedLabel);
		lblTimeSpeedLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

		Label lblTimeSpeed = new Label(cmpInner, SWT.NONE);
		lblTimeSpeed.setText(StructMsg.ProgressView_estimating);
		gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.horizontalSpan = 2;
		lblTimeSpeed.setLayoutData(gd);
		id2label.put(LabelId.SPEED, lblTimeSpeed);
		return id2label;
	}

	private ISyncProgressMonitor createProgressMonitor(
		Composite cmpInner, final Map<LabelId, Label> id2label) {

		// Also create a ProgressBar .
		ProgressBar pb = new ProgressBar(cmpInner, SWT.HORIZONTAL);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalSpan = 2;
		pb.setLayoutData(gd);

		ToolBar tbStop = new ToolBar(cmpInner, SWT.FLAT);
		tiStop = new ToolItem(tbStop, SWT.PUSH);
		tiStop.setImage(ImageCache.getImage(ImageConst.STOP));

		tiStop.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse
			 * .swt.events .SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent event) {
				// This reads the field spm at click time, not the local declared below.
				// createContents assigns that field once this method returns.
				cancel();
			}
		});

		// This listener is attached to this composite, so ESC cancels only while the composite has
		// keyboard focus.
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				if (event.keyCode == SWT.ESC) {
					cancel();
				}
			}
		});

		tbStop.setLayoutData(new GridData());

		spmUI = new SyncProgressMonitorUI(pb, id2label);

		tiStop.setToolTipText(StructMsg.ProgressView_stop);

		// MT side effect: spm interacts with spmUI to display progress
		ISyncProgressMonitor spm = new SyncProgressMonitorProxy(cmpInner, spmUI);

		return spm;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.garmedor.structure.internal.ui.SyncModel.ISyncModelEventListener
	 * #done()
	 */
	@Override
	public void done() {
		// The monitor is marked canceled after completion, so any further isCanceled check stops
		// the work. The Stop button is then disabled because there is nothing left to cancel.
		spm.setCanceled(true); // been there, done that.
		spm.subTask(StructMsg.ProgressView_done);
		tiStop.setEnabled(false);
		spmUI.setRemainingSize(0);
		spmUI.setRemainingItems(0);
		spmUI.setRemainingTime(0);
		operationCompleted = true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.garmedor.structure.internal.ui.SyncModel.ISyncModelEventListener
	 * #getControl()
	 */
	@Override
	public Control getControl() {
		return this;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.garmedor.structure.internal.ui.SyncModel.ISyncModelEventListener
	 * #getErrorLabel()
	 */
	@Override
	public String getErrorLabel() {
		return StructMsg.ProgressView_error;
	}

	/**
	 * Generate a formatted error message based on the given exception.
	 *
	 * @param ex
	 *            Exception
	 *
	 * @return Formatted error message.
	 */
	protected String[] getErrorMessage(StructException ex) {

		return new String[] {
			ex.getLocalizedMessage(),
			""
		};
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.garmedor.structure.internal.ui.SyncModel.ISyncModelEventListener
	 * #handleException(java.lang.Throwable)
	 */
	@Override
	public boolean handleException(final Throwable ex) {
		// The message is taken on the calling thread, and only the string is handed to the UI
		// thread.
		final String msg = ex.getLocalizedMessage();

		// Make sure we always execute in UI thread.
		UiExecutor.instance().execute(new Runnable() {

			@Override
			public void run() {
				// The view may be disposed between scheduling this runnable and running it.
				if (!errorTable.isDisposed()) {
					showErrorMessage(msg);
				}
			}
		});

		// This reports true even when the table was already disposed and nothing was shown.
		return true;
	}

	/**
	 * Invoked to take care about the proportions of the error table columns
	 * after a resize event.
	 */
	final void handleResize() {

		Rectangle rcClient = errorTable.getClientArea();
		// The client area is empty before the first layout, or while the error composite is
		// excluded. Skipping here avoids setting zero or negative column widths.
		if (rcClient.isEmpty()) {
			return;
		}

		// All columns get the same share of the client area width.
		int cnCols = errorTable.getColumnCount();

		// Each column gets one pixel less than its equal share, so together they stay narrower
		// than the client area. For example, width 401 with one column gives 400, and with two
		// columns gives 199 each.
		int xWidth = (cnCols > 0 ? rcClient.width / cnCols - 1 : rcClient.width);
		for (int ixCol = 0; ixCol < cnCols; ixCol++) {
			errorTable.getColumn(ixCol).setWidth(xWidth);
		}
	}

	/**
	 * Shows the progress, errors and end of a sync operation: the operation's monitor reports to
	 * this view, Stop cancels the operation, and the completion policy runs once the operation
	 * ends. Replaces an operation attached before. May be called from any thread.
	 */
	@Override
	public void attachOperation(final ISyncOperation op) {
		final OperationViewBinding newBinding;
		synchronized (this) {
			detachOperation();
			if (op == null) {
				return;
			}
			newBinding = new OperationViewBinding(op, ++generation);
			binding = newBinding;
			operationCompleted = false;
			onState = (operation, from, to) -> {
				if (to.isTerminal()) {
					complete(newBinding);
				}
			};
			onError = (operation, error) -> {
				if (newBinding.isCurrent(binding)) {
					handleException(error);
				}
			};
			op.attachUiDelegate(spm);
			op.addStateListener(onState);
			op.addErrorListener(onError);
		}
		// Errors are shown outside the lock: showing waits for the UI thread.
		for (Throwable error : op.errors()) {
			handleException(error);
		}
		if (op.state().isTerminal()) {
			complete(newBinding);
		}
	}

	/**
	 * Stops showing the attached operation, which goes on running. Does nothing when none is
	 * attached.
	 */
	public synchronized void detachOperation() {
		final OperationViewBinding old = binding;
		if (old == null) {
			return;
		}
		binding = null;
		old.invalidate();
		old.operation.removeStateListener(onState);
		old.operation.removeErrorListener(onError);
		old.operation.detachUiDelegate();
		onState = null;
		onError = null;
	}

	/**
	 * Returns if done() has run, i.e. the view shows a finished operation.
	 */
	public boolean isOperationCompleted() {
		return operationCompleted;
	}

	/**
	 * Sets what runs in the UI thread when the attached operation ends; null calls done().
	 */
	public void setCompletionPolicy(Runnable completionPolicy) {
		this.completionPolicy = completionPolicy;
	}

	/**
	 * Cancels the work shown: the monitor and the attached operation.
	 */
	private void cancel() {
		spm.setCanceled(true);
		final OperationViewBinding current = binding;
		if (current != null) {
			current.operation.requestCancel();
		}
	}

	/**
	 * Runs the completion policy in the UI thread, unless the binding is no longer current or the
	 * view is gone.
	 */
	private void complete(final OperationViewBinding ended) {
		if (isDisposed()) {
			return;
		}
		UiExecutor.instance().asyncExec(getDisplay(), new Runnable() {
			@Override
			public void run() {
				if (isDisposed() || !ended.isCurrent(binding)) {
					return;
				}
				if (completionPolicy != null) {
					completionPolicy.run();
				} else if (!operationCompleted) {
					done();
				}
			}
		});
	}

	/**
	 * @return {@code true} if at least one error is shown in the error table.
	 */
	public boolean hasErrors() {

		if (errorTable.getItemCount() > 0) {
			return true;
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.garmedor.structure.internal.ui.SyncModel.ISyncModelEventListener
	 * #monitor()
	 */
	@Override
	public ISyncProgressMonitor monitor() {
		return spm;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.garmedor.structure.internal.ui.SyncModel.ISyncModelEventListener
	 * #synchronizing()
	 */
	@Override
	public void synchronizing() {
		// IGNORED
	}

	/**
	 * Show the given error message in the message view..
	 *
	 * @param message
	 *            Message
	 */
	private void showErrorMessage(String message) {

		// Empty messages are replaced, so an error row is never blank.
		if (StringUtil.isEmpty(message)) {
			message = StructMsg.ResourceMessage_internalError;
		}

		// Append a new row to the table.
		final TableItem item = new TableItem(errorTable, SWT.NONE);
		item.setText(message);

		// On first error entry, make the error table visible and enlarge
		// the shell so the table becomes visible to the user.
		GridData gdParent = (GridData) cmpError.getLayoutData();
		// The exclude flag doubles as the "no error shown yet" marker, so the shell grows only
		// once. Later errors only append rows.
		if (gdParent.exclude) {
			gdParent.exclude = false;
			cmpError.getParent().layout();

			// Rather than pack(), increase the shell height by the height of
			// the error composite.
			Point sizeCmpError = cmpError.computeSize(cmpError.getSize().x, -1);
			Shell shell = cmpError.getShell();
			Rectangle rect = shell.getBounds();
			rect.height += sizeCmpError.y;
			shell.setBounds(rect);
		}

		// Column widths are recomputed after each new row, since the table may just have been laid
		// out for the first time.
		handleResize();
	}
}
