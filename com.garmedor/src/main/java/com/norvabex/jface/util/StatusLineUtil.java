package com.norvabex.jface.util;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Display;

/**
 * Shows messages in a status line; may be called from any thread.
 */
public final class StatusLineUtil {

	/** How long a timed message stays by default, in milliseconds. */
	private static final int TIMED_MESSAGE_MS = 5000;

	/** The pending timed message of each status line, by a token; touched on the UI thread only. */
	private static final Map<IStatusLineManager, Object> TIMED = new WeakHashMap<>();

	private StatusLineUtil() {
	}

	/**
	 * Shows the message until another one replaces it.
	 *
	 * @param statusLine the status line, or null (nothing is shown)
	 */
	public static void setMessage(IStatusLineManager statusLine, String message) {
		if (statusLine == null) {
			return;
		}
		onUiThread(() -> {
			TIMED.remove(statusLine);
			statusLine.setMessage(message);
		});
	}

	/**
	 * Shows the message and clears it after five seconds, unless another message has replaced it.
	 *
	 * @param statusLine the status line, or null (nothing is shown)
	 */
	public static void setTimedMessage(IStatusLineManager statusLine, String message) {
		setTimedMessage(statusLine, message, TIMED_MESSAGE_MS);
	}

	/**
	 * Shows the message and clears it after the timeout, unless another message has replaced it.
	 *
	 * @param statusLine the status line, or null (nothing is shown)
	 * @param timeout the time the message stays, in milliseconds
	 */
	public static void setTimedMessage(IStatusLineManager statusLine, String message, int timeout) {
		if (statusLine == null) {
			return;
		}
		onUiThread(() -> {
			Object token = new Object();
			TIMED.put(statusLine, token);
			statusLine.setMessage(message);
			Display.getCurrent().timerExec(timeout, () -> {
				if (TIMED.get(statusLine) == token) {
					TIMED.remove(statusLine);
					statusLine.setMessage(null);
				}
			});
		});
	}

	private static void onUiThread(Runnable runnable) {
		if (Display.getCurrent() != null) {
			runnable.run();
		} else {
			Display display = Display.getDefault();
			if (!display.isDisposed()) {
				display.asyncExec(runnable);
			}
		}
	}
}
