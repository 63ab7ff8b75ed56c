/*
 * Covers folder sync in a two-way comparison. openPair builds trees where chg.txt differs and is
 * newer on the right, and each side has one file of its own. The Sync action is refused for lack
 * of the capability, while the alerts still show the plan and choosing mirror to the right
 * repaints the plan for each node. The last test admits an operation through the orchestrator's
 * policy by hand and drives its lifecycle and monitor, checking the activity card in each
 * comparison. Its finally block releases the operation so the shared orchestrator is free again.
 */
package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.Capability;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.structure.Sync2WayOp;
import com.garmedor.structure.internal.SyncOp;
import com.garmedor.structure.internal.sync.AffectedWorkSnapshot;
import com.garmedor.structure.internal.sync.CompareSessionId;
import com.garmedor.structure.internal.sync.DefaultSyncOperation;
import com.garmedor.structure.internal.sync.IAdmissionPolicy;
import com.garmedor.structure.internal.sync.ISyncOperation;
import com.garmedor.structure.internal.sync.ISyncOperationRequest;
import com.garmedor.structure.internal.sync.NodeRef;
import com.garmedor.structure.internal.sync.RootPairIdentity;
import com.garmedor.structure.internal.sync.SyncOperationLifecycle;
import com.garmedor.structure.internal.sync.SyncOperationState;
import com.garmedor.structure.internal.sync.SyncOrchestrator;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.garmedor.structure.internal.ui.SyncModel;
import com.garmedor.structure.internal.ui.SyncOperationLauncher;
import com.garmedor.structure.internal.ui.SyncPreview.PlannedOp;
import com.garmedor.structure.internal.ui.activity.OperationCard;
import com.garmedor.structure.internal.ui.activity.ShelfProgressBar;
import com.garmedor.structure.ui.actions.ChooseSyncMenuAction;
import com.garmedor.ui.IAlert;

/**
 * Sync: the Sync action refuses without the licence; behind the check, choosing an
 * operation paints its plan and shows its alert, the launched sync is refused by the orchestrator,
 * and an operation the orchestrator admits gets a card on the activity shelf.
 */
class SyncTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	private static FolderDeltaView openPair() throws IOException {
		// chg.txt is 4 B here and 2 B on the right, with the right's time an hour ahead, so the
		// right copy is newer. onlyA.txt (3 B) and onlyB.txt (2 B) are one-sided.
		Path a = TestSupport.tree("same.txt=s", "chg.txt=aaaa", "onlyA.txt=aaa");
		Path b = TestSupport.tree("same.txt=s", "chg.txt=bb", "onlyB.txt=bb");
		Files.setLastModifiedTime(b.resolve("chg.txt"), FileTime.fromMillis(System.currentTimeMillis() + 3_600_000));
		return TestSupport.open(a, b);
	}

	@Test
	void mirrorIsRefusedAndItsPlanIsShown() throws IOException {
		FolderDeltaView view = openPair();
		IAction sync = view.controller().getAction("com.garmedor.structure.sync");
		TestSupport.run(() -> {
			assertFalse(sync.isEnabled());
			assertFalse(view.controller().getAction("com.garmedor.structure.chooseSync").isEnabled());
		});
		// The disabled action still throws when run, and the exception carries the capability's
		// message.
		UnsupportedOperationException refused = assertThrows(UnsupportedOperationException.class,
				() -> TestSupport.run(() -> sync.runWithEvent(new Event())));
		assertEquals(Capability.FOLDER_SYNC.unavailableMessage(), refused.getMessage());

		// The comparison shows the plan of the document's operation (update both) at once.
		assertEquals("Copy 2 items (4 B) to Left. Copy 1 item (3 B) to Right.", syncAlert(view));

		// Behind the check: choose "mirror to the right" (REF to ONE).
		ChooseSyncMenuAction mirror = (ChooseSyncMenuAction) view.controller().getAction("com.garmedor.mirrorToOne");
		TestSupport.run(() -> {
			// The action is ticked before run, so it applies as the chosen operation.
			mirror.setChecked(true);
			mirror.run();
		});
		assertSame(Sync2WayOp.MIRROR_TO_ONE, view.getInput().getSync2WayOp());
		assertEquals(PlannedOp.REPLACE_IN_ONE, view.syncPreview().opFor(TestSupport.node(view, "chg.txt")));
		assertEquals(PlannedOp.COPY_TO_ONE, view.syncPreview().opFor(TestSupport.node(view, "onlyA.txt")));
		assertEquals(PlannedOp.DELETE_IN_ONE, view.syncPreview().opFor(TestSupport.node(view, "onlyB.txt")));
		// same.txt needs nothing, so it has no planned op.
		assertEquals(null, view.syncPreview().opFor(TestSupport.node(view, "same.txt")));
		// Mirroring right replaces chg.txt (4 B) and copies onlyA.txt (3 B): 2 items, 7 B.
		// onlyB.txt (2 B) is deleted. The earlier default plan sent chg.txt and onlyB.txt, 2 B
		// each, to the left and onlyA.txt to the right.
		assertEquals("Copy 2 items (7 B) to Right. Delete 1 item (2 B) from Right.", syncAlert(view));

		// The sync the action launches is refused by the orchestrator: nothing runs.
		SyncModel syncModel = new SyncModel(view.deltaModel());
		// A fresh SyncModel on the view's delta model gives a listener of its own to inspect after
		// the launch.
		int launched = TestSupport.ui(() -> SyncOperationLauncher.builder().shell(view.getShell()).syncModel(syncModel)
				.syncOp(mirror.syncOp()).src(mirror.source()).dst(mirror.destination()).nodes(mirror.syncNodes(true))
				.build().launch());
		assertEquals(1, launched);
		// launch reports one sync launched, yet the orchestrator holds nothing active, so the work
		// was refused.
		assertTrue(SyncOrchestrator.INSTANCE.active().isEmpty());
		// Behind the check the launched work reports to the launcher's listener: the operation's monitor.
		SyncModel.ISyncModelEventListener onSync = syncModel.getListener();
		// An operation with no affected work is attached to the listener to check that its monitor
		// becomes the listener's monitor.
		DefaultSyncOperation op = new DefaultSyncOperation(CompareSessionId.of(view.getInput()), SyncOp.MIRROR,
				"Mirror", List.of()); //$NON-NLS-1$
		onSync.attachOperation(op);
		assertSame(op.monitor(), onSync.monitor());
	}

	@Test
	void identicalFoldersAreInSync() throws IOException {
		FolderDeltaView view = TestSupport.open(TestSupport.tree("same.txt=s"), TestSupport.tree("same.txt=s"));
		// Identical trees: the in-sync alert is matched by "sync", since its text has no " item".
		assertEquals("The folders are in sync.", syncAlert(view, "sync")); //$NON-NLS-1$ //$NON-NLS-2$
		ChooseSyncMenuAction updateLeft = (ChooseSyncMenuAction) view.controller().getAction("com.garmedor.updateRef"); //$NON-NLS-1$
		TestSupport.run(() -> {
			updateLeft.setChecked(true);
			updateLeft.run();
		});
		// Choosing update-left on identical trees gives its own nothing-to-do alert and an empty
		// preview.
		assertEquals("Nothing to update in Left.", syncAlert(view, "Nothing")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(view.syncPreview().isEmpty());
	}

	@Test
	void threeWayComparisonShowsNoSyncPlan() throws IOException {
		// Three trees make a three-way comparison, which yields no sync alert and no plan.
		FolderDeltaView view = TestSupport.open(TestSupport.tree("new.txt=x"), TestSupport.tree("t.txt=t"),
				TestSupport.tree("t.txt=t", "gone.txt=g"));
		assertEquals(null, syncAlert(view));
		assertTrue(view.syncPreview().isEmpty());
	}

	private static String syncAlert(FolderDeltaView view) {
		return syncAlert(view, " item"); //$NON-NLS-1$
	}

	private static String syncAlert(FolderDeltaView view, String part) {
		return TestSupport.ui(() -> {
			// Tries ids alert.1 through alert.49 and returns the first text containing part, or
			// null; ids past 49 are never seen.
			for (int k = 1; k < 50; k++) {
				IAlert alert = view.controller().alerts().service().getAlert("alert." + k); //$NON-NLS-1$
				if (alert != null && alert.getText().contains(part)) {
					return alert.getText();
				}
			}
			return null;
		});
	}

	@Test
	void admittedOperationHasACardWithProgressCancelAndErrors() throws Exception {
		FolderDeltaView view = openPair();
		IDeltaDoc doc = view.getInput();
		CompareSessionId sid = CompareSessionId.of(doc);
		SyncModel syncModel = new SyncModel(view.deltaModel());
		SyncModel.SyncNodes nodes = syncModel.new SyncNodes();
		syncModel.collectNodes(SyncOp.MIRROR, Role.REF, Role.ONE, nodes);
		// The operation's affected work comes from this comparison's nodes for a mirror from REF
		// to ONE.
		List<NodeRef> work = AffectedWorkSnapshot.fromSyncNodes(sid, SyncOp.MIRROR, Role.REF, Role.ONE, nodes);
		DefaultSyncOperation op = new DefaultSyncOperation(sid, SyncOp.MIRROR, "Mirror", work, RootPairIdentity.of(doc)); //$NON-NLS-1$
		IAdmissionPolicy policy = SyncOrchestrator.INSTANCE.policy();
		try {
			// Admission must succeed. The finally block finalizes and releases the operation even
			// if a later check fails, so other tests find the orchestrator free.
			assertEquals(IAdmissionPolicy.Decision.ADMITTED, policy.admit(op, request(op)).decision());
			SyncOperationLifecycle.transitionTo(op, SyncOperationState.RUNNING, null);
			// The monitor is started and given 50 bytes; the wait below expects the card's
			// progress bar at 50.
			op.monitor().beginTask("Copying", 100, 3); //$NON-NLS-1$
			op.monitor().bytesTransferred(50);
			// Polled until a card is found; refreshProgress is called before the bar is read so it
			// shows the monitor's current value.
			TestSupport.waitUntil("the card", () -> TestSupport.ui(() -> { //$NON-NLS-1$
				OperationCard card = find(view.getControl(), OperationCard.class);
				if (card == null) {
					return false;
				}
				card.refreshProgress();
				return find(card, ShelfProgressBar.class).getSelection() == 50;
			}));
			// A comparison opened after the operation started shows its card too.
			FolderDeltaView later = TestSupport.open(TestSupport.tree(), TestSupport.tree());
			TestSupport.waitUntil("the card in a later comparison", //$NON-NLS-1$
					() -> TestSupport.ui(() -> find(later.getControl(), OperationCard.class) != null));

			// The recorded error's message must appear in some tooltip within the card.
			op.recordError(new IOException("disk full")); //$NON-NLS-1$
			TestSupport.waitUntil("the error", () -> TestSupport.ui( //$NON-NLS-1$
					() -> tipOf(find(view.getControl(), OperationCard.class)).contains("disk full"))); //$NON-NLS-1$

			// Its stop control cancels the operation and its monitor.
			TestSupport.run(() -> {
				// A synthetic press and release on the inline action must set the cancel request
				// and cancel the monitor.
				click(stopControl(find(view.getControl(), OperationCard.class)));
			});
			assertTrue(op.cancelRequested());
			assertTrue(op.monitor().isCanceled());
		} finally {
			// finalizeOutcome is told whether cancel was requested, which makes the state
			// CANCELLED; releaseAndPromote then frees the operation's place in the policy.
			SyncOperationLifecycle.finalizeOutcome(op, false, op.cancelRequested(), null);
			policy.releaseAndPromote(op);
		}
		assertEquals(SyncOperationState.CANCELLED, op.state());
		// A run with errors keeps its card once the orchestrator lets it go.
		TestSupport.sleep(300);
		assertNotNull(TestSupport.ui(() -> find(view.getControl(), OperationCard.class)));
		TestSupport.run(() -> click(stopControl(find(view.getControl(), OperationCard.class))));
		assertEquals(null, TestSupport.ui(() -> find(view.getControl(), OperationCard.class)));
	}

	private static ISyncOperationRequest request(ISyncOperation op) {
		// Forwards every value to the operation and makes execute do nothing, so admit can be
		// called without starting any work.
		return new ISyncOperationRequest() {
			@Override
			public CompareSessionId compareSessionId() {
				return op.compareSessionId();
			}

			@Override
			public SyncOp op() {
				return op.op();
			}

			@Override
			public String displayName() {
				return op.displayName();
			}

			@Override
			public Collection<NodeRef> affectedWork() {
				return op.affectedWork();
			}

			@Override
			public void execute(ISyncOperation operation) {
				// run by the test
			}
		};
	}

	private static String tipOf(Control control) {
		// Joins the tooltips of a control and all its descendants; a null tip adds the text
		// "null", which the contains check ignores.
		StringBuilder tips = new StringBuilder(String.valueOf(control.getToolTipText()));
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				tips.append(tipOf(child));
			}
		}
		return tips.toString();
	}

	/** The card's stop (later dismiss) control. */
	private static Control stopControl(Control control) {
		// Matched by simple class name; the first match in depth-first order is taken as the
		// card's control.
		if (control.getClass().getSimpleName().equals("ShelfInlineAction")) { //$NON-NLS-1$
			return control;
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				Control found = stopControl(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Sends a left-button press and release at (1, 1) straight to the control's listeners.
	 */
	private static void click(Control control) {
		Event event = new Event();
		event.button = 1;
		event.x = 1;
		event.y = 1;
		control.notifyListeners(SWT.MouseDown, event);
		control.notifyListeners(SWT.MouseUp, event);
	}

	/**
	 * Depth-first search, root included, for the first undisposed control of the type; null when
	 * none is found.
	 */
	private static <T extends Control> T find(Control control, Class<T> type) {
		if (type.isInstance(control) && !control.isDisposed()) {
			return type.cast(control);
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
