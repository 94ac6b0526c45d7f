/*
 * Asks to watch a game by id with a password string. The Matcher constructor reads the id as a
 * long from group 1 and the password unchanged from group 2, the order compile() writes them.
 */
package com.welvemex.common.protocol.client;

import java.util.regex.Matcher;

/**
 * Asks to watch a game.
 */
public class SpectateGameRequest extends ClientMessage {

	public static final String REGEXP = pattern(INT, STR);

	private long gameId;
	private String password;

	public SpectateGameRequest(long gameId, String password) {
		this.gameId = gameId;
		this.password = password;
	}

	public SpectateGameRequest(Matcher m) {
		this(longOf(m, 1), m.group(2));
	}

	public long getGameId() {
		return gameId;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String compile() {
		return line(gameId, password);
	}
}
