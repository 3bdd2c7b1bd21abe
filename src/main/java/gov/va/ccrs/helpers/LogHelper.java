package gov.va.ccrs.helpers;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Writes the batch's log messages through log4j.
 */
public class LogHelper {
	private static final Logger _logger = Logger.getLogger("gov.va.ccrs");

	/**
	 * Logs a message at the given level.
	 *
	 * @param level the level
	 * @param message the message
	 */
	public static void Log(Level level, String message) {
		_logger.log(level, message);
	}

	/**
	 * Logs a throwable, with its stack trace, at the given level.
	 *
	 * @param level the level
	 * @param ex the throwable
	 */
	public static void Log(Level level, Throwable ex) {
		_logger.log(level, ex.getMessage(), ex);
	}
}
