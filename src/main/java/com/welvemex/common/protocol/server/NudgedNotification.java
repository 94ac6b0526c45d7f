package com.welvemex.common.protocol.server;

import com.welvemex.common.Point;

import java.util.regex.Matcher;

/**
 * A team mate highlighted a position (canonical display pixels).
 */
public class NudgedNotification extends ServerMessage {

	public static final String REGEXP = pattern(INT, POINT);

	private int playerId;
	private Point position;

	public NudgedNotification(int playerId, Point position) {
		this.playerId = playerId;
		this.position = position;
	}

	public NudgedNotification(Matcher m) {
		this(intOf(m, 1), pointOf(m, 2));
	}

	public int getPlayerId() {
		return playerId;
	}

	/**
	 * A copy, so the receiver may move it.
	 */
	public Point getPosition() {
		return position == null ? null : position.clone();
	}

	@Override
	public String compile() {
		return line(playerId, position);
	}
}
