/*
 * Acknowledges a context's kill counts. After the HEAD groups, group 3 holds the whole INTS list,
 * which intsOf turns into an array.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * Confirms kill counts (16, index = creep type index - 1); the context pays the bounties.
 */
public class KillCountAck extends IngameMessage {

	public static final String REGEXP = pattern(HEAD, INTS);

	private int[] killCounts;

	public KillCountAck(long roundId, int contextIndex, int[] killCounts) {
		super(roundId, contextIndex);
		this.killCounts = killCounts;
	}

	public KillCountAck(Matcher m) {
		this(longOf(m, 1), intOf(m, 2), intsOf(m, 3));
	}

	/**
	 * Returns the stored array itself, so writing to it changes what compile() later sends.
	 */
	public int[] getKillCounts() {
		return killCounts;
	}

	@Override
	public String compile() {
		return line(getRoundId(), getContextIndex(), killCounts);
	}
}
