/*
 * Tests the folder comparison's synchronize and delete and the sync machinery behind them, run
 * against the live comparison views that TestSupport opens. The first test checks the two licence
 * refusals, then feeds footprints from AffectedWorkSnapshot into two admission policies and
 * follows admit and releaseAndPromote through queued and promoted operations. The second reaches
 * the orchestrator's private worker scheduling by reflection, and the third reaches the model's
 * private per-node sync step the same way. The static EXECUTED counter is bumped only by the stub
 * requests built in request, so it shows whether any operation was really run.
 */
package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.Capability;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;
import com.garmedor.script.SyncOp;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.internal.sync.ActiveOperationRegistry;
import com.garmedor.structure.internal.sync.AffectedWorkSnapshot;
import com.garmedor.structure.internal.sync.CompareSessionId;
import com.garmedor.structure.internal.sync.DefaultSyncOperation;
import com.garmedor.structure.internal.sync.DestinationSubtreeProtectedPolicy;
import com.garmedor.structure.internal.sync.FootprintRole;
import com.garmedor.structure.internal.sync.IAdmissionPolicy;
import com.garmedor.structure.internal.sync.IAdmissionPolicy.Decision;
import com.garmedor.structure.internal.sync.ISyncOperation;
import com.garmedor.structure.internal.sync.ISyncOperationRequest;
import com.garmedor.structure.internal.sync.NodeRef;
import com.garmedor.structure.internal.sync.PerRootPairSerializedPolicy;
import com.garmedor.structure.internal.sync.RootPairIdentity;
import com.garmedor.structure.internal.sync.SyncExecutor;
import com.garmedor.structure.internal.sync.SyncOperationLifecycle;
import com.garmedor.structure.internal.sync.SyncOperationState;
import com.garmedor.structure.internal.sync.SyncOrchestrator;
import com.garmedor.structure.internal.ui.FolderDeltaView;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.NullSyncProgressMonitor;

/**
 * The model's synchronize and delete: both refuse without the licence and leave the
 * orchestrator untouched; behind the check, the footprints the model hands the orchestrator and
 * the admission policy that serializes the model's operations.
 */
class ModelSyncTest {

	/** How many operations the orchestrator ran. */
	private static final AtomicInteger EXECUTED = new AtomicInteger();

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	@Test
	void synchronizeAndDeleteAreRefusedAndTheirFootprintsAreAdmittedInTurn() throws IOException {
		Path a = TestSupport.tree("same.txt=s", "chg.txt=aaaa", "onlyA.txt=aaa");
		Path b = TestSupport.tree("same.txt=s", "chg.txt=bb", "onlyB.txt=bb");
		// Puts B's chg.txt one hour (3,600,000 ms) after now, so the two copies differ in time as
		// well as in size and content.
		Files.setLastModifiedTime(b.resolve("chg.txt"), FileTime.fromMillis(System.currentTimeMillis() + 3_600_000));
		FolderDeltaView view = TestSupport.open(a, b);
		StructDeltaModel model = TestSupport.model(view);
		// Every delta of the comparison serves as the selection for both the refused calls and the
		// footprints, kept in the model's order.
		Set<IDiffNode> all = new LinkedHashSet<>(model.getAllDeltas());

		// The two refusals take different forms: synchronize throws UnsupportedOperationException
		// with the FOLDER_SYNC message, while delete throws IOException with the FOLDER_FILE_OPS
		// message.
		UnsupportedOperationException refused = assertThrows(UnsupportedOperationException.class,
				() -> model.synchronize(SyncOp.MIRROR, all, Role.REF, Role.ONE, new NullSyncProgressMonitor()));
		assertEquals(Capability.FOLDER_SYNC.unavailableMessage(), refused.getMessage());
		IOException refusedIO = assertThrows(IOException.class,
				() -> model.delete(all, EnumSet.of(Role.ONE), new NullSyncProgressMonitor(), null));
		assertEquals(Capability.FOLDER_FILE_OPS.unavailableMessage(), refusedIO.getMessage());
		// Neither refused call may have registered an operation with the orchestrator singleton.
		assertTrue(SyncOrchestrator.INSTANCE.active().isEmpty());

		// Behind the check: a mirror deletes in its destination what only the destination holds.
		CompareSessionId sid = CompareSessionId.of(view.getInput());
		// The first tree opened is REF and the second is ONE, so mirroring REF into ONE gives:
		// onlyB.txt, present only in the destination, as a DELETE_TARGET; chg.txt and onlyA.txt as
		// MIRROR_WRITE; and same.txt in neither set.
		List<NodeRef> toOne = AffectedWorkSnapshot.forScriptSynchronize(model, sid, SyncOp.MIRROR, all, Role.REF, Role.ONE);
		assertEquals(Set.of("onlyB.txt"), paths(toOne, FootprintRole.DELETE_TARGET)); //$NON-NLS-1$
		assertEquals(Set.of("chg.txt", "onlyA.txt"), paths(toOne, FootprintRole.MIRROR_WRITE)); //$NON-NLS-1$ //$NON-NLS-2$
		// With the direction reversed, onlyA.txt is now the file present only in the destination,
		// so it becomes the delete target.
		List<NodeRef> toRef = AffectedWorkSnapshot.forScriptSynchronize(model, sid, SyncOp.MIRROR, all, Role.ONE, Role.REF);
		assertEquals(Set.of("onlyA.txt"), paths(toRef, FootprintRole.DELETE_TARGET)); //$NON-NLS-1$

		// The policy runs one operation of a session at a time, and the next once it is released.
		IAdmissionPolicy policy = new DestinationSubtreeProtectedPolicy(new ActiveOperationRegistry());
		RootPairIdentity roots = RootPairIdentity.of(view.getInput());
		DefaultSyncOperation mirror = new DefaultSyncOperation(sid,
				com.garmedor.structure.internal.SyncOp.MIRROR, "Mirror", toOne, roots); //$NON-NLS-1$
		DefaultSyncOperation delete = new DefaultSyncOperation(sid, com.garmedor.structure.internal.SyncOp.DELETE,
				"Delete", AffectedWorkSnapshot.fromDiffNodes(sid, Set.of(TestSupport.node(view, "same.txt"))), roots); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Decision.ADMITTED, policy.admit(mirror, request(mirror)).decision());
		// The delete touches only same.txt, yet it is queued, because the mirror of the same
		// session sid is still active.
		assertEquals(Decision.QUEUED, policy.admit(delete, request(delete)).decision());

		// Another comparison of the same folders waits only where its work overlaps the mirror's.
		FolderDeltaView other = TestSupport.open(a, b);
		CompareSessionId sid2 = CompareSessionId.of(other.getInput());
		DefaultSyncOperation overlapping = new DefaultSyncOperation(sid2, com.garmedor.structure.internal.SyncOp.DELETE,
				"Delete", AffectedWorkSnapshot.fromDiffNodes(sid2, Set.of(TestSupport.node(other, "onlyB.txt"))), roots); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Decision.QUEUED, policy.admit(overlapping, request(overlapping)).decision());

		// Releasing the mirror promotes the delete, which is the one queued first.
		assertSame(delete, policy.releaseAndPromote(mirror).op());

		// An operation of the session on other folders waits only for the session: it runs once
		// the session is free, also when the last release was in another session and root pair.
		RootPairIdentity otherRoots = RootPairIdentity.of(TestSupport.open(b, a).getInput());
		DefaultSyncOperation elsewhere = new DefaultSyncOperation(sid, com.garmedor.structure.internal.SyncOp.DELETE,
				"Delete", toRef, otherRoots); //$NON-NLS-1$
		assertEquals(Decision.QUEUED, policy.admit(elsewhere, request(elsewhere)).decision());
		// Promotion follows the releases in turn: delete's release promotes the overlapping sid2
		// operation, and that release promotes elsewhere, which is in sid on otherRoots.
		assertSame(overlapping, policy.releaseAndPromote(delete).op());
		assertSame(elsewhere, policy.releaseAndPromote(overlapping).op());
		// One whose session is busy on other folders when its own wait ends runs once that session is free.
		DefaultSyncOperation busy = new DefaultSyncOperation(sid2, com.garmedor.structure.internal.SyncOp.DELETE,
				"Delete", toOne, roots); //$NON-NLS-1$
		DefaultSyncOperation waiting = new DefaultSyncOperation(sid2, com.garmedor.structure.internal.SyncOp.DELETE,
				"Delete", toRef, otherRoots); //$NON-NLS-1$
		// busy is admitted although elsewhere is still active, since they differ in both session
		// and root pair.
		assertEquals(Decision.ADMITTED, policy.admit(busy, request(busy)).decision());
		assertEquals(Decision.QUEUED, policy.admit(waiting, request(waiting)).decision());
		// While busy still holds sid2, releasing elsewhere frees nothing for waiting, so no
		// operation is promoted.
		assertEquals(null, policy.releaseAndPromote(elsewhere));
		assertSame(waiting, policy.releaseAndPromote(busy).op());
		// The per-root-pair policy follows the same sequence: second (sid, otherRoots) waits for
		// first, fourth (sid2, otherRoots) waits for third, and the release of second promotes
		// nothing while third is still active.
		IAdmissionPolicy perRootPair = new PerRootPairSerializedPolicy(new ActiveOperationRegistry());
		DefaultSyncOperation first = new DefaultSyncOperation(sid, com.garmedor.structure.internal.SyncOp.MIRROR,
				"Mirror", toOne, roots); //$NON-NLS-1$
		DefaultSyncOperation second = new DefaultSyncOperation(sid, com.garmedor.structure.internal.SyncOp.DELETE,
				"Delete", toRef, otherRoots); //$NON-NLS-1$
		assertEquals(Decision.ADMITTED, perRootPair.admit(first, request(first)).decision());
		assertEquals(Decision.QUEUED, perRootPair.admit(second, request(second)).decision());
		assertSame(second, perRootPair.releaseAndPromote(first).op());
		DefaultSyncOperation third = new DefaultSyncOperation(sid2, com.garmedor.structure.internal.SyncOp.DELETE,
				"Delete", toOne, roots); //$NON-NLS-1$
		DefaultSyncOperation fourth = new DefaultSyncOperation(sid2, com.garmedor.structure.internal.SyncOp.DELETE,
				"Delete", toRef, otherRoots); //$NON-NLS-1$
		assertEquals(Decision.ADMITTED, perRootPair.admit(third, request(third)).decision());
		assertEquals(Decision.QUEUED, perRootPair.admit(fourth, request(fourth)).decision());
		assertEquals(null, perRootPair.releaseAndPromote(second));
		assertSame(fourth, perRootPair.releaseAndPromote(third).op());
	}

	/**
	 * Collects the paths of refs with the given footprint role into a TreeSet, so duplicates
	 * collapse and the result equals a Set.of built in any order.
	 */
	private static Set<String> paths(List<NodeRef> work, FootprintRole role) {
		Set<String> paths = new TreeSet<>();
		for (NodeRef ref : work) {
			if (ref.footprintRole() == role) {
				paths.add(ref.path());
			}
		}
		return paths;
	}

	/**
	 * Adapts an operation into a request by forwarding each getter to it; execute touches no files
	 * and only counts into EXECUTED.
	 */
	private static ISyncOperationRequest request(ISyncOperation op) {
		return new ISyncOperationRequest() {
			@Override
			public CompareSessionId compareSessionId() {
				return op.compareSessionId();
			}

			@Override
			public com.garmedor.structure.internal.SyncOp op() {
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
				EXECUTED.incrementAndGet();
			}
		};
	}
	/**
	 * Behind the check, the orchestrator's worker: an operation cancelled before it starts, and one
	 * the stopped executor cannot take, end CANCELLED unrun and give back their slots.
	 */
	@Test
	void anOperationCancelledBeforeItStartsOrNeverScheduledEndsUnrun() throws Exception {
		FolderDeltaView view = TestSupport.open(TestSupport.tree("f.txt=f"), TestSupport.tree());
		// The orchestrator's own policy is used so that a slot held by an operation that never ran
		// would show up as the QUEUED at the end.
		IAdmissionPolicy policy = SyncOrchestrator.INSTANCE.policy();
		// scheduleWorker is private, so it is called by reflection with its exact signature
		// (operation, request, nanoTime start).
		Method schedule = SyncOrchestrator.class.getDeclaredMethod("scheduleWorker", DefaultSyncOperation.class,
				ISyncOperationRequest.class, long.class);
		schedule.setAccessible(true);
		// Baseline taken from the shared counter, since the earlier test's requests may have
		// bumped it.
		int executed = EXECUTED.get();

		DefaultSyncOperation cancelled = deleteOf(view);
		assertEquals(Decision.ADMITTED, policy.admit(cancelled, request(cancelled)).decision());
		// The cancel comes after admission and before scheduling, so the worker sees the operation
		// already cancelled.
		cancelled.requestCancel();
		schedule.invoke(SyncOrchestrator.INSTANCE, cancelled, request(cancelled), System.nanoTime());
		// Waits up to 10,000 ms for a terminal state, then polls until the orchestrator no longer
		// finds the id, meaning the slot was given back.
		assertTrue(SyncOperationLifecycle.awaitTerminal(cancelled, 10_000));
		TestSupport.waitUntil("the release", () -> SyncOrchestrator.INSTANCE.byId(cancelled.id()) == null); //$NON-NLS-1$

		DefaultSyncOperation unscheduled = deleteOf(view);
		assertEquals(Decision.ADMITTED, policy.admit(unscheduled, request(unscheduled)).decision());
		// Once the executor is shut down, the call throws, and reflection wraps that as
		// InvocationTargetException; the finally block restarts the singleton executor for the
		// tests that follow.
		SyncExecutor.INSTANCE.shutdown();
		try {
			assertThrows(InvocationTargetException.class,
					() -> schedule.invoke(SyncOrchestrator.INSTANCE, unscheduled, request(unscheduled), System.nanoTime()));
		} finally {
			SyncExecutor.INSTANCE.start();
		}
		assertEquals(SyncOperationState.CANCELLED, cancelled.state());
		assertEquals(SyncOperationState.CANCELLED, unscheduled.state());
		// An unchanged count proves that neither operation's execute ran.
		assertEquals(executed, EXECUTED.get());
		// The same work is admitted again, not queued behind the operation that never ran.
		DefaultSyncOperation next = deleteOf(view);
		assertEquals(Decision.ADMITTED, policy.admit(next, request(next)).decision());
		// Releases next again so that it holds no slot in the shared policy afterwards.
		policy.releaseAndPromote(next);
	}

	private static DefaultSyncOperation deleteOf(FolderDeltaView view) {
		CompareSessionId sid = CompareSessionId.of(view.getInput());
		return new DefaultSyncOperation(sid, com.garmedor.structure.internal.SyncOp.DELETE, "Delete", //$NON-NLS-1$
				AffectedWorkSnapshot.fromDiffNodes(sid, Set.of(TestSupport.node(view, "f.txt"))), //$NON-NLS-1$
				RootPairIdentity.of(view.getInput()));
	}

	/**
	 * A three-way sync of non-conflicts merges into the ancestor (REF): a file that one side deleted
	 * is deleted in REF alone, the unchanged side keeps it (the model's step behind the licence check).
	 */
	@Test
	void threeWaySyncDeletesADeletedFileInTheAncestorOnly() throws Exception {
		// Only ONE lacks gone.txt, while the second tree and the ancestor still hold it, so the
		// node reports a deletion.
		Path one = TestSupport.tree("keep.txt=k");
		Path two = TestSupport.tree("keep.txt=k", "gone.txt=g");
		Path ref = TestSupport.tree("keep.txt=k", "gone.txt=g");
		FolderDeltaView view = TestSupport.open(one, two, ref);
		StructDeltaModel model = TestSupport.model(view);
		IDiffNode gone = TestSupport.node(view, "gone.txt");
		assertTrue(gone.isDeleted());
		// syncNode is private and is reached by reflection; false is passed as its boolean
		// argument, with the view's own preferences.
		Method syncNode = StructDeltaModel.class.getDeclaredMethod("syncNode", IDiffNode.class, boolean.class,
				ISyncProgressMonitor.class, IPreferenceStore.class);
		syncNode.setAccessible(true);
		syncNode.invoke(model, gone, false, new NullSyncProgressMonitor(), view.preferences());
		assertTrue(Files.notExists(ref.resolve("gone.txt")));
		assertTrue(Files.exists(two.resolve("gone.txt")));
	}
}
