/*
 * Carries one int, the number of extra rounds granted, as group 1 of the bare INT pattern;
 * compile() writes it alone.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * Grants the game this many more rounds.
 */
public class SyncUpdate extends ServerMessage {

	public static final String REGEXP = INT;

	private int advance;

	public SyncUpdate(int advance) {
		this.advance = advance;
	}

	public SyncUpdate(Matcher m) {
		this(intOf(m, 1));
	}

	public int getAdvance() {
		return advance;
	}

	@Override
	public String compile() {
		return line(advance);
	}
}
