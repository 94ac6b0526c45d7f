/*
 * Removes a tower whose sale was announced by TowerSoldNotification. HEAD gives round and context
 * index, and group 3 holds the tower id, the only payload.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * Removes a selling tower.
 */
public class TowerSoldExecuteNotification extends IngameMessage {

	public static final String REGEXP = pattern(HEAD, INT);

	private int towerId;

	public TowerSoldExecuteNotification(long roundId, int contextIndex, int towerId) {
		super(roundId, contextIndex);
		this.towerId = towerId;
	}

	public TowerSoldExecuteNotification(Matcher m) {
		this(longOf(m, 1), intOf(m, 2), intOf(m, 3));
	}

	public int getTowerId() {
		return towerId;
	}

	@Override
	public String compile() {
		return line(getRoundId(), getContextIndex(), towerId);
	}
}
