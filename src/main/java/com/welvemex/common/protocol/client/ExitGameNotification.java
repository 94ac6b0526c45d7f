/*
 * Two fields, the round id then the reason, in the same order for compile and the Matcher
 * constructor.
 */
package com.welvemex.common.protocol.client;

import java.util.regex.Matcher;

/**
 * The client leaves the running game, with a reason.
 */
public class ExitGameNotification extends ClientMessage {

	public static final String REGEXP = pattern(INT, STR);

	private long roundId;
	private String reason;

	public ExitGameNotification(long roundId, String reason) {
		this.roundId = roundId;
		this.reason = reason;
	}

	public ExitGameNotification(Matcher m) {
		// A null reason is written as "" and read back as an empty string, and double quotes in it
		// become apostrophes.
		this(longOf(m, 1), m.group(2));
	}

	public long getRoundId() {
		return roundId;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public String compile() {
		return line(roundId, reason);
	}
}
