/*
 * Carries a creep that moves on into this context: its id, type, creator, health, transfer count
 * and build delay, after the round id and context index from IngameMessage. The Matcher
 * constructor parses exactly the line that compile() writes.
 */
package com.welvemex.common.protocol.server;

import com.welvemex.common.constants.Creeps;

import java.util.regex.Matcher;

/**
 * An escaped creep moves on into this context.
 */
public class TransferCreepNotification extends IngameMessage {

	public static final String REGEXP = pattern(HEAD, INT, ENUM, INT, INT, INT, INT);

	private long creepId;
	private Creeps creepType;
	private int creatorId;
	private int creepHealth;
	private int transferCount;
	private int buildDelay;

	public TransferCreepNotification(long roundId, int contextIndex, long creepId, Creeps creepType, int creatorId,
			int creepHealth, int transferCount, int buildDelay) {
		super(roundId, contextIndex);
		this.creepId = creepId;
		this.creepType = creepType;
		this.creatorId = creatorId;
		this.creepHealth = creepHealth;
		this.transferCount = transferCount;
		this.buildDelay = buildDelay;
	}

	public TransferCreepNotification(Matcher m) {
		// Groups 3 to 8 follow REGEXP after the head. The creep id is read as a long from an INT
		// group, and group 4 becomes a Creeps constant through enumOf.
		this(longOf(m, 1), intOf(m, 2), longOf(m, 3), enumOf(Creeps.class, m, 4), intOf(m, 5), intOf(m, 6), intOf(m,
				7), intOf(m, 8));
	}

	public long getCreepId() {
		return creepId;
	}

	public Creeps getCreepType() {
		return creepType;
	}

	public int getCreatorId() {
		return creatorId;
	}

	public int getCreepHealth() {
		return creepHealth;
	}

	public int getTransferCount() {
		return transferCount;
	}

	public int getBuildDelay() {
		return buildDelay;
	}

	@Override
	public String compile() {
		return line(getRoundId(), getContextIndex(), creepId, creepType, creatorId, creepHealth, transferCount,
				buildDelay);
	}
}
