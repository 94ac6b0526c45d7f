package com.welvemex.common.protocol.client;

import com.welvemex.common.Point;

import java.util.regex.Matcher;

/**
 * Highlights a position for the team (canonical display pixels of the context).
 */
public class NudgeRequest extends ClientMessage {

	public static final String REGEXP = POINT;

	private Point position;

	public NudgeRequest(Point position) {
		this.position = position;
	}

	public NudgeRequest(Matcher m) {
		this(pointOf(m, 1));
	}

	/**
	 * A copy, so the receiver may move it.
	 */
	public Point getPosition() {
		return position == null ? null : position.clone();
	}

	@Override
	public String compile() {
		return line(position);
	}
}
