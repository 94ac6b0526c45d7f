/*
 * Carries the notice that a tower's upgrade has finished: tower id, player id and a delay, after
 * the round id and context index that IngameMessage keeps.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * A tower is upgraded after the delay.
 */
public class TowerUpgradedNotification extends IngameMessage {

	public static final String REGEXP = pattern(HEAD, INT, INT, INT);

	private int towerId;
	private int playerId;
	private int actionDelay;

	public TowerUpgradedNotification(long roundId, int contextIndex, int towerId, int playerId, int actionDelay) {
		super(roundId, contextIndex);
		this.towerId = towerId;
		this.playerId = playerId;
		this.actionDelay = actionDelay;
	}

	public TowerUpgradedNotification(Matcher m) {
		// Groups 1 and 2 are the round id and context index, and groups 3 to 5 are the three INT
		// fields, in the order compile() writes them.
		this(longOf(m, 1), intOf(m, 2), intOf(m, 3), intOf(m, 4), intOf(m, 5));
	}

	public int getTowerId() {
		return towerId;
	}

	public int getPlayerId() {
		return playerId;
	}

	public int getActionDelay() {
		return actionDelay;
	}

	@Override
	public String compile() {
		return line(getRoundId(), getContextIndex(), towerId, playerId, actionDelay);
	}
}
