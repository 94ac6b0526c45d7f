/*
 * Schedules a creep in a context. After the HEAD groups come the creep id, its type, the builder,
 * a delay and two flags. The Matcher constructor reads groups 1 to 8 in exactly the order
 * compile() writes them, so any new field has to go into the pattern, the constructor and
 * compile() at the same position.
 */
package com.welvemex.common.protocol.server;

import com.welvemex.common.constants.Creeps;

import java.util.regex.Matcher;

/**
 * A creep enters the context after the delay.
 */
public class CreepBuiltNotification extends IngameMessage {

	public static final String REGEXP = pattern(HEAD, INT, ENUM, INT, INT, BOOL, BOOL);

	private long creepId;
	private Creeps creepType;
	private int builderId;
	private int actionDelay;
	private boolean delayed;
	private boolean duplicate;

	public CreepBuiltNotification(long roundId, int contextIndex, long creepId, Creeps creepType, int builderId,
			int actionDelay, boolean delayed, boolean duplicate) {
		super(roundId, contextIndex);
		this.creepId = creepId;
		this.creepType = creepType;
		this.builderId = builderId;
		this.actionDelay = actionDelay;
		this.delayed = delayed;
		this.duplicate = duplicate;
	}

	public CreepBuiltNotification(Matcher m) {
		// longOf reads group 3 as a long for the creep id, and enumOf turns group 4 into a Creeps
		// constant.
		this(longOf(m, 1), intOf(m, 2), longOf(m, 3), enumOf(Creeps.class, m, 4), intOf(m, 5), intOf(m, 6), boolOf(m,
				7), boolOf(m, 8));
	}

	public long getCreepId() {
		return creepId;
	}

	public Creeps getCreepType() {
		return creepType;
	}

	public int getBuilderId() {
		return builderId;
	}

	public int getActionDelay() {
		return actionDelay;
	}

	public boolean isDelayed() {
		return delayed;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	@Override
	public String compile() {
		return line(getRoundId(), getContextIndex(), creepId, creepType, builderId, actionDelay, delayed, duplicate);
	}
}
