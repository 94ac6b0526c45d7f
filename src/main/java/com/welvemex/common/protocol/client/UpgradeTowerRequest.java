/*
 * Carries a round id (long, group 1) and a tower id (int, group 2), which the Matcher constructor
 * parses and compile() writes back in that order. Its pattern, fields and parsing are the same as
 * SellTowerRequest's, so only the message class tells the two apart.
 */
package com.welvemex.common.protocol.client;

import java.util.regex.Matcher;

/**
 * Upgrades a tower to its next level.
 */
public class UpgradeTowerRequest extends ClientMessage {

	public static final String REGEXP = pattern(INT, INT);

	private long roundId;
	private int towerId;

	public UpgradeTowerRequest(long roundId, int towerId) {
		this.roundId = roundId;
		this.towerId = towerId;
	}

	public UpgradeTowerRequest(Matcher m) {
		this(longOf(m, 1), intOf(m, 2));
	}

	public long getRoundId() {
		return roundId;
	}

	public int getTowerId() {
		return towerId;
	}

	@Override
	public String compile() {
		return line(roundId, towerId);
	}
}
