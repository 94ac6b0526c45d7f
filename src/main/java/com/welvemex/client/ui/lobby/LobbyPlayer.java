package com.welvemex.client.ui.lobby;

import com.welvemex.common.replay.ReplayPlayer;

/**
 * A player as the lobby lists it: the same fields as a replay's seat.
 */
public class LobbyPlayer extends ReplayPlayer {

	public LobbyPlayer(int id, String name, String language, String country, int points, int skill) {
		super(id, name, language, country, points, skill);
	}

	@Override
	public String toString() {
		return getName();
	}
}
