/*
 * Carries a spectator's bet on a player, or its settlement, as two names, a point amount and two
 * flags. The Matcher constructor reads groups 1 to 5 in the order name, playerName, points, bet,
 * win. compile() writes them in that same order, so the pattern, the group indexes and the line()
 * arguments must change together.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * A spectator (name) bet on a player, or the bet was settled (bet false, win).
 */
public class BetNotification extends ServerMessage {

	public static final String REGEXP = pattern(STR, STR, INT, BOOL, BOOL);

	private String name;
	private String playerName;
	private int points;
	private boolean bet;
	private boolean win;

	public BetNotification(String name, String playerName, int points, boolean bet, boolean win) {
		this.name = name;
		this.playerName = playerName;
		this.points = points;
		this.bet = bet;
		this.win = win;
	}

	public BetNotification(Matcher m) {
		this(m.group(1), m.group(2), intOf(m, 3), boolOf(m, 4), boolOf(m, 5));
	}

	public String getName() {
		return name;
	}

	public String getPlayerName() {
		return playerName;
	}

	public int getPoints() {
		return points;
	}

	public boolean isBet() {
		return bet;
	}

	public boolean isWin() {
		return win;
	}

	@Override
	public String compile() {
		return line(name, playerName, points, bet, win);
	}
}
