/*
 * Reports who changed the pause state. Group 1 is the player id, groups 2 and 3 are the paused and
 * pauseDisabled flags, and group 4 is the maxPauseMs number. compile() writes them in the same
 * order.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * A player paused or resumed the game; pauseDisabled ends pausing for the game.
 */
public class PausedNotification extends ServerMessage {

	public static final String REGEXP = pattern(INT, BOOL, BOOL, INT);

	private int playerId;
	private boolean paused;
	private boolean pauseDisabled;
	private int maxPauseMs;

	public PausedNotification(int playerId, boolean paused, boolean pauseDisabled, int maxPauseMs) {
		this.playerId = playerId;
		this.paused = paused;
		this.pauseDisabled = pauseDisabled;
		this.maxPauseMs = maxPauseMs;
	}

	public PausedNotification(Matcher m) {
		// The two BOOL groups sit side by side, so swapping their order in the pattern or here
		// would silently swap paused and pauseDisabled.
		this(intOf(m, 1), boolOf(m, 2), boolOf(m, 3), intOf(m, 4));
	}

	public int getPlayerId() {
		return playerId;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isPauseDisabled() {
		return pauseDisabled;
	}

	public int getMaxPauseMs() {
		return maxPauseMs;
	}

	@Override
	public String compile() {
		return line(playerId, paused, pauseDisabled, maxPauseMs);
	}
}
