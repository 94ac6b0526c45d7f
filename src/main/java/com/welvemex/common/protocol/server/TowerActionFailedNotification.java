package com.welvemex.common.protocol.server;

import com.welvemex.common.Point;

import java.util.regex.Matcher;

/**
 * A tower action failed at the server; the position (may be null) finds a tower being built.
 */
public class TowerActionFailedNotification extends IngameMessage {

	public static final String REGEXP = pattern(HEAD, INT, INT, POINT, INT);

	private int clientId;
	private int towerId;
	private Point position;
	private int refundAmount;

	public TowerActionFailedNotification(long roundId, int contextIndex, int clientId, int towerId, Point position,
			int refundAmount) {
		super(roundId, contextIndex);
		this.clientId = clientId;
		this.towerId = towerId;
		this.position = position;
		this.refundAmount = refundAmount;
	}

	public TowerActionFailedNotification(Matcher m) {
		this(longOf(m, 1), intOf(m, 2), intOf(m, 3), intOf(m, 4), pointOf(m, 5), intOf(m, 6));
	}

	public int getClientId() {
		return clientId;
	}

	public int getTowerId() {
		return towerId;
	}

	/**
	 * A copy, so the receiver may move it.
	 */
	public Point getPosition() {
		return position == null ? null : position.clone();
	}

	public int getRefundAmount() {
		return refundAmount;
	}

	@Override
	public String compile() {
		return line(getRoundId(), getContextIndex(), clientId, towerId, position, refundAmount);
	}
}
