/*
 * Reports that one client's game lost sync in a context. HEAD gives round and context index in
 * groups 1 and 2, then the client id is group 3 and a free-text reason is group 4.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * A player's game ran out of sync.
 */
public class AsyncNotification extends IngameMessage {

	public static final String REGEXP = pattern(HEAD, INT, STR);

	private int clientId;
	private String reason;

	public AsyncNotification(long roundId, int contextIndex, int clientId, String reason) {
		super(roundId, contextIndex);
		this.clientId = clientId;
		this.reason = reason;
	}

	public AsyncNotification(Matcher m) {
		this(longOf(m, 1), intOf(m, 2), intOf(m, 3), m.group(4));
	}

	public int getClientId() {
		return clientId;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public String compile() {
		return line(getRoundId(), getContextIndex(), clientId, reason);
	}
}
