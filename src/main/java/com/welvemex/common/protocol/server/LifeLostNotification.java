/*
 * Reports an escaped creep in a context. HEAD fills groups 1 and 2. Then come the builder id
 * (group 3), the creep type as a Creeps constant via enumOf (group 4) and the lives (group 5).
 */
package com.welvemex.common.protocol.server;

import com.welvemex.common.constants.Creeps;

import java.util.regex.Matcher;

/**
 * A creep escaped: the context now has these lives.
 */
public class LifeLostNotification extends IngameMessage {

	/**
	 * The order builder, type, lives must stay the same here, in the Matcher constructor and in
	 * compile(), so that a written line parses back to the same fields.
	 */
	public static final String REGEXP = pattern(HEAD, INT, ENUM, INT);

	private int builderId;
	private Creeps creepType;
	private int lives;

	public LifeLostNotification(long roundId, int contextIndex, int builderId, Creeps creepType, int lives) {
		super(roundId, contextIndex);
		this.builderId = builderId;
		this.creepType = creepType;
		this.lives = lives;
	}

	public LifeLostNotification(Matcher m) {
		this(longOf(m, 1), intOf(m, 2), intOf(m, 3), enumOf(Creeps.class, m, 4), intOf(m, 5));
	}

	public int getBuilderId() {
		return builderId;
	}

	public Creeps getCreepType() {
		return creepType;
	}

	public int getLives() {
		return lives;
	}

	@Override
	public String compile() {
		return line(getRoundId(), getContextIndex(), builderId, creepType, lives);
	}
}
