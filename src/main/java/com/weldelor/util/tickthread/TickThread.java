package com.weldelor.util.tickthread;

import com.weldelor.util.TimerUtil;
import com.weldelor.util.logger.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Features:
 *  - a clock thread that ticks its receivers at a fixed interval (e.g. 50 ms for 20 rounds a second)
 *  - ticks that are late are delivered at once with skip=true until the schedule is met again
 */
public class TickThread extends Thread {

	// Logger
	private static Logger logger = Logger.getLogger(TickThread.class);

	// Internal
	private final List<TickReceiver> receivers = new CopyOnWriteArrayList<TickReceiver>();
	private final int interval;
	private volatile boolean running = true;

	/**
	 * TickThread constructor
	 * @param interval Millis between two ticks
	 */
	public TickThread(int interval) {
		super("TickThread");
		this.interval = interval;
		setDaemon(true);
	}

	/**
	 * Adds a receiver (from any thread)
	 * @param receiver
	 */
	public void addReceiver(TickReceiver receiver) {
		if(!receivers.contains(receiver)) receivers.add(receiver);
	}

	/**
	 * Removes a receiver (from any thread): it gets no tick after this returns, unless one is running
	 * @param receiver
	 */
	public void removeReceiver(TickReceiver receiver) { receivers.remove(receiver); }

	/**
	 * Stops the thread
	 */
	public void shutdown() {
		running = false;
		interrupt();
	}

	/**
	 * Tick loop
	 */
	public void run() {
		logger.info("Started ticking every " + interval + " ms");
		long next = TimerUtil.reliableMs() + interval;
		while(running) {
			long wait = next - TimerUtil.reliableMs();
			if(wait > 0) {
				try { Thread.sleep(wait); }
				catch(InterruptedException ex) { continue; }
			}
			// Behind schedule while the next tick is already due as well
			boolean skip = TimerUtil.reliableMs() >= next + interval;
			for(TickReceiver receiver : receivers) {
				try { receiver.onTick(skip); }
				catch(Exception ex) {
					try { receiver.onTickException(ex); }
					catch(Exception ex2) { logger.error("Receiver " + receiver + " failed to handle " + ex, ex2); }
				}
			}
			next += interval;
		}
		logger.info("Stopped");
	}

}
