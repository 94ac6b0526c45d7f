/*
 * Delivers an income change for a context at a given round. HEAD fills groups 1 and 2, and group 3
 * holds the change as an int, the only value beyond the HEAD.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * Changes the income of the context's player after an investment.
 */
public class InvestmentNotification extends IngameMessage {

	public static final String REGEXP = pattern(HEAD, INT);

	private int incomeChange;

	public InvestmentNotification(long roundId, int contextIndex, int incomeChange) {
		super(roundId, contextIndex);
		this.incomeChange = incomeChange;
	}

	public InvestmentNotification(Matcher m) {
		this(longOf(m, 1), intOf(m, 2), intOf(m, 3));
	}

	public int getIncomeChange() {
		return incomeChange;
	}

	@Override
	public String compile() {
		return line(getRoundId(), getContextIndex(), incomeChange);
	}
}
