package com.weldelor.util;

/**
 * Features:
 *  - millisecond clocks: a monotonic one for measuring and the wall clock for dates
 */
public class TimerUtil {

	/**
	 * Returns milliseconds of a monotonic clock (unaffected by changes of the system time)
	 * @return The milliseconds, only meaningful as a difference
	 */
	public static long reliableMs() { return System.nanoTime() / 1000000L; }

	/**
	 * Returns the wall clock time
	 * @return The milliseconds since 1970-01-01 UTC
	 */
	public static long systemMs() { return System.currentTimeMillis(); }

}
