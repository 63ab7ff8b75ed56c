package com.norvabex.util.logging;

/**
 * Makes the {@link Logger} of a class.
 */
public final class LoggerFactory {

	private LoggerFactory() {
	}

	/**
	 * @param clazz the class that logs
	 * @return a logger named after the class's name
	 */
	public static Logger getLogger(Class<?> clazz) {
		return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
	}
}
