/*
 * Asks to set one tower's strategy and lock in a given round; compile writes the four fields and
 * the Matcher constructor reads them back in the same order, with locked as 0 or 1.
 */
package com.welvemex.common.protocol.client;

import com.welvemex.common.constants.Strategies;

import java.util.regex.Matcher;

/**
 * Changes a tower's strategy (DISABLED switches it off) and its lock.
 */
public class ChangeStrategyRequest extends ClientMessage {

	public static final String REGEXP = pattern(INT, INT, ENUM, BOOL);

	private long roundId;
	private int towerId;
	private Strategies strategy;
	private boolean locked;

	public ChangeStrategyRequest(long roundId, int towerId, Strategies strategy, boolean locked) {
		this.roundId = roundId;
		this.towerId = towerId;
		this.strategy = strategy;
		this.locked = locked;
	}

	public ChangeStrategyRequest(Matcher m) {
		// A null strategy is written as "" and read back as null; any group other than "1" reads
		// as false for locked.
		this(longOf(m, 1), intOf(m, 2), enumOf(Strategies.class, m, 3), boolOf(m, 4));
	}

	public long getRoundId() {
		return roundId;
	}

	public int getTowerId() {
		return towerId;
	}

	public Strategies getStrategy() {
		return strategy;
	}

	public boolean isLocked() {
		return locked;
	}

	@Override
	public String compile() {
		return line(roundId, towerId, strategy, locked);
	}
}
