package com.welvemex.client.game.towers;

import com.welvemex.client.game.Context;
import com.welvemex.common.constants.Towers;

/**
 * Creates towers, and in sandbox mode (no server) their ids.
 */
public class TowerFactory {

	private static int sandboxTowerId = 0;

	public static Tower createTower(Towers type, Context context, int ownerId) {
		return new Tower(type, context, ownerId);
	}

	static synchronized int nextSandboxId() {
		return ++sandboxTowerId;
	}

	public static synchronized void cleanUp() {
		sandboxTowerId = 0;
	}
}
