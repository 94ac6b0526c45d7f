/*
 * Reports a saved game by a long id from group 1 and a key string from group 2. compile() writes
 * them back in the same order, so the line parses to the same id and key.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * The game has been saved on the server under a key.
 */
public class GameSavedNotification extends ServerMessage {

	public static final String REGEXP = pattern(INT, STR);

	private long id;
	private String key;

	public GameSavedNotification(long id, String key) {
		this.id = id;
		this.key = key;
	}

	public GameSavedNotification(Matcher m) {
		this(longOf(m, 1), m.group(2));
	}

	public long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String compile() {
		return line(id, key);
	}
}
