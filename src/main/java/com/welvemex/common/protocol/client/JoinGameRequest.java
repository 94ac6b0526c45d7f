/*
 * Carries a game id and a password, read back by the Matcher constructor in compile's order. A
 * null password is written as "" and comes back as an empty string, and double quotes in it become
 * apostrophes.
 */
package com.welvemex.common.protocol.client;

import java.util.regex.Matcher;

/**
 * Asks for a seat in a waiting game.
 */
public class JoinGameRequest extends ClientMessage {

	public static final String REGEXP = pattern(INT, STR);

	private long gameId;
	private String password;

	public JoinGameRequest(long gameId, String password) {
		this.gameId = gameId;
		this.password = password;
	}

	public JoinGameRequest(Matcher m) {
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
