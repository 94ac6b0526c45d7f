/*
 * Sends a round id and the kill counts as space-separated numbers; intsOf sizes the array by how
 * many numbers arrive, without checking for 16.
 */
package com.welvemex.common.protocol.client;

import java.util.regex.Matcher;

/**
 * The player's kills per creep type (16 counts, index = type index - 1).
 */
public class KillCountNotification extends ClientMessage {

	public static final String REGEXP = pattern(INT, INTS);

	private long roundId;
	private int[] killCounts;

	public KillCountNotification(long roundId, int[] killCounts) {
		this.roundId = roundId;
		this.killCounts = killCounts;
	}

	public KillCountNotification(Matcher m) {
		this(longOf(m, 1), intsOf(m, 2));
	}

	public long getRoundId() {
		return roundId;
	}

	public int[] getKillCounts() {
		// Returns the held array itself, so a caller's changes show in later compile output.
		return killCounts;
	}

	@Override
	public String compile() {
		return line(roundId, killCounts);
	}
}
