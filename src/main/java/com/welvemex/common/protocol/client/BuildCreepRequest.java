/*
 * Carries a round id and a creep type as one protocol line; the Matcher constructor reads the
 * groups back in the order compile writes them.
 */
package com.welvemex.common.protocol.client;

import com.welvemex.common.constants.Creeps;

import java.util.regex.Matcher;

/**
 * Sends a creep of a type (answered by CreepBuiltNotification or CreepBuildFailedNotification).
 */
public class BuildCreepRequest extends ClientMessage {

	public static final String REGEXP = pattern(INT, ENUM);

	private long roundId;
	private Creeps type;

	public BuildCreepRequest(long roundId, Creeps type) {
		this.roundId = roundId;
		this.type = type;
	}

	public BuildCreepRequest(Matcher m) {
		// An unknown type name makes Enum.valueOf throw, which Message.parse reports as a broken
		// message; "" yields a null type.
		this(longOf(m, 1), enumOf(Creeps.class, m, 2));
	}

	public long getRoundId() {
		return roundId;
	}

	public Creeps getType() {
		return type;
	}

	@Override
	public String compile() {
		return line(roundId, type);
	}
}
