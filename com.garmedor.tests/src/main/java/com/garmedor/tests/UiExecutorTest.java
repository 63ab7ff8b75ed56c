package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.norvabex.ui.concurrency.UiExecutor;

/**
 * UiExecutor's threading: a task from a worker runs on the UI thread and has run when execute
 * returns (StructDeltaModel and SyncModel read a dialog's answer right after).
 */
class UiExecutorTest {

	private final UiExecutor executor = UiExecutor.instance();

	@Test
	void fromAWorkerTasksRunOnTheUiThreadAndHaveRunOnReturn() {
		Thread uiThread = TestSupport.display().getThread();
		assertFalse(executor.isUiThread());

		List<Thread> ranOn = new ArrayList<>();
		executor.execute(() -> ranOn.add(Thread.currentThread()));
		assertEquals(List.of(uiThread), ranOn);
		assertSame(uiThread, executor.call(Thread::currentThread));
	}
}
