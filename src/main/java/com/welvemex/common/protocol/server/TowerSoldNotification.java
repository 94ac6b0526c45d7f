/*
 * Starts a tower sale in a context. After the HEAD groups, group 3 is the tower id and group 4 the
 * action delay, both ints, which compile() writes in that order.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * A tower starts selling; TowerSoldExecuteNotification removes it.
 */
public class TowerSoldNotification extends IngameMessage {

	public static final String REGEXP = pattern(HEAD, INT, INT);

	private int towerId;
	private int actionDelay;

	public TowerSoldNotification(long roundId, int contextIndex, int towerId, int actionDelay) {
		super(roundId, contextIndex);
		this.towerId = towerId;
		this.actionDelay = actionDelay;
	}

	public TowerSoldNotification(Matcher m) {
		this(longOf(m, 1), intOf(m, 2), intOf(m, 3), intOf(m, 4));
	}

	public int getTowerId() {
		return towerId;
	}

	public int getActionDelay() {
		return actionDelay;
	}

	@Override
	public String compile() {
		return line(getRoundId(), getContextIndex(), towerId, actionDelay);
	}
}
