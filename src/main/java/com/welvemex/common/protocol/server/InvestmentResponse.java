/*
 * Answers an investment with two amounts. HEAD fills groups 1 and 2, and group 3 is the client id.
 * Groups 4 and 5 are the requested and the invested credits, which longOf reads as longs even
 * though the pattern uses INT for them.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * Answers an InvestmentRequest: the credits asked for and those actually invested.
 */
public class InvestmentResponse extends IngameMessage {

	public static final String REGEXP = pattern(HEAD, INT, INT, INT);

	private int clientId;
	private long credits;
	private long actualCredits;

	public InvestmentResponse(long roundId, int contextIndex, int clientId, long credits, long actualCredits) {
		super(roundId, contextIndex);
		this.clientId = clientId;
		this.credits = credits;
		this.actualCredits = actualCredits;
	}

	public InvestmentResponse(Matcher m) {
		this(longOf(m, 1), intOf(m, 2), intOf(m, 3), longOf(m, 4), longOf(m, 5));
	}

	public int getClientId() {
		return clientId;
	}

	public long getCredits() {
		return credits;
	}

	public long getActualCredits() {
		return actualCredits;
	}

	@Override
	public String compile() {
		return line(getRoundId(), getContextIndex(), clientId, credits, actualCredits);
	}
}
