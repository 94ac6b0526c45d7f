package com.welvemex.client.game;

import com.weldelor.util.logger.Logger;
import com.welvemex.common.constants.Creeps;

/**
 * Sends a wave of creeps of one type, with short pauses in between, then tells the context.
 */
public class WaveRunner implements Runnable {
	private static Logger logger = Logger.getLogger(WaveRunner.class.getName());

	public static final int WAVE_SIZE = 5;
	// Longer than the double-click guard of Context.canSendCreep
	public static final int PAUSE_MS = 150;

	private final Context context;
	private final Creeps type;

	public WaveRunner(Context context, Creeps type) {
		this.context = context;
		this.type = type;
	}

	public void run() {
		try {
			for (int i = 0; i < WAVE_SIZE; i++) {
				if (i > 0) {
					Thread.sleep(PAUSE_MS);
				}
				if (!context.sendCreep(type)) {
					logger.info("Wave of " + type + " stopped after " + i + " creeps");
					break;
				}
			}
		} catch (InterruptedException ex) {
			// The context was cleaned up
		} finally {
			context.onWaveComplete();
		}
	}
}
