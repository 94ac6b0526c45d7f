/*
 * Ends the game for one context. HEAD supplies round and context index in groups 1 and 2, and
 * group 3 is the won flag, which isWinner returns and compile() writes last.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * The context's game is over, won or lost.
 */
public class GameOverNotification extends IngameMessage {

	public static final String REGEXP = pattern(HEAD, BOOL);

	private boolean winner;

	public GameOverNotification(long roundId, int contextIndex, boolean winner) {
		super(roundId, contextIndex);
		this.winner = winner;
	}

	public GameOverNotification(Matcher m) {
		this(longOf(m, 1), intOf(m, 2), boolOf(m, 3));
	}

	public boolean isWinner() {
		return winner;
	}

	@Override
	public String compile() {
		return line(getRoundId(), getContextIndex(), winner);
	}
}
