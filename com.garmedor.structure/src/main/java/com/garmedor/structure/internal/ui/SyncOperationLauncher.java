package com.garmedor.structure.internal.ui;

import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.SyncOp;
import com.garmedor.structure.internal.sync.ISyncOperation;
import com.garmedor.structure.internal.sync.SyncActionLifecycleBinding;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Launcher facade for the synchronisation launch logic.
 *
 * <p>Calls {@link SyncModel#sync}, with a listener of its own when the model has none, and, when
 * actions are configured,
 * attaches a {@link SyncActionLifecycleBinding} to the started
 * operation.</p>
 *
 * <h2>Threading</h2>
 *
 * <p>All inputs are bound via the builder; {@link #launch()} runs
 * synchronously on the caller's thread. Asynchronous operation
 * completion is hooked through the returned {@link ISyncOperation} via
 * {@link SyncActionLifecycleBinding#attach}.</p>
 *
 * <h2>Defaults</h2>
 *
 * <ul>
 *   <li>{@code title} defaults to empty string.</li>
 *   <li>{@code errorLabel} defaults to {@code StructMsg.ProgressView_error}.</li>
 *   <li>{@code disableActions}/{@code enableActions} default to empty
 *       arrays. When both are empty the lifecycle binding is skipped.</li>
 *   <li>{@code dispatcher} defaults to {@code asyncExec} on the shell's
 *       display, skipped when the shell is null or disposed.</li>
 * </ul>
 */
public final class SyncOperationLauncher {

	private static final Logger LOG = LoggerFactory.getLogger(SyncOperationLauncher.class);

	private final Shell shell;
	private final SyncModel syncModel;
	private final String title;
	private final String errorLabel;
	private final SyncOp syncOp;
	private final Role src;
	private final Role dst;
	private final SyncModel.SyncNodes nodes;
	private final long totalSize;
	private final Runnable[] disableActions;
	private final Runnable[] enableActions;
	private final SyncActionLifecycleBinding.Dispatcher dispatcher;

	private SyncOperationLauncher(Builder b) {
		this.shell = b.shell;
		this.syncModel = b.syncModel;
		this.title = b.title != null ? b.title : "";
		this.errorLabel = b.errorLabel != null ? b.errorLabel : StructMsg.ProgressView_error;
		this.syncOp = b.syncOp;
		this.src = b.src;
		this.dst = b.dst;
		this.nodes = b.nodes;
		this.totalSize = b.totalSize;
		// Cloned again so that later builder calls cannot change a launcher that was already
		// built.
		this.disableActions = b.disableActions.clone();
		this.enableActions = b.enableActions.clone();
		this.dispatcher = b.dispatcher;
	}

	/**
	 * Returns a fresh builder.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Executes the launch path.
	 *
	 * <p>Calls {@link SyncModel#sync} with the configured arguments;
	 * if the resulting operation is non-null and any actions are
	 * configured, wires the lifecycle binding.</p>
	 *
	 * @return {@code 0} when the sync was started, {@code 1} when
	 *         {@link SyncModel#sync} threw.
	 */
	public int launch() {
		// fail loudly instead of NPEing inside SyncModel#sync
		if (shell == null) {
			throw new IllegalStateException("shell is required for launch"); //$NON-NLS-1$
		}
		if (syncModel == null) {
			throw new IllegalStateException("syncModel is required for launch"); //$NON-NLS-1$
		}
		if (nodes == null) {
			throw new IllegalStateException("nodes is required for launch"); //$NON-NLS-1$
		}
		// The sync reports to the model's listener; a caller that leaves none gets the launcher's.
		if (syncModel.getListener() == null) {
			syncModel.addListener(new RunListener(syncModel));
		}
		ISyncOperation op;
		try {
			op = syncModel.sync(syncOp, src, dst, nodes, totalSize);
		} catch (Throwable t) {
			LOG.warn("[sync-launch] syncModel.sync threw", t); //$NON-NLS-1$
			return 1;
		}
		// op may be null; onOperationStarted then does nothing.
		onOperationStarted(op);
		return 0;
	}

	/**
	 * Post-launch hook: if the launcher was configured with disable/
	 * enable actions, attaches a {@link SyncActionLifecycleBinding}
	 * to {@code op}. No-op when both action arrays are empty.
	 *
	 * @param op the operation returned by {@link SyncModel#sync}; may
	 *           be {@code null}.
	 */
	void onOperationStarted(ISyncOperation op) {
		if (op == null) {
			return;
		}
		if (disableActions.length == 0 && enableActions.length == 0) {
			return;
		}
		// The default dispatcher checks the shell each time it runs. Once the shell is disposed,
		// actions are dropped silently. Otherwise they run later on the UI thread.
		SyncActionLifecycleBinding.Dispatcher effectiveDispatcher = dispatcher != null
			? dispatcher
			: r -> {
				if (shell != null && !shell.isDisposed()) {
					shell.getDisplay().asyncExec(r);
				}
			};
		SyncActionLifecycleBinding.attach(op, effectiveDispatcher, disableActions, enableActions);
	}

	/**
	 * The listener of a launched sync: the operation's monitor takes the progress, the operation
	 * records the errors (its activity card shows them), the shell parents the confirmations.
	 */
	private final class RunListener extends SyncModel.SyncModelEventAdapter {
		private volatile ISyncOperation op;

		RunListener(SyncModel syncModel) {
			syncModel.super();
		}

		@Override
		public void attachOperation(ISyncOperation op) {
			this.op = op;
		}

		@Override
		public ISyncProgressMonitor monitor() {
			ISyncOperation current = op;
			return current != null ? current.monitor() : null;
		}

		@Override
		public boolean handleException(Throwable ex) {
			ISyncOperation current = op;
			if (current == null) {
				return false;
			}
			current.recordError(ex);
			return true;
		}

		@Override
		public Control getControl() {
			return shell;
		}

		@Override
		public String getErrorLabel() {
			return errorLabel;
		}

		@Override
		public boolean isDisposed() {
			return shell.isDisposed();
		}
	}

	/** Builder for {@link SyncOperationLauncher}. */
	public static final class Builder {
		private Shell shell;
		private SyncModel syncModel;
		private String title;
		private String errorLabel;
		private SyncOp syncOp;
		private Role src;
		private Role dst;
		private SyncModel.SyncNodes nodes;
		/**
		 * Defaults to 0 when not set.
		 */
		private long totalSize;
		private Runnable[] disableActions = new Runnable[0];
		private Runnable[] enableActions = new Runnable[0];
		private SyncActionLifecycleBinding.Dispatcher dispatcher;

		private Builder() {
		}

		public Builder shell(Shell s) {
			this.shell = s;
			return this;
		}

		public Builder syncModel(SyncModel m) {
			this.syncModel = m;
			return this;
		}

		public Builder title(String t) {
			this.title = t;
			return this;
		}

		public Builder errorLabel(String l) {
			this.errorLabel = l;
			return this;
		}

		public Builder syncOp(SyncOp op) {
			this.syncOp = op;
			return this;
		}

		public Builder src(Role r) {
			this.src = r;
			return this;
		}

		public Builder dst(Role r) {
			this.dst = r;
			return this;
		}

		public Builder nodes(SyncModel.SyncNodes n) {
			this.nodes = n;
			return this;
		}

		public Builder totalSize(long s) {
			this.totalSize = s;
			return this;
		}

		/** Actions run when the operation starts. */
		public Builder disableActions(Runnable... runs) {
			// Copied so that changes to the caller's array after this call do not reach the
			// launcher.
			this.disableActions = runs.clone();
			return this;
		}

		/** Actions run when the operation completes. */
		public Builder enableActions(Runnable... runs) {
			this.enableActions = runs.clone();
			return this;
		}

		/** Injectable dispatcher for {@link SyncActionLifecycleBinding#attach}. */
		public Builder dispatcher(SyncActionLifecycleBinding.Dispatcher d) {
			this.dispatcher = d;
			return this;
		}

		public SyncOperationLauncher build() {
			// syncOp is the only field that build() requires.
			if (syncOp == null) {
				throw new IllegalStateException("syncOp is required");
			}
			// shell/syncModel/nodes are checked by launch(), not build()
			return new SyncOperationLauncher(this);
		}
	}
}
