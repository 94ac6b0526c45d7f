/*
 * Reports the milliseconds from TimerUtil.reliableMs that have passed since construction or the
 * previous measurement, and restarts the interval on each call.
 */
package com.welvemex.common;

import com.weldelor.util.TimerUtil;

public class Measurer {

	private long lastMeasure = 0;

	public Measurer() {
		lastMeasure = TimerUtil.reliableMs();
	}

	public long measure() {
		long now = TimerUtil.reliableMs();
		long delay = now - lastMeasure;
		lastMeasure = now;
		return delay;
	}

	@Override
	public String toString() {
		// Calls measure, so printing the object also restarts the interval.
		return measure() + "";
	}

}
