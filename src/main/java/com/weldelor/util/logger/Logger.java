package com.weldelor.util.logger;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Features:
 *  - plain logging to stderr: timestamp, level, logger name, message and stack trace
 */
public class Logger {

	// Internal
	private static final PrintStream out = System.err;
	private String name;

	/**
	 * Returns a logger for the given class
	 * @param c
	 * @return The <code>Logger</code>
	 */
	public static Logger getLogger(Class<?> c) { return new Logger(c.getName()); }

	/**
	 * Returns a logger with the given name
	 * @param name
	 * @return The <code>Logger</code>
	 */
	public static Logger getLogger(String name) { return new Logger(name); }

	/**
	 * Logger constructor
	 * @param name
	 */
	private Logger(String name) { this.name = name; }

	public void info(String message) { log("INFO ", message, null); }

	public void warn(String message) { log("WARN ", message, null); }

	public void warn(String message, Exception ex) { log("WARN ", message, ex); }

	public void error(String message) { log("ERROR", message, null); }

	public void error(String message, Exception ex) { log("ERROR", message, ex); }

	/**
	 * Writes one entry; the lock keeps the lines of concurrent entries (and their traces) together
	 * @param level
	 * @param message
	 * @param ex (can be null)
	 */
	private void log(String level, String message, Throwable ex) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		synchronized(out) {
			out.println(time + " " + level + " [" + name + "] " + message);
			if(ex != null) ex.printStackTrace(out);
		}
	}

}
