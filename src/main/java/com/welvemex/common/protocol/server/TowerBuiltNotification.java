/*
 * Places a new tower in a context. After the HEAD groups come its id, its Towers type, its map
 * position, the builder id and the action delay. The Matcher constructor reads the POINT from
 * group 5 alone, so builder id and delay follow at groups 6 and 7, matching the order compile()
 * writes.
 */
package com.welvemex.common.protocol.server;

import com.welvemex.common.Point;
import com.welvemex.common.constants.Towers;

import java.util.regex.Matcher;

/**
 * A tower has been built on a map cell; it acts after the delay.
 */
public class TowerBuiltNotification extends IngameMessage {

	public static final String REGEXP = pattern(HEAD, INT, ENUM, POINT, INT, INT);

	private int id;
	private Towers type;
	private Point position;
	private int builderId;
	private int actionDelay;

	public TowerBuiltNotification(long roundId, int contextIndex, int id, Towers type, Point position, int builderId,
			int actionDelay) {
		super(roundId, contextIndex);
		this.id = id;
		this.type = type;
		this.position = position;
		this.builderId = builderId;
		this.actionDelay = actionDelay;
	}

	public TowerBuiltNotification(Matcher m) {
		this(longOf(m, 1), intOf(m, 2), intOf(m, 3), enumOf(Towers.class, m, 4), pointOf(m, 5), intOf(m, 6), intOf(m,
				7));
	}

	public int getId() {
		return id;
	}

	public Towers getType() {
		return type;
	}

	/**
	 * A copy, so the receiver may move it.
	 */
	public Point getPosition() {
		// A null position stays null instead of failing on clone().
		return position == null ? null : position.clone();
	}

	public int getBuilderId() {
		return builderId;
	}

	public int getActionDelay() {
		return actionDelay;
	}

	@Override
	public String compile() {
		return line(getRoundId(), getContextIndex(), id, type, position, builderId, actionDelay);
	}
}
