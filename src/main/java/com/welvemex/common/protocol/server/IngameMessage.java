package com.welvemex.common.protocol.server;

/**
 * A change to one context of a running game, due at a round. Its line starts with the round and
 * the context index (HEAD, groups 1 and 2).
 */
public abstract class IngameMessage extends ServerMessage {

	public static final String HEAD = INT + " " + INT;

	private long roundId;
	private int contextIndex;

	protected IngameMessage(long roundId, int contextIndex) {
		this.roundId = roundId;
		this.contextIndex = contextIndex;
	}

	public long getRoundId() {
		return roundId;
	}

	public int getContextIndex() {
		return contextIndex;
	}
}
