/*
 * Wraps one GameInfo. Its pattern is GameInfo's own with nothing in front, so new GameInfo(m) can
 * read the groups at GameInfo's indexes without an offset.
 */
package com.welvemex.common.protocol.server;

import com.welvemex.common.GameInfo;

import java.util.regex.Matcher;

/**
 * A game list entry, new or changed.
 */
public class GameInfoNotification extends ServerMessage {

	public static final String REGEXP = GameInfo.REGEXP;

	private GameInfo info;

	public GameInfoNotification(GameInfo info) {
		this.info = info;
	}

	public GameInfoNotification(Matcher m) {
		this(new GameInfo(m));
	}

	public GameInfo getInfo() {
		return info;
	}

	@Override
	public String compile() {
		return line(info);
	}
}
