/*
 * Reports an escaped creep with six fields: round, creep id, type, builder id, health and a
 * transfer count, in that order both in compile and in the Matcher constructor.
 */
package com.welvemex.common.protocol.client;

import com.welvemex.common.constants.Creeps;

import java.util.regex.Matcher;

/**
 * A creep reached the end of its way in this client's own context.
 */
public class CreepEscapedNotification extends ClientMessage {

	public static final String REGEXP = pattern(INT, INT, ENUM, INT, INT, INT);

	private long roundId;
	private long creepId;
	private Creeps type;
	private int builderId;
	private int health;
	private int transferCount;

	public CreepEscapedNotification(long roundId, long creepId, Creeps type, int builderId, int health,
			int transferCount) {
		this.roundId = roundId;
		this.creepId = creepId;
		this.type = type;
		this.builderId = builderId;
		this.health = health;
		this.transferCount = transferCount;
	}

	public CreepEscapedNotification(Matcher m) {
		// roundId and creepId go through Long.parseLong, the other three numbers through
		// Integer.parseInt, so a builder id, health or count beyond int range fails parsing even
		// though INT matches it.
		this(longOf(m, 1), longOf(m, 2), enumOf(Creeps.class, m, 3), intOf(m, 4), intOf(m, 5), intOf(m, 6));
	}

	public long getRoundId() {
		return roundId;
	}

	public long getCreepId() {
		return creepId;
	}

	public Creeps getType() {
		return type;
	}

	public int getBuilderId() {
		return builderId;
	}

	public int getHealth() {
		return health;
	}

	public int getTransferCount() {
		return transferCount;
	}

	@Override
	public String compile() {
		return line(roundId, creepId, type, builderId, health, transferCount);
	}
}
