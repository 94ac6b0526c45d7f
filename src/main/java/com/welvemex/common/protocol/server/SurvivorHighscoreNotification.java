/*
 * Gives a client's placing in the survivor highscores as three ints: client id, current rank and
 * best rank, from groups 1 to 3 and written back in that order.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * A player made the survivor highscores of the map.
 */
public class SurvivorHighscoreNotification extends ServerMessage {

	/**
	 * The three INT groups look the same, so only the argument order in the constructor tells
	 * rankNow from rankBest.
	 */
	public static final String REGEXP = pattern(INT, INT, INT);

	private int clientId;
	private int rankNow;
	private int rankBest;

	public SurvivorHighscoreNotification(int clientId, int rankNow, int rankBest) {
		this.clientId = clientId;
		this.rankNow = rankNow;
		this.rankBest = rankBest;
	}

	public SurvivorHighscoreNotification(Matcher m) {
		this(intOf(m, 1), intOf(m, 2), intOf(m, 3));
	}

	public int getClientId() {
		return clientId;
	}

	public int getRankNow() {
		return rankNow;
	}

	public int getRankBest() {
		return rankBest;
	}

	@Override
	public String compile() {
		return line(clientId, rankNow, rankBest);
	}
}
