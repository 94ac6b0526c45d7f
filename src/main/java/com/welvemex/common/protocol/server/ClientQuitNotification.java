/*
 * Names the player who quit by id and name, in groups 1 and 2. The pattern is the same as
 * ClientLogoutNotification's, so the two differ only by message class, not by line content.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * A player left the running game.
 */
public class ClientQuitNotification extends ServerMessage {

	public static final String REGEXP = pattern(INT, STR);

	private int playerId;
	private String playerName;

	public ClientQuitNotification(int playerId, String playerName) {
		this.playerId = playerId;
		this.playerName = playerName;
	}

	public ClientQuitNotification(Matcher m) {
		this(intOf(m, 1), m.group(2));
	}

	public int getPlayerId() {
		return playerId;
	}

	public String getPlayerName() {
		return playerName;
	}

	@Override
	public String compile() {
		return line(playerId, playerName);
	}
}
