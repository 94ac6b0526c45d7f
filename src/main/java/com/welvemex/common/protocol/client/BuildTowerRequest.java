package com.welvemex.common.protocol.client;

import com.welvemex.common.Point;
import com.welvemex.common.constants.Towers;

import java.util.regex.Matcher;

/**
 * Builds a tower on a map cell (canonical, unrotated map coordinates).
 */
public class BuildTowerRequest extends ClientMessage {

	public static final String REGEXP = pattern(INT, ENUM, POINT);

	private long roundId;
	private Towers type;
	private Point position;

	public BuildTowerRequest(long roundId, Towers type, Point position) {
		this.roundId = roundId;
		this.type = type;
		this.position = position;
	}

	public BuildTowerRequest(Matcher m) {
		this(longOf(m, 1), enumOf(Towers.class, m, 2), pointOf(m, 3));
	}

	public long getRoundId() {
		return roundId;
	}

	public Towers getType() {
		return type;
	}

	/**
	 * A copy, so the receiver may move it.
	 */
	public Point getPosition() {
		return position == null ? null : position.clone();
	}

	@Override
	public String compile() {
		return line(roundId, type, position);
	}
}
