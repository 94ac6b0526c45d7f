package com.weldelor.util.tickthread;

/**
 * Features:
 *  - receiver of the ticks of a <code>TickThread</code>
 */
public interface TickReceiver {

	/**
	 * Called once every interval
	 * @param skip true while the thread is behind its schedule (work that can wait, like painting, may be skipped)
	 */
	public void onTick(boolean skip);

	/**
	 * Called with an exception thrown by onTick
	 * @param ex
	 */
	public void onTickException(Exception ex);

}
