/*
 * Changes a tower's strategy and lock state in a context. After the HEAD groups, groups 3 to 7
 * carry the tower id, the player id, a Strategies constant, the lock flag and the action delay.
 * The Matcher constructor reads them in exactly the order compile() writes them.
 */
package com.welvemex.common.protocol.server;

import com.welvemex.common.constants.Strategies;

import java.util.regex.Matcher;

/**
 * A tower's strategy and lock change after the delay.
 */
public class TowerStrategyChangedNotification extends IngameMessage {

	public static final String REGEXP = pattern(HEAD, INT, INT, ENUM, BOOL, INT);

	private int towerId;
	private int playerId;
	private Strategies strategy;
	private boolean locked;
	private int actionDelay;

	public TowerStrategyChangedNotification(long roundId, int contextIndex, int towerId, int playerId,
			Strategies strategy, boolean locked, int actionDelay) {
		super(roundId, contextIndex);
		this.towerId = towerId;
		this.playerId = playerId;
		this.strategy = strategy;
		this.locked = locked;
		this.actionDelay = actionDelay;
	}

	public TowerStrategyChangedNotification(Matcher m) {
		// enumOf with Strategies.class reads group 5 as a Strategies constant, and the two int
		// groups before it are told apart only by their position.
		this(longOf(m, 1), intOf(m, 2), intOf(m, 3), intOf(m, 4), enumOf(Strategies.class, m, 5), boolOf(m, 6),
				intOf(m, 7));
	}

	public int getTowerId() {
		return towerId;
	}

	public int getPlayerId() {
		return playerId;
	}

	public Strategies getStrategy() {
		return strategy;
	}

	public boolean isLocked() {
		return locked;
	}

	public int getActionDelay() {
		return actionDelay;
	}

	@Override
	public String compile() {
		return line(getRoundId(), getContextIndex(), towerId, playerId, strategy, locked, actionDelay);
	}
}
