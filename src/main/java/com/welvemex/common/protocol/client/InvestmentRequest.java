/*
 * Sends a round id and an amount of credits, both parsed back as longs; INT admits a minus sign,
 * so a negative amount gets through parsing unchanged.
 */
package com.welvemex.common.protocol.client;

import java.util.regex.Matcher;

/**
 * Invests credits into income.
 */
public class InvestmentRequest extends ClientMessage {

	public static final String REGEXP = pattern(INT, INT);

	private long roundId;
	private long credits;

	public InvestmentRequest(long roundId, long credits) {
		this.roundId = roundId;
		this.credits = credits;
	}

	public InvestmentRequest(Matcher m) {
		this(longOf(m, 1), longOf(m, 2));
	}

	public long getRoundId() {
		return roundId;
	}

	public long getCredits() {
		return credits;
	}

	@Override
	public String compile() {
		return line(roundId, credits);
	}
}
