package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * The state of a running game: its round and the lives per seat.
 */
public class GameStateNotification extends ServerMessage {

	public static final String REGEXP = pattern(INT, INT, INTS);

	private long gameId;
	private long roundId;
	private int[] lives;

	public GameStateNotification(long gameId, long roundId, int[] lives) {
		this.gameId = gameId;
		this.roundId = roundId;
		this.lives = lives;
	}

	public GameStateNotification(Matcher m) {
		this(longOf(m, 1), longOf(m, 2), intsOf(m, 3));
	}

	public long getGameId() {
		return gameId;
	}

	public long getRoundId() {
		return roundId;
	}

	/**
	 * Lives of the player in seat 0 to 3.
	 */
	public int getLives(int seat) {
		return lives[seat];
	}

	@Override
	public String compile() {
		return line(gameId, roundId, lives);
	}
}
