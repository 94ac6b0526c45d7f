/*
 * Identifies the leaving player by numeric id (group 1) and name (group 2). compile() writes them
 * in the same order, and the pattern is the same as ClientQuitNotification's.
 */
package com.welvemex.common.protocol.server;

import java.util.regex.Matcher;

/**
 * A player left the lobby.
 */
public class ClientLogoutNotification extends ServerMessage {

	public static final String REGEXP = pattern(INT, STR);

	private int id;
	private String name;

	public ClientLogoutNotification(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public ClientLogoutNotification(Matcher m) {
		this(intOf(m, 1), m.group(2));
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String compile() {
		return line(id, name);
	}
}
