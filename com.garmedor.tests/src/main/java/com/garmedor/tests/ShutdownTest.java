/*
 * Checks that the workbench advisor's pre-shutdown step stops a folder comparison that is under
 * way. Two large trees are compared so the comparison job can be caught while running. preShutdown
 * is then called on the UI thread and must return true in under four seconds. Afterwards the job
 * must be cancelled and no folder compare job left running.
 */
package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garmedor.App;
import com.garmedor.PrefUtil;
import com.garmedor.UriInfo;
import com.garmedor.internal.GarmeDorWorkbenchAdvisor;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.internal.DiffNodeWorker;
import com.garmedor.structure.jobs.FolderCompareJobSupport;
import com.norvabex.io.FileType;

/**
 * Shutdown: the workbench advisor's preShutdown cancels the running "Comparing folders"
 * job and waits for its end.
 */
class ShutdownTest {

	@AfterEach
	void close() {
		TestSupport.closeAll();
	}

	/**
	 * Builds 20 folders of 100 files each, 2000 files in all, every one holding the given content.
	 */
	private static Path many(String content) throws Exception {
		Path root = TestSupport.tree();
		for (int d = 0; d < 20; d++) {
			Path dir = Files.createDirectories(root.resolve("d" + d));
			for (int f = 0; f < 100; f++) {
				Files.writeString(dir.resolve("f" + f + ".txt"), content);
			}
		}
		return root;
	}

	@Test
	void preShutdownCancelsTheRunningComparison() throws Exception {
		Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
		uriInfos.put(Role.REF, new UriInfo(many("1").toString(), FileType.FOLDER));
		// The contents "1" and "22" differ in size, so every file pair differs.
		uriInfos.put(Role.ONE, new UriInfo(many("22").toString(), FileType.FOLDER));
		// all on the UI thread, as the workbench calls preShutdown, with no UI events in between
		Job job = TestSupport.ui(() -> {
			App.instance().viewBoss().createDocView(uriInfos, PrefUtil.getGlobalPrefs(), null, false, null, true, true);
			Job running = null;
			// Busy-waits, with no time limit, for a job of the comparison family to reach RUNNING.
			while (running == null) {
				running = Stream.of(Job.getJobManager().find(DiffNodeWorker.JOB_FAMILY))
						.filter(j -> j.getState() == Job.RUNNING).findFirst().orElse(null);
			}
			long start = System.currentTimeMillis();
			assertTrue(new GarmeDorWorkbenchAdvisor(List.of()).preShutdown());
			// A return after four seconds or more is taken to mean the join ended on its time-out,
			// not on the job's end.
			assertTrue(System.currentTimeMillis() - start < 4000, "ended by the join's time-out");
			return running;
		});
		assertEquals(StructMsg.DiffNodeWorker_comparingFolders, job.getName());
		assertFalse(FolderCompareJobSupport.hasRunningFolderCompareJobs());
		// CANCEL severity shows the job ended by cancellation and did not complete.
		assertEquals(IStatus.CANCEL, job.getResult().getSeverity());
	}
}
