package com.welvemex.common.protocol.client;

import java.util.regex.Matcher;

/**
 * Asks for the round and the lives of a running game (answered by GameStateNotification).
 */
public class GameStateRequest extends ClientMessage {

	public static final String REGEXP = INT;

	private long gameId;

	public GameStateRequest(long gameId) {
		this.gameId = gameId;
	}

	public GameStateRequest(Matcher m) {
		this(longOf(m, 1));
	}

	public long getGameId() {
		return gameId;
	}

	@Override
	public String compile() {
		return line(gameId);
	}
}
