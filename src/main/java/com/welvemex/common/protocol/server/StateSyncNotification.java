/*
 * Sends the server's view of one client's credits and income in a context, at a round. HEAD fills
 * groups 1 and 2. Then client id, credits and income follow in groups 3 to 5, all ints, and
 * compile() writes them back in the same order.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * The server's credits and income of a player.
 */
public class StateSyncNotification extends IngameMessage {

	public static final String REGEXP = pattern(HEAD, INT, INT, INT);

	private int clientId;
	private int credits;
	private int income;

	public StateSyncNotification(long roundId, int contextIndex, int clientId, int credits, int income) {
		super(roundId, contextIndex);
		this.clientId = clientId;
		this.credits = credits;
		this.income = income;
	}

	public StateSyncNotification(Matcher m) {
		this(longOf(m, 1), intOf(m, 2), intOf(m, 3), intOf(m, 4), intOf(m, 5));
	}

	public int getClientId() {
		return clientId;
	}

	public int getCredits() {
		return credits;
	}

	public int getIncome() {
		return income;
	}

	@Override
	public String compile() {
		return line(getRoundId(), getContextIndex(), clientId, credits, income);
	}
}
