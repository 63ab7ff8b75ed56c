package com.garmedor.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWTException;
import org.junit.jupiter.api.Test;

import com.norvabex.ui.concurrency.UiExecutor;

/**
 * UiExecutor's threading: a task from a worker runs on the UI thread and has run when execute
 * returns (StructDeltaModel reads a dialog's answer right after); on the UI thread it runs at once.
 */
class UiExecutorTest {

	private final UiExecutor executor = UiExecutor.instance();

	@Test
	void fromAWorkerTasksRunOnTheUiThreadAndHaveRunOnReturn() {
		Thread uiThread = TestSupport.display().getThread();
		assertFalse(executor.isUiThread());
		assertThrows(SWTException.class, executor::requireUiThread);

		List<Thread> ranOn = new ArrayList<>();
		executor.execute(() -> ranOn.add(Thread.currentThread()));
		assertEquals(List.of(uiThread), ranOn);
		assertSame(uiThread, executor.call(Thread::currentThread));

		IllegalStateException thrown = new IllegalStateException("task failed");
		assertSame(thrown, assertThrows(IllegalStateException.class, () -> executor.execute(() -> {
			throw thrown;
		})));
		IOException checked = new IOException("read failed");
		assertSame(checked, assertThrows(CompletionException.class, () -> executor.call(() -> {
			throw checked;
		})).getCause());
	}

	@Test
	void onTheUiThreadTasksRunInlineAndAsyncOnesLater() {
		List<String> order = new CopyOnWriteArrayList<>();
		TestSupport.run(() -> {
			assertTrue(executor.isUiThread());
			executor.requireUiThread();
			executor.execute(() -> order.add("inline"));
			executor.asyncExec(TestSupport.display(), () -> order.add("async"));
			executor.asyncExec(null, () -> order.add("never"));
			order.add("after");
		});
		TestSupport.waitUntil("the async task", () -> order.size() == 3);
		assertEquals(List.of("inline", "after", "async"), order);
	}
}
