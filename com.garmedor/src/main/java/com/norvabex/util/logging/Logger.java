package com.norvabex.util.logging;

import java.util.logging.Level;

/**
 * A logger on java.util.logging: debug is FINE, info INFO, warn WARNING and error SEVERE.
 */
public final class Logger {

	private final java.util.logging.Logger jul;

	Logger(java.util.logging.Logger jul) {
		this.jul = jul;
	}

	/** @return true when debug messages are logged */
	public boolean isDebugEnabled() {
		return jul.isLoggable(Level.FINE);
	}

	/** @return true when info messages are logged */
	public boolean isInfoEnabled() {
		return jul.isLoggable(Level.INFO);
	}

	/** @return true when warnings are logged */
	public boolean isWarnEnabled() {
		return jul.isLoggable(Level.WARNING);
	}

	/** Logs a debug message. */
	public void debug(String msg) {
		log(Level.FINE, msg, null);
	}

	/** Logs a debug message with its cause. */
	public void debug(String msg, Throwable t) {
		log(Level.FINE, msg, t);
	}

	/** Logs an info message. */
	public void info(String msg) {
		log(Level.INFO, msg, null);
	}

	/** Logs a warning. */
	public void warn(String msg) {
		log(Level.WARNING, msg, null);
	}

	/** Logs a warning with its cause. */
	public void warn(String msg, Throwable t) {
		log(Level.WARNING, msg, t);
	}

	/** Logs an error. */
	public void error(String msg) {
		log(Level.SEVERE, msg, null);
	}

	/** Logs an error with its cause; a null message logs the cause's message. */
	public void error(String msg, Throwable t) {
		log(Level.SEVERE, msg, t);
	}

	private void log(Level level, String msg, Throwable t) {
		if (!jul.isLoggable(level)) {
			return;
		}
		// The logger's name stands as the source class; inferring it would name this class.
		String text = (msg == null && t != null) ? String.valueOf(t) : msg;
		jul.logp(level, jul.getName(), null, text, t);
	}
}
