/*
 * Tells a context that a creep order failed and how much to refund. After the HEAD groups for
 * round and context index, group 3 holds the client id and group 4 the refund amount, both ints.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * A creep could not be built; the credits are refunded.
 */
public class CreepBuildFailedNotification extends IngameMessage {

	public static final String REGEXP = pattern(HEAD, INT, INT);

	private int clientId;
	private int refundAmount;

	public CreepBuildFailedNotification(long roundId, int contextIndex, int clientId, int refundAmount) {
		super(roundId, contextIndex);
		this.clientId = clientId;
		this.refundAmount = refundAmount;
	}

	public CreepBuildFailedNotification(Matcher m) {
		this(longOf(m, 1), intOf(m, 2), intOf(m, 3), intOf(m, 4));
	}

	public int getClientId() {
		return clientId;
	}

	public int getRefundAmount() {
		return refundAmount;
	}

	@Override
	public String compile() {
		return line(getRoundId(), getContextIndex(), clientId, refundAmount);
	}
}
