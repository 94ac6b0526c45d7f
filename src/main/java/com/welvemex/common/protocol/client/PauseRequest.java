/*
 * Asks to pause (true) or resume (false). The single BOOL group 1 is read by the Matcher
 * constructor, and compile() writes the same flag back.
 */
package com.welvemex.common.protocol.client;

import java.util.regex.Matcher;

/**
 * Pauses or resumes the game.
 */
public class PauseRequest extends ClientMessage {

	public static final String REGEXP = BOOL;

	private boolean paused;

	public PauseRequest(boolean paused) {
		this.paused = paused;
	}

	public PauseRequest(Matcher m) {
		this(boolOf(m, 1));
	}

	public boolean isPaused() {
		return paused;
	}

	@Override
	public String compile() {
		return line(paused);
	}
}
